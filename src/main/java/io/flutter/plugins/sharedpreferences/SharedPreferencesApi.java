/*
 * Declares typed reads, writes and bulk operations on a key-value store, each taking a PendingTask
 * as its last argument; CODEC shares the Codecs singleton with every implementation.
 */
package io.flutter.plugins.sharedpreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface SharedPreferencesApi {
    public static final Codecs CODEC = Codecs.INSTANCE;

    Map getAll(List list, PendingTask pendingTask);

    ArrayList getStringList(String key, PendingTask pendingTask);

    void setString(String key, String value, PendingTask pendingTask);

    /**
     * Only setStringList declares IOException, so callers of this method alone must handle that
     * checked exception.
     */
    void setStringList(String key, List value, PendingTask pendingTask) throws IOException;

    Boolean getBool(String key, PendingTask pendingTask);

    List getKeys(List list, PendingTask pendingTask);

    Double getDouble(String key, PendingTask pendingTask);

    String getString(String key, PendingTask pendingTask);

    void setBool(String key, boolean value, PendingTask pendingTask);

    void setStringSet(String key, String value, PendingTask pendingTask);

    Long getLong(String key, PendingTask pendingTask);

    /**
     * Returns a PreferenceValue rather than a plain typed value, unlike the other single-key
     * getters.
     */
    PreferenceValue getValue(String key, PendingTask pendingTask);

    void clear(List list, PendingTask pendingTask);

    void setDouble(String key, double value, PendingTask pendingTask);

    void setLong(String key, long value, PendingTask pendingTask);
}

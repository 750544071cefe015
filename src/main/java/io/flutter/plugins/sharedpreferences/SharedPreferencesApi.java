package io.flutter.plugins.sharedpreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface SharedPreferencesApi {
    /**
     * All implementers share the single Codecs.INSTANCE as their codec.
     */
    public static final Codecs CODEC = Codecs.INSTANCE;

    /**
     * Every operation takes a PendingTask as its last argument.
     */
    Map getAll(List list, PendingTask pendingTask);

    ArrayList getStringList(String str, PendingTask pendingTask);

    void setString(String str, String str2, PendingTask pendingTask);

    /**
     * This is the only method that declares IOException, so callers must handle it here.
     */
    void setStringList(String str, List list, PendingTask pendingTask) throws IOException;

    Boolean getBool(String str, PendingTask pendingTask);

    List getKeys(List list, PendingTask pendingTask);

    Double getDouble(String str, PendingTask pendingTask);

    String getString(String str, PendingTask pendingTask);

    void setBool(String str, boolean z, PendingTask pendingTask);

    void setStringSet(String str, String str2, PendingTask pendingTask);

    Long getLong(String str, PendingTask pendingTask);

    PreferenceValue getValue(String str, PendingTask pendingTask);

    void clear(List list, PendingTask pendingTask);

    void setDouble(String str, double d, PendingTask pendingTask);

    void setLong(String str, long j, PendingTask pendingTask);
}

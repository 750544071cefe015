package io.flutter.plugins.sharedpreferences;

import androidx.datastore.preferences.core.Preferences;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * Maps each emitted Preferences to the Long stored under key (null when unset) and hands it
 * to downstream.
 */
public final class LongPreferencesCollector implements FlowCollector {
    public final FlowCollector downstream;
    public final Preferences.Key key;

    public LongPreferencesCollector(FlowCollector downstream, Preferences.Key key) {
        this.downstream = downstream;
        this.key = key;
    }

    @Override
    public Object emit(Object preferences, Continuation continuation) {
        return downstream.emit((Long) ((Preferences) preferences).get(key), continuation);
    }
}

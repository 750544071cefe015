package io.flutter.plugins.sharedpreferences;

import androidx.datastore.preferences.core.Preferences;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

import kotlin.Unit;

/**
 * Wraps upstream so that each collect goes through a collector chosen by kind, with key
 * passed to that collector.
 */
public final class PreferencesFlow implements Flow {
    public final int kind;
    public final Preferences.Key key;
    public final Flow upstream;

    public PreferencesFlow(Flow upstream, Preferences.Key key, int kind) {
        this.kind = kind;
        this.upstream = upstream;
        this.key = key;
    }

    @Override
    public final Object collect(FlowCollector collector, Continuation continuation) {
        // Kinds 0, 1 and 2 pick their own collectors; any other kind uses StringPreferencesCollector.
        switch (this.kind) {
            case 0:
                Object result = this.upstream.collect(new BooleanPreferencesCollector(collector, this.key), continuation);
                // A suspended collect must hand back COROUTINE_SUSPENDED unchanged so the caller
                // suspends too; a finished collect returns Unit.INSTANCE instead.
                if (result != CoroutineSingletons.COROUTINE_SUSPENDED) {
                    result = Unit.INSTANCE;
                }
                return result;
            case 1:
                Object result2 = this.upstream.collect(new IntPreferencesCollector(collector, this.key), continuation);
                if (result2 != CoroutineSingletons.COROUTINE_SUSPENDED) {
                    result2 = Unit.INSTANCE;
                }
                return result2;
            case 2:
                Object result3 = this.upstream.collect(new LongPreferencesCollector(collector, this.key), continuation);
                if (result3 != CoroutineSingletons.COROUTINE_SUSPENDED) {
                    result3 = Unit.INSTANCE;
                }
                return result3;
            default:
                Object result4 = this.upstream.collect(new StringPreferencesCollector(collector, this.key), continuation);
                if (result4 != CoroutineSingletons.COROUTINE_SUSPENDED) {
                    result4 = Unit.INSTANCE;
                }
                return result4;
        }
    }
}

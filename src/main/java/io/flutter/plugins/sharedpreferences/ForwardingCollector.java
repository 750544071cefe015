/*
 * Passes each value to downstream and returns whatever downstream's emit returns, including a
 * suspension marker.
 */
package io.flutter.plugins.sharedpreferences;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

/**
 * Hands every emitted value on to downstream unchanged.
 */
public final class ForwardingCollector implements FlowCollector {
    public final FlowCollector downstream;

    public ForwardingCollector(FlowCollector downstream) {
        this.downstream = downstream;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return downstream.emit(value, continuation);
    }
}

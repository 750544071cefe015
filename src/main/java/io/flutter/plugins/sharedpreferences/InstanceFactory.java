/*
 * Supplies a new ValueCodec on each invoke: kind 0 yields ValueCodec(0), and every other kind,
 * negatives included, yields ValueCodec(1).
 */
package io.flutter.plugins.sharedpreferences;

import kotlin.jvm.functions.Function0;

public final class InstanceFactory implements Function0 {
    public final int kind;

    public InstanceFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new ValueCodec(0);
            default:
                return new ValueCodec(1);
        }
    }
}

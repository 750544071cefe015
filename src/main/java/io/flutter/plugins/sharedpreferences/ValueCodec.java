package io.flutter.plugins.sharedpreferences;

/**
 * The list codec InstanceFactory builds; kind tells which of the two factory kinds built it.
 */
public final class ValueCodec {
    public final int kind;

    public ValueCodec(int kind) {
        this.kind = kind;
    }
}

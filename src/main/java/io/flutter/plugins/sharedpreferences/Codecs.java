package io.flutter.plugins.sharedpreferences;

/**
 * The one codec every SharedPreferencesApi shares.
 */
public final class Codecs {
    public static final Codecs INSTANCE = new Codecs();

    private Codecs() {
    }
}

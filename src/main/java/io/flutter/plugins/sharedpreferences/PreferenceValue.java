package io.flutter.plugins.sharedpreferences;

/**
 * The typed value SharedPreferencesApi.getValue returns; used only as that return type.
 */
public final class PreferenceValue {
}

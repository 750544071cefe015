package io.flutter.plugins.sharedpreferences;

/**
 * The per-call options every SharedPreferencesApi operation takes last; callers only pass it along.
 */
public final class PendingTask {
}

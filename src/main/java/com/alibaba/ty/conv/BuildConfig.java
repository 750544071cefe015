package com.alibaba.ty.conv;

/**
 * Build flags of the conversation library, as its Android build would generate them (release build).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}

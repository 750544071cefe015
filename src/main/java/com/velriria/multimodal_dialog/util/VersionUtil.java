/*
 * Supplies a fixed compile-time string and version string through static methods.
 */
package com.velriria.multimodal_dialog.util;

public class VersionUtil {

    public static String getCompileTime(){
        return "2025-09-01 16:09:25";
    }

    public static String getVersion(){
        return "1.0.4";
    }
}

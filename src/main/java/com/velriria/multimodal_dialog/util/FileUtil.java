package com.velriria.multimodal_dialog.util;

import java.io.File;

public class FileUtil {

    /**
     * Creates the directory and any missing parents. Returns true when it exists afterwards.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}

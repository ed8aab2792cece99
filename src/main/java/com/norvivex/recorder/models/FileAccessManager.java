package com.norvivex.recorder.models;

import java.io.File;

public class FileAccessManager {

    public FileAccessManager() {
    }

    /**
     * The id is appended to the temp directory path as it stands. Returns null when nothing exists
     * there.
     */
    public static File getFile(String fileId) {
        File file = new File(System.getProperty("java.io.tmpdir") + fileId);
        if (!file.exists())
            return null;
        return file;
    }

    public static void putFile(String fileId, String fileFullName){

    }

}

package com.norvivex.recorder.models;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileAccessManager {

    /**
     * Files whose download completed, by id.
     */
    private static final Map<String, String> FILES = new ConcurrentHashMap<>();

    public FileAccessManager() {
    }

    /**
     * Returns the file put under this id, or null when none was put or it no longer exists, so a
     * failed or partial download in the temp directory is fetched again.
     */
    public static File getFile(String fileId) {
        String fileFullName = FILES.get(fileId);
        File file = fileFullName == null ? null : new File(fileFullName);
        if (file == null || !file.exists())
            return null;
        return file;
    }

    public static void putFile(String fileId, String fileFullName){
        FILES.put(fileId, fileFullName);
    }

}

package com.qualevik.identityx.api.platform;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File helpers. Every directory path returned ends in "/".
 */
public class Files {

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    public static String getInternalStorageDirectory(Context context) {
        return context.getFilesDir().getPath() + "/";
    }

    public static String getCacheDirectory(Context context) {
        return context.getCacheDir().getPath() + "/";
    }

    /**
     * Replaces the file at path with data.
     */
    public static void write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Empties the folder at path and keeps the folder. A null path does nothing.
     */
    public static void deleteDir(String path) {
        if (path != null) {
            deleteDir(new File(path), false);
        }
    }

    /**
     * Deletes everything inside dir, and dir itself when deleteSelf is true.
     */
    public static void deleteDir(File dir, boolean deleteSelf) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDir(files[i], true);
                } else {
                    files[i].delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }
}

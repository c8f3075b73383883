/*
 * Stand-in for the outside SDK's StorageUtil, which can't be had: sums the sizes of the app's files.
 */
package com.sdk.storage;

import android.content.Context;

import java.io.File;

public class StorageUtil {

    /**
     * The bytes that every file under the app's data folder and its external folder takes.
     */
    public static long getAppStorageBytes(Context context) {
        long size = sizeOf(context.getFilesDir().getParentFile());
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            size += sizeOf(external.getParentFile());
        }
        return size;
    }

    private static long sizeOf(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}

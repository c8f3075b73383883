package com.galtenor.kxqp.util;

import android.util.Log;

import java.io.File;

public class FileUtil {

    /**
     * 递归删除文件；非空目录只删除其中内容
     *
     * @param file 文件
     */
    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }

        boolean isDir = file.isDirectory();
        Log.d("FileUtil", isDir+", deletFile: " + file.getAbsolutePath());
        if (isDir && file.listFiles().length > 0) {
            for (File child: file.listFiles()) {
                deleteRecursively(child);
            }
        } else {
            file.delete();
        }
    }
}

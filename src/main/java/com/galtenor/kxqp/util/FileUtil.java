/*
 * Static helpers for files, processes and windows. They cover recursive deletion, finding a
 * process name by pid among running app processes, and copying one stream to another with both
 * closed. The rest are build-variant switches that all return false, the status bar height, and
 * the app data directory.
 */
package com.galtenor.kxqp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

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
        // Non-empty directories are emptied but not deleted themselves; files and empty
        // directories are deleted. For example, for a/b/c.txt only c.txt goes, and a and b remain,
        // with b now empty.
        if (isDir && file.listFiles().length > 0) {
            for (File child: file.listFiles()) {
                deleteRecursively(child);
            }
        } else {
            file.delete();
        }
    }

    /**
     * 进程号对应的进程名，找不到时返回 null
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the first running process with a matching pid, or null when the service, the
        // list or a match is missing.
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * 复制全部内容，完成后关闭两个流
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies 8 KB at a time until read returns -1.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            try {
                in.close();
            } finally {
                // out is closed even if closing in throws.
                out.close();
            }
        }
    }

    // 标准版本：沉浸式窗口、显示引导弹窗、标题在 LinearLayout 中、完整版本号
    public static boolean isNoImmersiveBuild() {
        return false;
    }

    public static boolean isNoAssistantBuild() {
        return false;
    }

    public static boolean isRelativeTitleBuild() {
        return false;
    }

    public static boolean isShortVersionBuild() {
        return false;
    }

    /**
     * 沉浸式界面下标题移到状态栏下方：状态栏高度，没有时为 0
     */
    public static int getTitleTopMargin(Context context) {
        // Finds the platform's status_bar_height dimension by name; if the id is 0, the result is
        // 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id != 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * 应用数据目录(files目录的上一级)
     */
    public static File getAppDataDir(Context context) {
        return context.getFilesDir().getParentFile();
    }
}

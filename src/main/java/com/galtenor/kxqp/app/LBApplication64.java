/*
 * Sets up a runtime jar in the app's own processes and hands lifecycle calls to ApplicationBridge.
 * This applies to processes whose name ends in :lbcore or :lbassist, or contains
 * :platform.gameplugin. attachBaseContext runs first: it resolves and caches the process name,
 * loads the jar from the .platformcache folder under the app data directory, and then calls the
 * bridge. onCreate reuses the cached name. The :lbassist process loads the jar but never reaches
 * the bridge. installVm is the static entry that replaces the jar from a file descriptor, and
 * loadVm reads the jar again the next time attachBaseContext runs.
 */
package com.galtenor.kxqp.app;

import android.app.Application;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.bridge.ApplicationBridge;
import com.galtenor.kxqp.util.DexLoader;
import com.galtenor.kxqp.util.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class LBApplication64 extends Application {
    private static final String TAG = LBApplication64.class.getSimpleName();

    /**
     * Filled by the first successful getProcessName call and shared by attachBaseContext and
     * onCreate. If the lookup returns null, the field stays null and the next call looks it up
     * again.
     */
    private String processName = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() start");

        String processName = getProcessName(this);
        // Same filter as in attachBaseContext: only VM processes other than :lbassist reach the
        // bridge.
        if (isVmProcess(processName) && !processName.endsWith(":lbassist")) {
            ApplicationBridge.getInstance().onCreate(this);
        }

        Log.d(TAG, "onCreate() end");
    }

    @Override
    protected void attachBaseContext(Context base) {
        Log.d(TAG, "attachBaseContext() start");
        // The base context must be attached before anything else, because loadVm calls
        // getClassLoader, which goes through the base context.
        super.attachBaseContext(base);

        String processName = getProcessName(base);
        if (isVmProcess(processName)) {
            loadVm(base);

            if (!processName.endsWith(":lbassist")) {
                ApplicationBridge.getInstance().attachBaseContext(this, base);
            }
        }

        Log.d(TAG, "attachBaseContext() end, process: " + processName);
    }

    private boolean isVmProcess(String process) {
        Log.d(TAG, "isVmProcess: " + process);
        // A null or empty name counts as a non-VM process, so nothing is loaded and the bridge is
        // not called.
        if (TextUtils.isEmpty(process)) {
            return false;
        }
        return process.endsWith(":lbcore")
                || process.endsWith(":lbassist")
                || process.contains(":platform.gameplugin");
    }

    private String getProcessName(Context context) {
        // Locking on this Application means concurrent first calls from different threads do the
        // lookup once.
        synchronized (this) {
            if (processName == null) {
                processName = FileUtil.getProcessName(context, android.os.Process.myPid());
            }
            return processName;
        }
    }

    private void loadVm(Context context) {
        File jar = new File(getVmJarPath(context));
        if (jar.exists()) {
            // Native libraries are expected in a lib folder beside the jar, for example
            // .platformcache/lib. The jar's own folder is passed as the second DexLoader argument.
            String libPath = new File(jar.getParentFile(), "/lib").getPath();
            DexLoader.loadDex(jar.getPath(), jar.getParent(), libPath, getClassLoader(), false, false);
        } else {
            // With no jar present, only the .platformcache directory is created and nothing is
            // loaded in this process.
            jar.getParentFile().mkdirs();
        }

        ClassLoader loader = getClassLoader();
        // Logs each class loader from this one up through its parents, until getParent returns
        // null.
        while (loader != null) {
            Log.d(TAG, "loader: " + loader + ", " + processName);
            loader = loader.getParent();
        }
    }

    public static String getVmJarPath(Context context) {
        // Builds <data dir>/.platformcache/lbvmrt.jar, where the data dir is the parent of
        // getFilesDir().
        File jar = new File(context.getFilesDir().getParentFile(), "/.platformcache/lbvmrt.jar");
        return jar.getPath();
    }

    public static boolean installVm(Context context, ParcelFileDescriptor fd) {
        try {
            File dst = new File(getVmJarPath(context));
            dst.getParentFile().mkdirs();

            // The copy goes to a temp file in the same directory. If the copy fails, the exception
            // is caught before the old jar is deleted, so the old jar stays in place.
            File tmp = File.createTempFile(dst.getName(), ".tmp", dst.getParentFile());
            Log.d(TAG, "installVm: tmp " + tmp + ", dst " + dst);

            // The stream closes fd when copyStream closes it.
            InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(fd);
            FileUtil.copyStream(is, new BufferedOutputStream(new FileOutputStream(tmp)));

            // The old jar is removed first, and the return value reports only whether the rename
            // succeeded.
            dst.delete();
            return tmp.renameTo(dst);
        } catch (Exception e) {
            Log.e(TAG, "install failed !", e);
            return false;
        }
    }
}

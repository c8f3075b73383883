/*
 * Runs the ".action.remove" and ".action.kill" actions, each prefixed with the app's own package
 * name, one intent at a time on the IntentService worker thread. A remove with "all" set wipes the
 * non-hidden data subdirectories and the external app directory. A kill ends the app's other
 * processes and then this one. Both actions are skipped while the AppListConfigLoader config file
 * exists.
 */
package com.galtenor.kxqp.ui;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * 对外广播message处理器
 */
public class HandleServer extends IntentService {
    private static final String TAG = "HandleServer";

    public Context context;
    private String pkgName;

    public HandleServer() {
        super("HandleServer");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because IntentService always runs onCreate before any onHandleIntent; the
        // action names compare against pkgName.
        context = this;
        pkgName = context.getPackageName();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        File file = new File(AppListConfigLoader.getInstance(context).getConfigPath());
        Log.d(TAG, "onHandleIntent: " + action);
        // The existence check comes before the action test, so a present config file blocks kill
        // as well as remove.
        if (file.exists() && file.isFile()) {// 配置文件存在时数据仍需同步，不清理
            Log.e(TAG, "onHandleIntent: exist need syn data!!!,don't clear");
            return;
        }
        if (TextUtils.equals(action, pkgName + ".action.remove")) {
            boolean all = intent.getBooleanExtra("all", false);
            if (all) {
                try {
                    File dataDir = FileUtil.getAppDataDir(context);
                    File[] list = dataDir.listFiles();
                    if (list != null) {
                        for (File child : list) {
                            String name = child.getName();
                            // Directories whose names start with "." are kept, and plain files
                            // directly in the data directory are left alone.
                            if (child.isDirectory() && !name.startsWith(".")) {
                                FileUtil.deleteRecursively(child);
                                Log.d(TAG, "onHandleIntent: " + child.getAbsolutePath());
                            }
                        }
                    }
                    // The parent of the external cache directory is the app's external root, so
                    // the cache and its siblings are removed together. If there is no external
                    // cache, the NullPointerException is swallowed by the catch below, after the
                    // internal cleanup has already happened.
                    String path = context.getExternalCacheDir().getParent();
                    File extFile = new File(path);
                    FileUtil.deleteRecursively(extFile);
                    Log.d(TAG, "onHandleIntent: " + dataDir + "\t" + path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (TextUtils.equals(action, pkgName + ".action.kill")) {
            killOtherProcesses(context);
            // The other processes are killed first, while this one still runs, and then this
            // process exits.
            System.exit(0);
        }
    }
    private void killOtherProcesses(Context context) {
        ActivityManager am=context!=null ? (ActivityManager)context.getSystemService(ACTIVITY_SERVICE):null;
        if(am==null){
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> processes=am.getRunningAppProcesses();
        if(processes==null || processes.isEmpty()){
            return;
        }
        int uid= Process.myUid();
        int pid=Process.myPid();
        for(ActivityManager.RunningAppProcessInfo p:processes){
            // Only processes with this app's uid are killed, and the current pid is skipped so the
            // loop can finish.
            if(p.uid==uid  && p.pid!=pid){  //判断是否是当前项目进程且不是当前进程
                Log.d(TAG, "killOtherProcessExceptMe: "+p.pid);
                Process.killProcess(p.pid);
            }
        }
    }
}

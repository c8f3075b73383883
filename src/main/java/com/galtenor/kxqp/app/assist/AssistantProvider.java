/*
 * Content provider whose only working entry is call with method assistant_call. It reads an int
 * command and a serialized argument list from the extras. It handles three fixed codes itself:
 * probe, end the app's processes, and install the runtime jar through LBApplication64.installVm.
 * Every other code goes to ApplicationBridge.callAssistant. The outcome is returned as a
 * one-element list under extra.assistantcall.result. query, getType, insert, delete and update do
 * nothing and return null or 0.
 */
package com.galtenor.kxqp.app.assist;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.app.LBApplication64;
import com.galtenor.kxqp.bridge.ApplicationBridge;

import java.util.ArrayList;
import java.util.List;

public class AssistantProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A method name and extras are both required; otherwise null is returned before anything
        // is logged.
        if (method == null || extras == null ) {
            return null;
        }
        Bundle bundle = null;
        Log.d("AssistantProvider", "call: method = " + method);
        // Any method other than assistant_call gets a null bundle.
        if (TextUtils.equals(method, "assistant_call")) {
            int cmd = extras.getInt("extra.assistantcall.cmd");
            Log.d("AssistantProvider", "call: cmd = " + cmd);

            ArrayList<Object> callArgs = (ArrayList<Object>) extras.getSerializable("extra.assistantcall.args");
            // The list is copied in order, so args[0] is the first element the caller added.
            Object[] args = new Object[callArgs.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = callArgs.get(i);
                Log.d("AssistantProvider", "call: args[" + i + "] = " + args[i]);
            }

            Object result = null;
            // Commands run against the application context, which is what installVm uses to find
            // the files directory.
            Context ac = getContext().getApplicationContext();
            switch (cmd) {
                case 1879048192: { // 探测
                    result = true;
                } break;
                case 1879048193: { // 结束助手进程
                    // Kills the app's other processes, then exits this one. The caller never
                    // receives a result bundle for this command.
                    killOtherProcesses(ac);
                    System.exit(0);
                } break;
                case 1879048194: { // 安装 VM
                    // Expects args[0] to be a ParcelFileDescriptor for the new jar. The result is
                    // installVm's boolean.
                    result = LBApplication64.installVm(ac, (ParcelFileDescriptor) args[0]);
                } break;
                default: {
                    // Whatever the bridge returns, including null, becomes the result.
                    result = ApplicationBridge.getInstance().callAssistant(ac, cmd, args);
                } break;
            }

            ArrayList<Object> resultArgs = new ArrayList<>();
            Log.d("AssistantProvider", "call: result = " + result);
            // The result is always wrapped in a list; for example, the probe returns a list
            // holding Boolean true.
            resultArgs.add(result);
            bundle = new Bundle();
            bundle.putSerializable("extra.assistantcall.result", resultArgs);
        }
        return bundle;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * 杀死同 uid 下除当前进程外的其他进程
     */
    private void killOtherProcesses(Context context) {
        ActivityManager am = null;
        if (context != null) {
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (am == null) {
            return;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null || processes.isEmpty()) {
            return;
        }

        // Matching on uid selects processes running under this app's uid. The current pid is
        // skipped so this process survives to call System.exit afterwards.
        int uid = android.os.Process.myUid();
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.uid == uid && info.pid != pid) {
                android.os.Process.killProcess(info.pid);
            }
        }
    }
}

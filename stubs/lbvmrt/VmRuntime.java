/*
 * Stand-in, not the real thing: the entry class of the master app's VM runtime (lbvmrt.jar, which the
 * master installs through assistant_call and LBApplication64 loads). The real runtime virtualises apps;
 * this one only keeps what ApplicationBridge hands it and answers callAssistant from cmd and args, so a
 * run shows the hand-off.
 */
package lbvmrt;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;

public class VmRuntime {
    public static Application attachedApplication;
    public static Context baseContext;
    public static Application createdApplication;

    public static void attachBaseContext(Application application, Context base) {
        attachedApplication = application;
        baseContext = base;
    }

    public static void onCreate(Application application) {
        createdApplication = application;
    }

    public static Object callAssistant(Context context, int cmd, Object[] args) {
        return "cmd " + cmd + " " + Arrays.toString(args);
    }
}

package com.galtenor.kxqp.bridge;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * 把应用生命周期和主程序的助手调用交给 LBApplication64 加载的 VM 运行时
 */
public class ApplicationBridge {
    private static final String TAG = "ApplicationBridge";
    /**
     * VM 运行时(lbvmrt.jar)的入口类
     */
    private static final String VM_ENTRY_CLASS = "lbvmrt.VmRuntime";

    private static ApplicationBridge instance;

    /**
     * One bridge per process, created on first use; synchronized so two threads can't each create
     * one.
     */
    public static synchronized ApplicationBridge getInstance() {
        if (instance == null) {
            instance = new ApplicationBridge();
        }
        return instance;
    }

    public void attachBaseContext(Application application, Context base) {
        invoke(application.getClassLoader(), "attachBaseContext",
                new Class<?>[]{Application.class, Context.class}, application, base);
    }

    public void onCreate(Application application) {
        invoke(application.getClassLoader(), "onCreate", new Class<?>[]{Application.class}, application);
    }

    public Object callAssistant(Context context, int cmd, Object[] args) {
        return invoke(context.getClassLoader(), "callAssistant",
                new Class<?>[]{Context.class, int.class, Object[].class}, context, cmd, args);
    }

    /**
     * The entry class is looked up again on every call through the loader given, so calls work
     * once the runtime jar has been joined to that loader. A null result can mean no runtime, a
     * failed call, or a null returned by the runtime.
     */
    private Object invoke(ClassLoader loader, String method, Class<?>[] types, Object... args) {
        try {
            // true runs the entry class's static initializer on its first lookup.
            Class<?> entry = Class.forName(VM_ENTRY_CLASS, true, loader);
            // The receiver is null, so each runtime method must be public and static with exactly
            // these parameter types.
            return entry.getMethod(method, types).invoke(null, args);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "no VM runtime, " + method + " not handed over");
        } catch (Exception e) {
            Log.e(TAG, method + " failed", e);
        }
        return null;
    }
}

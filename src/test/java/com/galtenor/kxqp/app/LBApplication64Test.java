package com.galtenor.kxqp.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import lbvmrt.VmRuntime;

@RunWith(RobolectricTestRunner.class)
public class LBApplication64Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // VmRuntime records the handover in static fields, which outlive a test, so they are
        // cleared before each one.
        VmRuntime.attachedApplication = null;
        VmRuntime.baseContext = null;
        VmRuntime.createdApplication = null;
    }

    private LBApplication64 startIn(String processName) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The process name decides the handover; the shadow reports a single process with this pid
        // and the given name.
        shadowOf(am).setProcesses(List.of(
                new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null)));
        LBApplication64 application = new LBApplication64();
        // The lifecycle is driven by hand on a fresh instance, in the order the system uses.
        application.attachBaseContext(app.getBaseContext());
        application.onCreate();
        return application;
    }

    @Test
    public void vmProcessHandsTheLifecycleToTheRuntime() {
        // Only the ":lbcore" process hands the lifecycle to the runtime.
        LBApplication64 application = startIn("com.xyn.wskai.b32:lbcore");

        assertSame(application, VmRuntime.attachedApplication);
        assertSame(app.getBaseContext(), VmRuntime.baseContext);
        assertSame(application, VmRuntime.createdApplication);
    }

    @Test
    public void mainAndAssistProcessesHandNothingOver() {
        // Both starts share the cleared fields, so a handover by either one fails the test.
        startIn("com.xyn.wskai.b32");
        startIn("com.xyn.wskai.b32:lbassist");

        assertNull(VmRuntime.attachedApplication);
        assertNull(VmRuntime.createdApplication);
    }
}

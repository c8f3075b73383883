package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.xyn.wskai.b32.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * One result per permission, in the same order as PERMISSIONS.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Test
    public void dialogListsMissingPermissionsAndRequestsThem() {
        PermissionRequestActivity activity = start(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = Launch64ActivityTest.message(dialog);
        // Missing permissions are numbered from 1 in request order, each followed by its label
        // string.
        assertTrue(message, message.contains("1. " + activity.getString(R.string.permission_storage)));
        assertTrue(message, message.contains("2. " + activity.getString(R.string.permission_phone)));

        dialog.findViewById(R.id.tv_right).performClick();

        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void refusedWithRationaleAsksAgainAndRefusedForGoodOpensSettings() {
        PermissionRequestActivity activity = start(false);
        Dialog first = ShadowDialog.getLatestDialog();
        PackageManager pm = activity.getPackageManager();
        // With a rationale to show, a denial brings up a new dialog and the activity stays open.
        shadowOf(pm).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);

        activity.onRequestPermissionsResult(1, PERMISSIONS, DENIED);
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        // Without a rationale the denial counts as final: app settings open and the activity
        // finishes.
        shadowOf(pm).setShouldShowRequestPermissionRationale(PERMISSIONS[0], false);
        // This system's settings app has no InstalledAppDetails: the plain settings intent opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        // Registered so the app-details intent resolves, since checkActivities makes starting an
        // unresolved intent throw.
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri), new ResolveInfo());
        activity.onRequestPermissionsResult(1, PERMISSIONS, DENIED);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(uri, settings.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allGrantedOrPreStartFinishes() {
        PermissionRequestActivity activity = start(false);
        activity.onRequestPermissionsResult(1, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());

        // preStart finishes the activity on its own after a delay, without any result.
        PermissionRequestActivity preStart = start(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(preStart.isFinishing());
    }

    private static PermissionRequestActivity start(boolean preStart) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionRequestActivity.class)
                .putExtra("request_permissions", String.join(";", PERMISSIONS))
                .putExtra("preStart", preStart);
        return Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
    }
}

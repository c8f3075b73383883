package com.galtenor.kxqp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.galtenor.kxqp.ui.PermissionRequestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls go through the content resolver to the connect authority, so the provider must be
     * registered under it.
     */
    private Bundle call(String method, String arg, Bundle extras) {
        return app.getContentResolver().call(Uri.parse("content://com.xyn.wskai.b32.connect"), method, arg, extras);
    }

    @Test
    public void getAllPkgsListsInstalledPackages() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // An extra package makes sure the list comes from the PackageManager and does not hold
        // only this app.
        shadowOf(app.getPackageManager()).installPackage(other);

        List<String> pkgs = Arrays.asList(call("get_all_pkgs", null, null).getString("all_pkgs").split(";"));

        assertTrue(pkgs.toString(), pkgs.contains("com.example.other"));
        assertTrue(pkgs.toString(), pkgs.contains(app.getPackageName()));
    }

    @Test
    public void storageBytesSendsTheMeasuredSizeToTheMaster() throws Exception {
        // 1234 bytes inside and 766 outside make the expected 2000, so both the data folder and
        // the external folder must be counted.
        write(new File(app.getFilesDir(), "a.bin"), 1234);
        write(new File(app.getExternalFilesDir(null), "b.bin"), 766);
        MasterProvider.received = new CompletableFuture<>();
        // storage_bytes sends the total to the master's provider under this authority instead of
        // returning it.
        Robolectric.setupContentProvider(MasterProvider.class, "com.xyn.wskai.sp.operator");

        call("storage_bytes", null, null);

        // Waits up to 10 s, since the send may happen off the calling thread.
        assertEquals(2000L, (long) MasterProvider.received.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void checksAnswerFromThePermissionsAndPackageManager() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // arg holds ';'-separated permissions, and each answer is a boolean under the permission's
        // own name.
        Bundle granted = call("check_permissions",
                Manifest.permission.READ_PHONE_STATE + ";" + Manifest.permission.ACCESS_FINE_LOCATION, null);
        assertTrue(granted.getBoolean(Manifest.permission.READ_PHONE_STATE));
        // The default is true, so a missing key fails this check instead of reading as denied.
        assertFalse(granted.getBoolean(Manifest.permission.ACCESS_FINE_LOCATION, true));

        // Both settings are tried so that a fixed answer can't pass.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("check_can_request_package_installs", null, null).getBoolean("can_request_package_installs"));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(call("check_can_request_package_installs", null, null).getBoolean("can_request_package_installs"));
    }

    @Test
    public void deleteFileDeletesThePathAndUninstallWithoutListDoesNothing() throws IOException {
        File dir = new File(app.getFilesDir(), "doomed");
        File file = new File(dir, "x.bin");
        write(file, 10);

        call("delete_file", file.getPath(), null);
        assertFalse(file.exists());

        // With a uid but no package list, uninstall_app returns null.
        Bundle noList = new Bundle();
        noList.putInt("uid", 0);
        assertNull(call("uninstall_app", null, noList));
    }

    @Test
    public void requestPermissionsStartsThePermissionScreen() {
        call("request_permissions", Manifest.permission.READ_PHONE_STATE, null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Manifest.permission.READ_PHONE_STATE, started.getStringExtra("request_permissions"));
    }

    private static void write(File file, int bytes) throws IOException {
        // Parent folders are created first. The content is zeros, because only the length matters.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    /**
     * The master's provider, recording what the assistant sends it.
     */
    public static class MasterProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; a fresh future is set
         * before each use.
         */
        static CompletableFuture<Long> received;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("storage_bytes".equals(method)) {
                // getLong gives 0 for a missing key, which fails the 2000 check instead of leaving
                // the wait to time out.
                received.complete(extras.getLong("app_storage_bytes"));
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

/*
 * Answers string-keyed call() requests from other apps and exposes no data through query, insert,
 * update, delete or getType. The requests are: list installed packages, check the
 * install-from-unknown-sources and runtime permissions, open PermissionRequestActivity, delete a
 * file, measure app storage, and delete package directories. The storage and uninstall requests
 * start a new thread and return at once. The storage result goes back through sendStorageBytes,
 * which calls a fixed authority; the uninstall request returns nothing to the caller. Cases that
 * only break fall through to super.call, which returns null by default.
 */
package com.galtenor.kxqp.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sdk.apps.AppListUtil;
import com.sdk.storage.StorageUtil;
import com.galtenor.kxqp.util.FileUtil;
import com.galtenor.kxqp.ui.PermissionRequestActivity;

import java.io.File;
import java.io.IOException;

/**
 * App设置中App缓存大小从将获取设置在client中
 */
public class ConnectProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Log.d("ConnectProvider", "onCreate: ");
        return false;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // The method string selects the action and is matched exactly. An unknown method skips
        // every case and gets super.call's result.
        switch (method) {
            case "storage_bytes":
                // Returns at once; the measured size goes out later through sendStorageBytes on a
                // background thread, not in this call's Bundle.
                startStorageBytesQuery();
                break;
            case "get_all_pkgs":
                return getAppPkgs();
            case "delete_file":
                deleteFilePath(arg);
                break;
            case "check_can_request_package_installs":
                return checkCanRequestPackageInstalls();
            case "request_permissions":
                // requestPermissions always returns null, so the caller only learns the outcome by
                // calling check_permissions afterwards.
                return requestPermissions(arg);
            case "check_permissions":
                return checkPermissions(arg);
            case "uninstall_app":
                Log.d("ConnectProvider", "uninstall start ");
                // Runs synchronously only for validation; the deletion happens on a new thread, so
                // "uninstall end" is logged before any files are removed.
                uninstallApps(extras);

                Log.d("ConnectProvider", "uninstall end ");

                break;
        }
        return super.call(method, arg, extras);
    }

    private Bundle getAppPkgs() {
        Log.d("ConnectProvider", "getAppPkgs: ");
        Bundle bundle = new Bundle();
        // The package list is handed back as a single string under "all_pkgs", in whatever format
        // AppListUtil produces.
        bundle.putString("all_pkgs", AppListUtil.getAllPkgs(getContext()));
        return bundle;
    }

    private void startStorageBytesQuery() {
        Log.d("ConnectProvider", "getAppStorageBytes: ");
        new Thread(this::measureStorageBytes).start();
    }

    private void deleteFilePath(String filePath) {
        Log.d("ConnectProvider", "deleteFile: " + filePath);
        // A null or empty path is ignored; any other existing path is deleted recursively, and a
        // missing one is skipped.
        if (TextUtils.isEmpty(filePath)) return;
        File file = new File(filePath);
        if (file.exists()) FileUtil.deleteRecursively(file);
    }

    public Bundle checkCanRequestPackageInstalls() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("can_request_package_installs", canRequestPackageInstalls());
        return bundle;
    }

    public boolean canRequestPackageInstalls() {
        // Before API 26 there is no per-app install-unknown-sources permission, so the check
        // reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getContext().getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    private void uninstallApps(final Bundle bundle) {
        // Nothing is deleted unless the Bundle has a non-negative "uid" and a ";"-separated
        // "pkgNameList" longer than one character.
        if (bundle == null) return;

        final int uid = bundle.getInt("uid", -1);
        if (uid < 0) return;

        final String pkgNames = bundle.getString("pkgNameList");
        if (TextUtils.isEmpty(pkgNames) || pkgNames.length() <= 1) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // For example, uid 10 with "a.b;c.d" deletes base/10/a.b and base/10/c.d. With uid
                // 1000, each package is tried for user ids 0 through 49 instead.
                String[] pkgNameList = pkgNames.split(";");
                String pkgName;
                for (int i = 0; i < pkgNameList.length; i++) {
                    pkgName = pkgNameList[i];
                    if (uid == 1000) {
                        for (int j = 0; j < 50; j++) {
                            uninstallApp(pkgName, j);
                        }
                    } else {
                        uninstallApp(pkgName, uid);
                    }
                }
            }
        }).start();
    }

    private void uninstallApp(String pkgName, int userId) {
        // Every target sits under this fixed subdirectory of the app's own data directory.
        File baseDir = new File("/data/data/" + getContext().getPackageName() + File.separator + "oas0tzg9m");
        String path = baseDir.getPath() + File.separator +
                (userId > 0 ? userId + "/" : "") + pkgName;
        File rootFile = new File(path);
        Log.d("ConnectProvider", "uninstallApp: path = " + path + ", " + userId + ", " + rootFile.exists());
        // Refuses any path whose canonical form leaves the base directory, such as a package name
        // of "../x".
        if (!isInsideDir(baseDir, rootFile)) return;
        if (rootFile.exists()) FileUtil.deleteRecursively(rootFile);
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as base-other from matching by prefix,
            // and it makes the base directory itself fail the check. If canonicalisation fails,
            // the answer is false.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Pushes a byte count to another provider's "storage_bytes" call under the key
     * "app_storage_bytes". Any failure, such as that provider being absent, is caught and only
     * logged.
     */
    public static void sendStorageBytes(Context context, long size) {
        Log.d("ConnectProvider", "notificationMainPkgWithStorageBytes: " + size);
        try {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse("content://com.xyn.wskai.sp.operator");
            Bundle bundle = new Bundle();
            bundle.putLong("app_storage_bytes", size);
            contentResolver.call(uri, "storage_bytes", null, bundle);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.d("ConnectProvider", "notificationMainPkgWithStorageBytes: " + e.getMessage());
        }

    }

    /**
     * Runs on the thread started by startStorageBytesQuery, so the storage walk never blocks the
     * binder call.
     */
    private void measureStorageBytes() {
        long size = StorageUtil.getAppStorageBytes(getContext());
        sendStorageBytes(getContext(), size);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    private Bundle requestPermissions(String arg) {
        Log.d("ConnectProvider", "requestPermissions: " + arg);
        // NEW_TASK is required because a provider's context is not an Activity. The ";"-separated
        // list is passed through unchanged for the activity to split.
        Intent intent = new Intent(getContext(), PermissionRequestActivity.class);
        intent.putExtra("request_permissions", arg);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        return null;
    }

    private Bundle checkPermissions(String arg) {
        Bundle bundle = new Bundle();
        // A null or empty argument yields an empty Bundle, not an error.
        if (TextUtils.isEmpty(arg)) return bundle;
        // Each permission becomes its own boolean key, so "A;B" returns {A: granted?, B:
        // granted?}, and a repeated name just overwrites its own entry.
        String[] permissions = arg.split(";");
        for (int i = 0; i < permissions.length; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getContext().checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED) {
                    bundle.putBoolean(permissions[i], true);
                } else {
                    bundle.putBoolean(permissions[i], false);
                }
            } else {
                // Below API 23, permissions are granted at install time, so every requested name
                // reports true.
                bundle.putBoolean(permissions[i], true);
            }
        }
        return bundle;
    }
}

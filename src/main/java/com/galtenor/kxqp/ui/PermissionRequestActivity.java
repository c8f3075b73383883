/*
 * Asks the user for the ";"-separated runtime permissions passed in the "request_permissions"
 * extra, which ConnectProvider supplies. It keeps only the ungranted ones, explains them in a
 * non-cancelable dialog and requests them once the user confirms. Results loop back through the
 * dialog until everything is granted. When the denied set is exactly the original set and the
 * system will no longer prompt for any of it, the activity opens the app's settings page instead.
 * onStop schedules a finish one second later, and onDestroy clears the handler and the dialog.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.galtenor.kxqp.util.CustomNoticeDialogUtil;
import com.galtenor.kxqp.util.PermissionConfig;
import com.galtenor.kxqp.util.ResUtil;
import com.xyn.wskai.b32.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequestActivity extends Activity {
    private static final String TAG = "PermissionRequestAct";

    private Dialog dialog;
    private List<String> permissionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        Intent intent = getIntent();
        if (intent != null) {
            String permissions = intent.getStringExtra("request_permissions");
            boolean preStart = intent.getBooleanExtra("preStart", false);
            Log.d(TAG, "onCreate: " + permissions + ", " + preStart);
            // A pre-start launch does no permission work: it hides its task and finishes 200 ms
            // later.
            if (preStart) {
                moveTaskToBack(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
                return;
            }
            if (!TextUtils.isEmpty(permissions)) {
                String[] permissionArray = permissions.split(";");
                permissionList = new ArrayList<String>();
                List<String> alreadyRationaleList = new ArrayList<>();
                // Below API 23, permissionList stays empty, so the branch below finishes straight
                // away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (int i = 0; i < permissionArray.length; i++) {
                        boolean has = checkSelfPermission(permissionArray[i]) == PackageManager.PERMISSION_GRANTED;
                        Log.d(TAG, "onCreate: " + has + ", " + permissionArray[i]);
                        if (!has) {
                            boolean alreadyRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionArray[i]);
                            Log.d(TAG, "onCreate: rationale = " + alreadyRationale + ", " + permissionArray[i]);
                            permissionList.add(permissionArray[i]);
                        }
                    }
                }
                Log.d(TAG, "onCreate: mPermissionList size = " + permissionList.size() + ", " + alreadyRationaleList.size());
                if (permissionList.size() > 0) {
                    permissionList.addAll(alreadyRationaleList);
                    showPermissionDialog(this, permissionList, false);
                } else if (permissionList.size() == 0 && alreadyRationaleList.size() == 0) {
                    finish();
                } else if (permissionList.size() == 0 && alreadyRationaleList.size() > 0) {
                    showPermissionDialog(this, alreadyRationaleList, true);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        // Finishes one second after leaving the foreground, whether or not the user answered.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onStop finish ");
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Drops pending finish runnables and closes the dialog so the window is not leaked after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: " + requestCode);
        final List<String> rationaleList = new ArrayList<String>();
        final List<String> alreadyRationaleList = new ArrayList<>();
        final List<Boolean> result = new ArrayList<>();
        boolean t;
        for (int i = 0; i < grantResults.length; i++) {
            t = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            result.add(t);
            if (!t) {
                // After a denial, a true rationale means the system can prompt again, and false is
                // treated as the system no longer prompting.
                boolean r = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                if (r) {
                    rationaleList.add(permissions[i]);
                } else {
                    alreadyRationaleList.add(permissions[i]);
                }
                Log.d(TAG, "onRequestPermissionsResult: result = " + r);
            }
        }

        if (!result.contains(false)) {
            Log.d(TAG, "onRequestPermissionsResult: has all Permissions");
            finish();
        }
        Log.d(TAG, "onRequestPermissionsResult: " + rationaleList.size() + ", " + alreadyRationaleList.size());
        if (rationaleList.size() > 0) {
            // For example, A (re-askable) and B (no longer prompted) become [A, B] and are
            // requested again. The re-askable permissions lead the list.
            rationaleList.addAll(alreadyRationaleList);
            showPermissionDialog(this, rationaleList, false);
        } else if (rationaleList.size() == 0 && alreadyRationaleList.size() == 0) {
            finish();
        } else if (rationaleList.size() == 0 && alreadyRationaleList.size() > 0) {
            t = false;
            Log.d(TAG, "onRequestPermissionsResult: " + alreadyRationaleList.size() + ", " + permissionList.size());
            // Settings open only when the permanently denied list matches permissionList in size
            // and contents. Otherwise a settings dialog lists just those permissions.
            if (alreadyRationaleList.size() == permissionList.size()) {
                t = true;
                for (int i = 0; i < permissionList.size(); i++) {
                    boolean contains = alreadyRationaleList.contains(permissionList.get(i));
                    t = t && contains;
                }
            }
            if (t) {
                openAppSettings(this);
                finish();
            } else {
                showPermissionDialog(this, alreadyRationaleList, true);
            }
        }
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The explicit Settings component is tried first. If that component is missing or refused,
        // the catch retries with the plain action and package URI.
        ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails");
        intent.setComponent(componentName);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            intent.setComponent(null);
            context.startActivity(intent);
        }
    }

    /**
     * Bound to the main looper, so the delayed finish calls run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public void showPermissionDialog(final Context context, final List<String> permissions, final boolean openSettings) {
        String dialogContent = getString(R.string.permission_request);
        String permissionDesc = "";
        Log.d(TAG, "showDilaogForRequestPermission: " + permissions.size());
        for (int i = 0; i < permissions.size(); i++) {
            // Each requested permission is matched against the pairs table. A permission with no
            // entry adds no line but still uses up its number.
            for (int j = 0; j < PermissionConfig.permissionPairs.length; j++) {
                String p = PermissionConfig.permissionPairs[j][0];
                String pd = PermissionConfig.permissionPairs[j][1];
                if (p.equals(permissions.get(i))) {
                    // The number comes from the position in the list, so [CAMERA, X] with X
                    // unmatched gives "\t1. label\n", ending in a newline.
                    permissionDesc += ("\t" + (i + 1) + ". " + ResUtil.getPermissionLabel(context, pd));
                    if (i < permissions.size() - 1) {
                        permissionDesc += "\n";
                    }
                }
            }
        }
        // The permission_request string takes the app name and then the numbered list.
        dialogContent = String.format(dialogContent, getString(R.string.app_name), permissionDesc);
        // Only one dialog is kept; a new one replaces any showing one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new CustomNoticeDialogUtil.NoticeDialogBuilder()
                .setContent(dialogContent)
                .setLeftAligned(true)
                .setHideLeft(true)
                .setRightText(context.getString(R.string.permission_request_OK))
                .setListener(new CustomNoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onRightClick(Dialog d) {
                        if (d != null && d.isShowing()) {
                            d.dismiss();
                        }
                        if (permissions.size() > 0) {
                            if (openSettings) {
                                openAppSettings(context);
                                finish();
                            } else {
                                // Request code 1 is not checked in onRequestPermissionsResult; all
                                // results are handled alike.
                                ActivityCompat.requestPermissions(PermissionRequestActivity.this, permissions.toArray(new String[permissions.size()]), 1);
                            }
                        }
                    }

                    @Override
                    public void onLeftClick(Dialog d) {

                    }
                }).create(context);
        Log.d(TAG, "showDilaogForRequestPermission: " + dialog);
        if (dialog != null) {
            // Non-cancelable, so the right button is the only way out of the dialog.
            dialog.setCancelable(false);
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }
}

/*
 * Sends the user on to the master package returned by getMasterPkgName. It launches that app if it
 * is installed and otherwise opens its market page, then finishes this activity about 200 ms later
 * through handler message 11. FileUtil build flags decide whether the status bar is immersive,
 * which layout type holds the title, the form of the version text, and whether the guidance dialog
 * appears. An intent carrying "needKill", at creation or as a new intent, kills every process of
 * this app, this one last.
 */
package com.galtenor.kxqp.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.galtenor.kxqp.util.CustomNoticeDialogUtil;
import com.galtenor.kxqp.util.FileUtil;
import com.galtenor.kxqp.util.MarketUtil;
import com.xyn.wskai.b32.R;

import java.util.ArrayList;
import java.util.List;

public class Launch64Activity extends AppCompatActivity {
    private static final String TAG = "Launch64Activity";

    private Dialog dialog;
    private Context activityContext;
    /**
     * Message 11 is the single finish path. removeMessages drops queued duplicates, for example
     * when a button click and the dialog's dismiss listener each schedule one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 11:
                    removeMessages(11);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        activityContext = this;
        setContentView(R.layout.activity_assistant_main);

        if (!FileUtil.isNoImmersiveBuild()) {
            applyWindowStyle();
        }
        boolean permitted = true;
        Log.d(TAG, "onCreate:permitted = " + permitted);
        // Runs before any UI work; if "needKill" is set, this process ends here.
        checkNeedKillMySelf(getIntent());

        // The guidance dialog is shown only when none of the four build flags is set.
        boolean armApk = !(FileUtil.isNoAssistantBuild() || FileUtil.isNoImmersiveBuild()
                || FileUtil.isRelativeTitleBuild() || FileUtil.isShortVersionBuild());
        if (armApk) {
            showAssistantDialog();
        }
        setupViews();
    }

    private void applyWindowStyle() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //实现沉浸式状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void setupViews() {
        TextView titleTv = findViewById(R.id.title);
        if (FileUtil.isRelativeTitleBuild()) {
            // The cast must match the title's actual parent layout in this build. Using the other
            // branch would throw ClassCastException.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleTv.getLayoutParams();
            lp.topMargin = FileUtil.getTitleTopMargin(activityContext);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleTv.getLayoutParams();
            lp.topMargin = FileUtil.getTitleTopMargin(activityContext);
        }

        TextView versionTv = findViewById(R.id.tv_version);
        PackageManager pm = activityContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(activityContext.getPackageName(), 0);
            if (info != null) {
                // For versionName "1.2" this gives "V 1.2". Immersive, non-short builds instead
                // prefix the current_version string.
                String version = "V " + info.versionName;
                if (!FileUtil.isNoImmersiveBuild() && !FileUtil.isShortVersionBuild()) {
                    version = activityContext.getString(R.string.current_version) + info.versionName;
                }
                versionTv.setText(version);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.i_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getMasterPkgName());
                if (launchIntent != null) {
                    startActivity(launchIntent);
                } else {
                    MarketUtil.openMarket(activityContext, getMasterPkgName());
                }
                // The delay lets startActivity or the market call go out before this activity
                // closes.
                handler.sendEmptyMessageDelayed(11, 200);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkNeedKillMySelf(intent);
    }

    private void checkNeedKillMySelf(Intent intent) {
        if (intent != null) {
            boolean needKill = intent.getBooleanExtra("needKill", false);
            String myPid = "" + android.os.Process.myPid();
            Log.d(TAG, "checkNeedKillMySelf: " + needKill + ", " + myPid);
            if (needKill) {
                List<Integer> pids = new ArrayList<>();
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    // The prefix match also catches sub-processes named like "pkg:remote".
                    if (info.processName.startsWith(getPackageName())) {
                        Log.d(TAG, "checkNeedKillMySelf: " + info.processName);
                        pids.add(info.pid);
                    }
                }
                // finish is requested first, but killing this process below means onDestroy may
                // never run.
                if (pids.size() > 0) finish();
                for (Integer pid : pids) {
                    Log.d(TAG, "checkNeedKillMySelf: pid = " + pid);
                    if (pid != android.os.Process.myPid()) {
                        android.os.Process.killProcess(pid);
                    }
                }
                // This process is killed last so the loop can reach every other pid.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Launches with "type" 2 close as soon as the activity leaves the foreground.
        if (getIntent() != null && getIntent().getIntExtra("type", -1) == 2) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 展示引导助手弹窗
     */
    private void showAssistantDialog() {
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getMasterPkgName());
        String say;
        String act;
        // The message and button text differ by whether the master app is installed. The same
        // check decides, on click, between launching it and opening the market.
        if (launchIntent != null) {
            say = getString(R.string.assistant_say_01);
            act = getString(R.string.assistant_action_01);
        } else {
            say = getString(R.string.assistant_say_02);
            act = getString(R.string.assistant_action_02);
        }
        // The "say" string is a format whose placeholder receives master_app_name.
        String message = String.format(say, getString(R.string.master_app_name));
        dialog = new CustomNoticeDialogUtil.NoticeDialogBuilder()
                .setContent(message)
                .setHideLeft(true)
                .setRightText(act)
                .setLeftAligned(true)
                .setListener(new CustomNoticeDialogUtil.DialogClickListener() {
                    @Override
                    public void onRightClick(Dialog d) {
                        if (d != null && d.isShowing()) {
                            // Dismissing here also fires the dismiss listener, which schedules a
                            // second message 11; the handler's removeMessages absorbs it.
                            d.dismiss();

                            if (launchIntent != null) {
                                startActivity(launchIntent);
                            } else {
                                MarketUtil.openMarket(activityContext, getMasterPkgName());
                            }
                        }
                        handler.sendEmptyMessageDelayed(11, 200);
                    }

                    @Override
                    public void onLeftClick(Dialog d) {

                    }
                }).create(activityContext);

        Log.d(TAG, "isLanuch: show = " + (dialog != null ? dialog.isShowing() : null));
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal, not only the button, closes the activity after 200 ms.
                    handler.sendEmptyMessageDelayed(11, 200);
                }
            });
            if (!dialog.isShowing()) {
                dialog.show();
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            Log.d(TAG, "onRequestPermissionsResult: permission = " + permission +
                    ", grantResult = " + grantResult + ", PERMISSION_GRANTED = " + PackageManager.PERMISSION_GRANTED);
            // Only these three permissions are required. Denying any of them shows a toast and
            // finishes without the dialog, while other denials are ignored.
            if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || TextUtils.equals(permission, Manifest.permission.READ_PHONE_STATE)
                    || TextUtils.equals(permission, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    Toast.makeText(activityContext, "Unable to run correctly without necessary permissions!", Toast.LENGTH_LONG).show();
                    handler.sendEmptyMessageDelayed(11, 200);
                    return;
                }
            }
        }
        // Reached only when none of the three required permissions was denied.
        showAssistantDialog();
    }

    @Override
    public void finish() {
        super.finish();
        Log.d(TAG, "finish: self");
    }

    /**
     * The fixed package used for the launch intent, the market lookup and the choice of dialog
     * text.
     */
    public static String getMasterPkgName() {
        return "com.xyn.wskai";
    }
}

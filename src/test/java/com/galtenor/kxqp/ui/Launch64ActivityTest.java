package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyn.wskai.b32.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launch64ActivityTest {
    private static final String MASTER = "com.xyn.wskai";

    private final ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    @Test
    public void withMasterInstalledTheGuideOpensIt() {
        ComponentName master = new ComponentName(MASTER, MASTER + ".MainActivity");
        // The master gets a MAIN/LAUNCHER activity, which the guide's right button starts.
        pm.addActivityIfNotPresent(master);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(master, launcher);

        Launch64Activity activity = Robolectric.buildActivity(Launch64Activity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.assistant_say_01, activity.getString(R.string.master_app_name)),
                message(dialog));
        // The version text is the current_version string followed directly by the version name.
        assertEquals(activity.getString(R.string.current_version) + "1.0.0",
                ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());

        dialog.findViewById(R.id.tv_right).performClick();

        assertEquals(master, shadowOf(activity).getNextStartedActivity().getComponent());
        // The activity finishes only after a delay, so the main looper is advanced 200 ms before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutMasterIGotItOpensItsMarketPage() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MASTER));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "com.example.store.Details";
        pm.addResolveInfoForIntent(market, store);

        Launch64Activity activity = Robolectric.buildActivity(Launch64Activity.class).setup().get();
        assertEquals(activity.getString(R.string.assistant_say_02, activity.getString(R.string.master_app_name)),
                message(ShadowDialog.getLatestDialog()));

        activity.findViewById(R.id.i_got_it).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(market.getData(), started.getData());
    }

    /**
     * The notice dialog's message.
     */
    static String message(Dialog dialog) {
        // Depends on the dialog layout: the message is the first child of the first child of
        // fl_content. Changing the layout breaks every test that uses this.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.fl_content)).getChildAt(0);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}

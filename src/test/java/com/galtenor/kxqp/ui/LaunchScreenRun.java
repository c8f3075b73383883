package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.widget.TextView;

import com.xyn.wskai.b32.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric creates the app from the manifest and launches the launch screen, and this
 * prints what the screen shows. Run it with `mvn -B -ntp -q test -Dtest=LaunchScreenRun`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreenRun {

    @Test
    public void run() {
        // This only prints and asserts nothing; it fails only if a view is missing or of another
        // type.
        Launch64Activity activity = Robolectric.buildActivity(Launch64Activity.class).setup().get();
        System.out.println("Title:   " + ((TextView) activity.findViewById(R.id.title)).getText());
        System.out.println("Version: " + ((TextView) activity.findViewById(R.id.tv_version)).getText());
        // The latest dialog is the guide that setup() shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Guide:   " + Launch64ActivityTest.message(dialog));
        System.out.println("Guide button: " + ((TextView) dialog.findViewById(R.id.tv_right)).getText());
    }
}

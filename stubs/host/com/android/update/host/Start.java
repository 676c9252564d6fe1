/*
 * The start (README: mvn -q test -Dtest=Start): runs the app in Robolectric, its host here, doing
 * the host's part alone. It serves the device-control stand-in and OTAUpdateService2 for their
 * bindings, opens UpdateActivity as the launcher does, runs the main looper and prints the texts
 * that the screen then shows.
 */
package com.android.update.host;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.update.newui.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Host.serve(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (TextView text : Host.shown(activity)) {
            System.out.println(text.getText());
        }
    }
}

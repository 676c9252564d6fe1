/*
 * The host's part, which the platform plays on a device, for the start and the tests under
 * Robolectric: serving the device-control stand-in and the app's OTAUpdateService2 for bindService,
 * and reading what the screen shows.
 */
package com.android.update.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.devicecontrol.services.DeviceControlService;
import com.android.update.R;
import com.android.update.services.OTAUpdateService2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    /** Serves both services for bindService; the returned controller runs what starts the app's one. */
    public static ServiceController<OTAUpdateService2> serve(Application app) {
        ShadowApplication shadow = shadowOf(app);
        ComponentName deviceControl = new ComponentName(app.getString(R.string.device_control_package),
                DeviceControlService.class.getName());
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.wbc.ACTION_OTA").setComponent(deviceControl), deviceControl,
                Robolectric.buildService(DeviceControlService.class).create().get().onBind(null));
        ServiceController<OTAUpdateService2> ota = Robolectric.buildService(OTAUpdateService2.class).create();
        ComponentName otaService = new ComponentName(app, OTAUpdateService2.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(otaService),
                otaService, ota.get().onBind(null));
        return ota;
    }

    /** The texts shown in the activity's window and its open dialogs, top to bottom. */
    public static List<TextView> shown(Activity activity) {
        List<TextView> shown = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), shown);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), shown);
            }
        }
        return shown;
    }

    private static void collect(View view, List<TextView> shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            shown.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}

/*
 * Binds to OTAUpdateService2 as a client would and turns each callback into a short string. A null
 * bundle gives "no update". A bundle gives "update true" or "update false", depending on whether
 * its JSON contains 101. An error gives "error " plus the message. A polling start with
 * maintenance on and the time-window flag off must start no activity.
 */
package com.android.update;

import android.os.Bundle;

import com.android.update.services.OTAUpdateService2;
import com.wetek.wbcotalibrary.aidl.IResponseOTAUpdateCallback;
import com.wetek.wbcotalibrary.aidl.IWBCOTAService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules by which OTAUpdateService2 takes the device control's answer as an update.
 */
public class UpdateCheckTest extends DeviceTest {

    private String result;

    private final IResponseOTAUpdateCallback callback = new IResponseOTAUpdateCallback.Stub() {
        @Override
        public void onUpdateResult(Bundle bundle) {
            result = bundle == null ? "no update" : "update " + bundle.getString("JSON_RESPONSE").contains("101");
        }

        @Override
        public void onProgress(int value) {
        }

        @Override
        public void onError(String msg, int code) {
            result = "error " + msg;
        }
    };

    private String check(int status, String path, String buildNumber) throws Exception {
        rom(status, path, buildNumber, false);
        // Cleared so that a check with no callback returns null rather than the previous answer.
        result = null;
        // onBind(null) gives the service's binder, which is wrapped as the AIDL interface. idle
        // runs the main looper before result is read.
        IWBCOTAService.Stub.asInterface(ota.get().onBind(null)).checkOTAUpdate(callback);
        idle();
        return result;
    }

    @Test
    public void onlyAValidatedZipOfAnotherBuildIsAnUpdate() throws Exception {
        String zip = "http://localhost/ota.zip";
        // Status 0 is no update even with a valid zip. The bad paths cover an empty one, one
        // without a URL scheme, and a non-zip extension.
        assertEquals("no update", check(0, zip, "ota-build-101"));
        String badPath = "error Package path is empty, has an invalid url and/or invalid extension (must be a zip file)";
        assertEquals(badPath, check(1, "", "ota-build-101"));
        assertEquals(badPath, check(1, "ota.zip", "ota-build-101"));
        assertEquals(badPath, check(1, "http://localhost/ota.img", "ota-build-101"));
        // The test expects ota-build-100 to equal the running build, which is refused as the same
        // build.
        assertEquals("error Current build and update are the same.", check(1, zip, "ota-build-100"));
        assertEquals("update true", check(1, zip, "ota-build-101"));
    }

    @Test
    public void pollingOutsideTheMaintenanceWindowStops() throws Exception {
        rom(1, "http://localhost/ota.zip", "ota-build-101", false);
        ota.withIntent(OTAUpdateService2.newIntent(app, OTAUpdateService2.COMMAND_CHECK_FOR_UPDATES_FROM_POLLING_SVC,
                true, false, false)).startCommand(0, 1);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

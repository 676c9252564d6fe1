/*
 * Tests UpdateActivity's screens and dialogs through the text they show. It covers the check
 * screen and its Local update button, moving a local zip into /cache, and the failure dialogs with
 * their Try again. It also closes the screen at three moments while service work is pending. Each
 * test starts from DeviceTest's defaults and changes the settings or rom file just before the step
 * that reads them.
 */
package com.android.update;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.android.update.host.Host;
import com.android.update.newui.UpdateActivity;
import com.android.update.services.OTAUpdateService2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateActivityTest extends DeviceTest {

    private static final String FOUND = "New update: ota-build-101";

    @Test
    public void checkScreenChecksAgainAndShowsTheUpdateFound() throws Exception {
        // Local updates are off, so only Check for updates shows.
        settings(true, 6, false);
        UpdateActivity activity = open();
        assertTrue(texts(activity).contains("Check for updates"));
        assertFalse(texts(activity).contains("Local update"));

        // Written only now, so the build shown after the click comes from the check that the
        // button ran.
        rom(1, "http://localhost/ota-6.zip", "ota-build-101", false);
        click(activity, "Check for updates");
        assertTrue(texts(activity).contains(FOUND));
    }

    @Test
    public void localUpdateMovesTheZipFromExternalStorageAndReboots() throws Exception {
        File zip = new File(Environment.getExternalStorageDirectory(), "ota-9.zip");
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), new byte[] {1, 2, 3});
        File earlier = new File("/cache/ota-9.zip");
        // An ota-9.zip already in /cache, which the test expects to block the move and bring up
        // the check-failed dialog.
        earlier.createNewFile();
        UpdateActivity activity = open();
        click(activity, "Local update");
        click(activity, "Install");
        assertTrue("a zip left from before stops the move", texts(activity).contains("Checking for updates failed."));
        assertTrue(zip.exists());
        assertTrue(rebootReasons().isEmpty());

        earlier.delete();
        // Cancel closes the failure dialog before Local update is tried again.
        click(activity, "Cancel");
        click(activity, "Local update");
        assertTrue(texts(activity).contains("Install " + zip.getAbsolutePath() + "?"));

        click(activity, "Install");
        // Moved rather than copied: the external zip is gone and the /cache one exists.
        assertFalse(zip.exists());
        assertTrue(new File("/cache/ota-9.zip").exists());
        assertTrue(new String(Files.readAllBytes(new File("/cache/recovery/command").toPath()))
                .startsWith("--update_package=/cache/ota-9.zip\n"));
        assertEquals("recovery", rebootReasons().get(0));
    }

    @Test
    public void localUpdateWithNoZipSaysSo() {
        UpdateActivity activity = open();
        click(activity, "Local update");
        assertTrue(texts(activity).contains("No local update found"));
        assertFalse(texts(activity).contains("Install"));
    }

    /** Closes the screen and checks that it unbound only what it had bound, as a device requires. */
    private void close(ActivityController<UpdateActivity> screen) {
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        List<ServiceConnection> unbound = new ArrayList<>(shadowOf(app).getUnboundServiceConnections());
        screen.pause().stop().destroy();
        List<ServiceConnection> unboundNow = new ArrayList<>(shadowOf(app).getUnboundServiceConnections());
        // Keeps only the connections unbound during this close; each of them must be one that was
        // bound.
        unboundNow.removeAll(unbound);
        assertTrue(bound.containsAll(unboundNow));
    }

    @Test
    public void closingTheScreenUnbindsWhatItBoundAndDropsLateErrors() throws Exception {
        // The served name is swapped for missing, so the URL points at a path the server has no
        // context for and the download fails.
        rom(1, serve("ota-12.zip", new byte[0], false).replace("ota-12", "missing"), "ota-build-101", false);
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class).setup();
        idle();
        // Closed right after Update is pressed, so the download's error comes once the screen is gone.
        Host.shown(screen.get()).stream().filter(view -> view.getText().toString().equals("Update"))
                .findFirst().get().performClick();
        close(screen);
        // The error still reaches the log after the screen is gone; the test waits for it before
        // going on.
        idleUntil(() -> ShadowLog.getLogsForTag("UpdateActivity").stream().anyMatch(log -> log.msg.startsWith("Error:")));

        Bundle validated = new Bundle();
        // The rom file's JSON under JSON_RESPONSE, the same key that UpdateCheckTest reads from
        // the service's result.
        validated.putString("JSON_RESPONSE", new String(Files.readAllBytes(romFile.toPath())));
        ActivityController<UpdateActivity> replaying = Robolectric.buildActivity(UpdateActivity.class,
                new Intent(app, UpdateActivity.class).putExtra("EXTRA_VALIDATED_ROM", validated)
                        .putExtra(OTAUpdateService2.EXTRA_COMMAND, 0)).create().start().resume();
        // The OTA service connects and the rom is handed back, but not shown before the screen closes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        close(replaying);
        idle();

        // Closed before the configurations have come to bind the OTA service.
        close(Robolectric.buildActivity(UpdateActivity.class).create().start().resume());
    }

    @Test
    public void checkErrorShowsTheFailureDialogWhoseButtonChecksAgain() throws Exception {
        // A directory in place of rom.json makes reading the rom fail, so opening the screen shows
        // the check-failed dialog.
        romFile.mkdir();
        UpdateActivity activity = open();
        assertTrue(texts(activity).contains("Checking for updates failed."));

        romFile.delete();
        rom(1, "http://localhost/ota-10.zip", "ota-build-101", false);
        // Try again must check anew and find the rom that is now readable.
        click(activity, "Try again");
        assertTrue(texts(activity).contains(FOUND));
    }

    @Test
    public void downloadErrorShowsTheFailureDialogButCode1008OnlyAToast() throws Exception {
        rom(1, serve("ota-10.zip", new byte[0], false).replace("ota-10", "missing"), "ota-build-101", false);
        UpdateActivity activity = open();
        click(activity, "Update");
        idleUntil(() -> texts(activity).contains("Downloading the update failed."));

        int closedPort;
        // Binding port 0 and closing the socket gives a port with nothing listening, so the next
        // download is refused on connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        rom(1, "http://127.0.0.1:" + closedPort + "/ota-10.zip", "ota-build-101", false);
        click(activity, "Try again");
        click(activity, "Update");
        // The test ties this refused connection to code 1008, which must show a toast and no
        // failure dialog.
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(texts(activity).contains("Downloading the update failed."));
    }
}

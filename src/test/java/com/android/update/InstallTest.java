/*
 * Tests the install path end to end. It covers downloading a served zip into /cache, writing the
 * recovery command and rebooting into recovery, and cancelling the download when the screen is
 * destroyed. It also covers a forced update started by the socket command, which downloads without
 * any click.
 */
package com.android.update;

import android.content.Intent;

import com.android.update.newui.UpdateActivity;
import com.android.update.services.OTAUpdateService2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstallTest extends DeviceTest {

    /**
     * 100000 zero bytes. A stalled serve stops at 50000 of them, which is where the 50% text comes
     * from.
     */
    private final byte[] zip = new byte[100000];

    @Test
    public void updateButtonDownloadsTheZipWritesTheCommandAndReboots() throws Exception {
        String url = serve("ota-7.zip", zip, false);
        rom(1, url, "ota-build-101", false);
        UpdateActivity activity = open();
        click(activity, "Update");
        idleUntil(() -> !rebootReasons().isEmpty());

        assertEquals("recovery", rebootReasons().get(0));
        assertTrue(texts(activity).contains("100%"));
        assertArrayEquals(zip, Files.readAllBytes(new File("/cache/ota-7.zip").toPath()));
        // The package lies in /cache, so --wipe_cache follows it; --wipe_data is absent because
        // the rom has wipeData false.
        assertEquals("--update_package=/cache/ota-7.zip\n--wipe_cache\n--locale=" + Locale.getDefault() + "\n",
                new String(Files.readAllBytes(new File("/cache/recovery/command").toPath())));
        assertTrue(deviceControlGot("registerRom ota-build-101 " + url));
    }

    @Test
    public void leavingTheScreenWhileDownloadingCancelsTheDownload() throws Exception {
        rom(1, serve("ota-8.zip", zip, true), "ota-build-101", false);
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        idle();
        click(controller.get(), "Update");
        idleUntil(() -> texts(controller.get()).contains("50%"));
        File leftover = new File("/cache/DB-J-test");
        // A DB-J- file in /cache, which the test expects to be deleted when the screen is
        // destroyed during the download.
        leftover.createNewFile();

        controller.pause().stop().destroy();
        assertFalse(leftover.exists());
        // Only after release can the server finish. The partial ota-8.zip must then disappear, and
        // no reboot may follow.
        releaseStalled();
        idleUntil(() -> !new File("/cache/ota-8.zip").exists());
        assertTrue(rebootReasons().isEmpty());
    }

    @Test
    public void forcedUpdateFromDeviceControlDownloadsWithNoClick() throws Exception {
        rom(1, serve("ota-11.zip", zip, false), "ota-build-101", true);
        ota.withIntent(OTAUpdateService2.newIntent(app, OTAUpdateService2.COMMAND_CHECK_FOR_UPDATES_FROM_SOCKET, false))
                .startCommand(0, 1);
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The service opens UpdateActivity itself with command 2 in the extras, and that activity
        // then downloads and reboots with no click.
        assertEquals(2, started.getIntExtra(OTAUpdateService2.EXTRA_COMMAND, -1));

        Robolectric.buildActivity(UpdateActivity.class, started).setup();
        idleUntil(() -> !rebootReasons().isEmpty());
        assertTrue(new File("/cache/ota-11.zip").exists());
    }
}

package com.android.update;

import android.os.Environment;

import com.android.update.newui.UpdateActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpdateActivityTest extends DeviceTest {

    private static final String FOUND = "New update: ota-build-101";

    @Test
    public void checkScreenChecksAgainAndShowsTheUpdateFound() throws Exception {
        settings(true, 6, false);
        UpdateActivity activity = open();
        assertTrue(texts(activity).contains("Check for updates"));
        assertFalse(texts(activity).contains("Local update"));

        rom(1, "http://localhost/ota-6.zip", "ota-build-101", false);
        click(activity, "Check for updates");
        assertTrue(texts(activity).contains(FOUND));
    }

    @Test
    public void localUpdateMovesTheZipFromExternalStorageAndReboots() throws Exception {
        File zip = new File(Environment.getExternalStorageDirectory(), "ota-9.zip");
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), new byte[] {1, 2, 3});
        UpdateActivity activity = open();
        click(activity, "Local update");
        assertTrue(texts(activity).contains("Install " + zip.getAbsolutePath() + "?"));

        click(activity, "Install");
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

    @Test
    public void checkErrorShowsTheFailureDialogWhoseButtonChecksAgain() throws Exception {
        romFile.mkdir();
        UpdateActivity activity = open();
        assertTrue(texts(activity).contains("Checking for updates failed."));

        romFile.delete();
        rom(1, "http://localhost/ota-10.zip", "ota-build-101", false);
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
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        rom(1, "http://127.0.0.1:" + closedPort + "/ota-10.zip", "ota-build-101", false);
        click(activity, "Try again");
        click(activity, "Update");
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(texts(activity).contains("Downloading the update failed."));
    }
}

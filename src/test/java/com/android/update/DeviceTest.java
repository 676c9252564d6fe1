/*
 * Base for the Robolectric tests that drive the update app as it would run on a device. Before
 * each test it writes a settings file, puts its path in the devicecontrol.settings system
 * property, and has Host serve the services. Subclasses then write the rom answer with rom, serve
 * zips with serve, open UpdateActivity, and move the main looper with idle or idleUntil. After
 * each test it releases stalled zips, stops the server, clears the property and deletes ota- files
 * under /cache, so no state reaches the next test.
 */
package com.android.update;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.android.update.host.Host;
import com.android.update.newui.UpdateActivity;
import com.android.update.services.OTAUpdateService2;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device as the host gives it: the device-control stand-in answering from settings and a rom
 * file of this test's own, both services served for binding, and zips served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    /**
     * The OTA service controller from Host.serve, which tests start with intents or bind to
     * directly.
     */
    protected ServiceController<OTAUpdateService2> ota;
    protected File romFile;
    /** Lets a stalled zip send its second half; counted down when the test ends at the latest. */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUpDevice() throws IOException {
        app = RuntimeEnvironment.getApplication();
        romFile = new File(folder.getRoot(), "rom.json");
        // Defaults are verification on, a 6-hour interval and local updates allowed; tests call
        // settings again to change them.
        settings(true, 6, true);
        ota = Host.serve(app);
    }

    @After
    public void tearDownDevice() {
        // Released first, so a server thread blocked in a stalled response can finish before the
        // server stops.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("devicecontrol.settings");
        // Zips that tests download or move land in /cache with an ota- prefix; deleting them stops
        // one test's file from getting in a later test's way.
        for (File file : new File("/cache").listFiles((dir, name) -> name.startsWith("ota-"))) {
            file.delete();
        }
    }

    protected void settings(boolean verification, int interval, boolean localUpdate) throws IOException {
        File settings = new File(folder.getRoot(), "devicecontrol.properties");
        // One key=value line per setting; rom=rom.json names the rom file kept in the same folder.
        Files.write(settings.toPath(), ("verification=" + verification + "\ninterval=" + interval
                + "\nbackground_install=true\nlocal_update=" + localUpdate + "\nrom=rom.json\n")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("devicecontrol.settings", settings.getPath());
    }

    protected void rom(int status, String path, String buildNumber, boolean forceUpdate) throws IOException {
        // For example, rom(1, url, "ota-build-101", false) writes
        // {"status":1,"path":"<url>","buildNumber":"ota-build-101","forceUpdate":false,"wipeData":false}.
        // path is inserted unescaped, so it must contain no quotes or backslashes.
        Files.write(romFile.toPath(), String.format("{\"status\":%d,\"path\":\"%s\",\"buildNumber\":\"%s\","
                + "\"forceUpdate\":%b,\"wipeData\":false}", status, path, buildNumber, forceUpdate)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Serves body under name on 127.0.0.1 and returns its URL; with stall, only the first half comes. */
    protected String serve(String name, byte[] body, boolean stall) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext("/" + name, exchange -> {
            // The full length is announced even when stalling, so the client sees the body as half
            // done rather than finished. For example, 100000 bytes send 50000 and then wait on
            // release before sending the other 50000.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, stall ? body.length / 2 : body.length);
                out.flush();
                if (stall) {
                    release.await();
                    out.write(body, body.length / 2, body.length - body.length / 2);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the server thread.
                Thread.currentThread().interrupt();
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    protected void releaseStalled() {
        release.countDown();
    }

    protected UpdateActivity open() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done, for 40 s at most, while downloads and works go on. */
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        // 2000 tries with 20 ms sleeps give the 40 s bound; the sleep lets other threads make
        // progress between looper runs.
        for (int tries = 0; tries < 2000; tries++, Thread.sleep(20)) {
            idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    protected static List<String> texts(Activity activity) {
        return Host.shown(activity).stream().map(text -> text.getText().toString())
                .collect(Collectors.toList());
    }

    protected static void click(Activity activity, String text) {
        // Only the first shown view whose text matches exactly is clicked. The looper then runs,
        // so the click's effects are visible.
        for (TextView view : Host.shown(activity)) {
            if (view.getText().toString().equals(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        fail(text + " is not shown in " + texts(activity));
    }

    /** Whether the device-control stand-in logged this call. */
    protected static boolean deviceControlGot(String call) {
        // Matches the whole log message, for example "registerRom ota-build-101 <url>", so the
        // same call with other arguments does not count.
        return ShadowLog.getLogsForTag("DeviceControlService").stream().anyMatch(log -> log.msg.equals(call));
    }

    protected List<String> rebootReasons() {
        // The shadow PowerManager records each reboot, so an empty list means no reboot happened.
        return shadowOf(app.getSystemService(PowerManager.class)).getRebootReasons();
    }
}

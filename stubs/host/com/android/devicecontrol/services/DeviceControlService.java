/*
 * Stand-in for the device-control app's service (another app on the device, not served by any
 * registry), built for the start and the tests only. It answers from a settings file, named by the
 * system property devicecontrol.settings, stubs/device/devicecontrol.properties by default.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.wetek.wbcotalibrary.aidl.IBundleCallbackTest;
import com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.wetek.wbcotalibrary.aidl.IWBCOTABundleService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class DeviceControlService extends Service {

    private static final String TAG = "DeviceControlService";

    private final IWBCOTABundleService.Stub binder = new IWBCOTABundleService.Stub() {
        @Override
        public void getConfigurations(IResponseConfigsCallback callback) throws RemoteException {
            Properties settings = settings();
            callback.onConfigsResultSchedule(Boolean.parseBoolean(settings.getProperty("verification")),
                    Integer.parseInt(settings.getProperty("interval", "0")),
                    Boolean.parseBoolean(settings.getProperty("background_install")),
                    Boolean.parseBoolean(settings.getProperty("local_update")));
        }

        /** Hands on the rom JSON that the settings name, as the update server would answer. */
        @Override
        public void checkOTAUpdate(IBundleCallbackTest callback) throws RemoteException {
            Path rom = settingsFile().resolveSibling(settings().getProperty("rom", ""));
            if (!Files.exists(rom)) {
                callback.onOTAResult(null);
                return;
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putString("JSON_RESPONSE", new String(Files.readAllBytes(rom), StandardCharsets.UTF_8));
                callback.onOTAResult(bundle);
            } catch (IOException e) {
                callback.onOTAError("Cannot read " + rom + ": " + e, 0);
            }
        }

        @Override
        public void submitErrorinfo(int type, String message) {
            Log.i(TAG, "submitErrorinfo " + type + " " + message);
        }

        @Override
        public void registerRom(String buildNumber, String path) {
            Log.i(TAG, "registerRom " + buildNumber + " " + path);
        }

        @Override
        public void checkReboot() {
            Log.i(TAG, "checkReboot");
        }
    };

    private static Path settingsFile() {
        return Paths.get(System.getProperty("devicecontrol.settings", "stubs/device/devicecontrol.properties"));
    }

    private static Properties settings() {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(settingsFile())) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

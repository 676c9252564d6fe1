package com.android.update.utils;

import android.preference.PreferenceManager;
import android.util.Log;

import com.android.update.Update;
import com.wetek.services.newapiretrofit.models.Rom;
import com.wetek.services.volley.GsonInstance;

import java.io.File;
import java.io.IOException;

/**
 * The update state kept in the app's default shared preferences.
 */
public class SharedPreferences {
    private static final String TAG = "OtaSharedPreferences";
    private static final String PREF_ROM = "PREF_ROM";
    private static final String PREF_LAST_OTA_ZIP_PATH = "PREF_LAST_OTA_ZIP_PATH";
    private static final String PREF_REBOOT_REASON_UPDATE = "PREF_REBOOT_REASON_UPDATE";
    private static final String PREF_VERSION_BEFORE_REBOOT = "PREF_VERSION_BEFORE_REBOOT";

    private static android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Update.getInstance());
    }

    public static void setRom(Rom rom) {
        preferences().edit().putString(PREF_ROM, GsonInstance.getInstance().getGson().toJson(rom))
                .apply();
    }

    /**
     * An empty Rom where none was stored, as when a local update comes before any online check.
     */
    public static Rom getRom() {
        String json = preferences().getString(PREF_ROM, null);
        return json == null ? new Rom() : GsonInstance.getInstance().getGson().fromJson(json, Rom.class);
    }

    public static void setLastOtaZipPath(File zip) {
        preferences().edit().putString(PREF_LAST_OTA_ZIP_PATH, zip.getAbsolutePath()).apply();
    }

    /**
     * Written at once with commit, since the reboot that follows ends the process.
     */
    public static void setRebootReasonUpdate() {
        preferences().edit().putBoolean(PREF_REBOOT_REASON_UPDATE, true).commit();
    }

    public static void clearRebootReasonUpdate() {
        preferences().edit().remove(PREF_REBOOT_REASON_UPDATE).apply();
    }

    /**
     * Stores the running build, written at once with commit like setRebootReasonUpdate.
     */
    public static void setVersionBeforeReboot() {
        try {
            preferences().edit().putString(PREF_VERSION_BEFORE_REBOOT,
                    Utils.getSystemProp(Utils.SYSTEM_BUILD)).commit();
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the running build", e);
        }
    }
}

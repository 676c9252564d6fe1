package com.android.update.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.core.text.TextUtilsCompat;

import com.android.update.R;
import com.android.update.Update;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Static helpers for network state, recovery command files, reboot, theme colors, checksums,
 * system properties and boolean preferences.
 */
public class Utils {
    private static final String TAG = "OtaUpdateUtils";
    private static final String SYSTEM_PROPERTIES = "/system/bin/getprop";
    public static final String SYSTEM_BUILD= "ro.build.display.id";
    public static final String PREF_ALLOW_LOCAL = "PREF_ALLOW_LOCAL";
    public static final String PREF_CHECK_CONFIGS_PERIODICALLY = "PREF_CHECK_CONFIGS_PERIODICALLY";
    /**
     * True only when there is an active network and it reports itself connected.
     */
    public static boolean isNetworkAvailableAndConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isNetworkAvailable = connectivityManager
                .getActiveNetworkInfo() != null;
        boolean isNetworkConnected = false;
        if (isNetworkAvailable) {
            isNetworkConnected = connectivityManager
                    .getActiveNetworkInfo().isConnected();
        }
        return isNetworkAvailable && isNetworkConnected;
    }

    public static void createUpdateCommand(String updatePackagePath, boolean shouldWipeData) throws IOException {
        createUpdateCommand(updatePackagePath, Update.getInstance().getString(R.string.recovery_path), shouldWipeData,
                updatePackagePath.startsWith("/cache"));
    }

    /**
     * Cache wipe is requested whenever the package path starts with "/cache", e.g.
     * "/cache/update.zip" gives wipeCache true.
     */
    public static void createUpdateCommand(String updatePackagePath, String recoveryDir, boolean shouldWipeData) throws IOException {
        createUpdateCommand(updatePackagePath, recoveryDir, shouldWipeData,
                updatePackagePath.startsWith("/cache"));
    }

    /**
     * Create recovery update command and write it to the given file
     * @param updatePackagePath path of the update package
     * @param recoveryDir path of the file the command is written to
     * @param wipeData boolean to wipe data
     * @param wipeCache boolean to wipe cache
     * @throws IOException error that occurred
     */
    public static void createUpdateCommand(String updatePackagePath, String recoveryDir, boolean wipeData, boolean wipeCache) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("--update_package=").append(updatePackagePath).append("\n");
        // Wiping data also adds --wipe_cache, so wipeCache has no effect then and the flag is
        // never written twice.
        if (wipeData){
            sb.append("--wipe_data").append("\n");
            sb.append("--wipe_cache").append("\n");
        } else if (wipeCache) {
            sb.append("--wipe_cache").append("\n");
        }
        // The current default locale, such as "en_US", is passed as --locale.
        sb.append("--locale=").append(Locale.getDefault().toString()).append("\n");
        // recoveryDir is the full path of the command file itself, not a directory.
        File command = new File(recoveryDir);
        Log.i(TAG, "Command: " + sb.toString());
        // Append is false, so any existing command file is replaced, not extended.
        FileUtils.writeStringToFile(command, sb.toString(), "UTF-8", false);
        Log.i(TAG, "Wrote " + sb.toString().replace("\n", " " ) + " to " + recoveryDir);
    }
    /**
     * Create recovery update command in the external cache directory
     *
     * @param context      context to get the external cache directory from
     * @param updateFileName zip file with update
     * @param shouldWipeData boolean value if we should wipe data before installing update
     * @return true if the command file was written
     */
    public static boolean createUpdateCommand(Context context, String updateFileName, boolean shouldWipeData) {
        // Unlike the other overloads, this one has no cache-only wipe option.
        StringBuilder sb = new StringBuilder();
        sb.append("--update_package=").append(updateFileName).append("\n");
        if (shouldWipeData){
            sb.append("--wipe_data").append("\n");
            sb.append("--wipe_cache").append("\n");
        }
        sb.append("--locale=").append(Locale.getDefault().toString()).append("\n");
        // The command goes to recovery/command under the external cache directory, and any earlier
        // file there is overwritten.
        String updateDirPath = context.getExternalCacheDir().getAbsolutePath() + "/recovery/command";
        File command = new File(updateDirPath);
        try {
            FileUtils.writeStringToFile(command, sb.toString(), "UTF-8", false);
        } catch (IOException e) {
            Log.e(TAG, "Cannot create " + command.getAbsolutePath(), e);
            return false;
        }
        return true;
    }

    /**
     * Both preferences are stored before the reboot call, since rebooting into recovery ends this
     * process.
     */
    public static void reboot(){
        SharedPreferences.setRebootReasonUpdate();
        SharedPreferences.setVersionBeforeReboot();
        PowerManager pm = (PowerManager) Update.getInstance().getSystemService(Context.POWER_SERVICE);
        pm.reboot("recovery");
    }

    /**
     * Fade transition lasting 750 ms
     * @return fade transition
     */
    public static Transition getTransition(){
        Fade fade = new Fade();
        fade.setDuration(750);
        return fade;
    }

    /**
     * Returns current color scheme accent color
     * @param context context to get resources from
     * @return color int
     */
    public static int getAccentColor(Context context){
        TypedValue typedValue = new TypedValue();
        // A new TypedValue has data 0, so no extra style is applied and colorAccent comes from the
        // context's theme; 0 is returned when it is unset.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);
        // The array must be recycled after reading and not used afterwards.
        a.recycle();
        return color;
    }

    public static int getTextColorPrimary(Context context){
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Show toast
     * @param context context of activity
     * @param message int resource of string to show
     */
    public static void showToast(Context context, int message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Calculate md5sum for file
     * @param file file to check
     * @return String md5
     */
    public static String calculateMd5sum(File file){
        // try-with-resources closes the stream. The result is 32 lowercase hex characters, or null
        // if the file cannot be read.
        try (InputStream fis = new FileInputStream(file)){
            return new String(Hex.encodeHex(DigestUtils.md5(fis)));
        } catch (IOException e) {
            Log.e(TAG, "Cannot calculate md5sum for " + file.getAbsolutePath(), e);
        }
        return null;
    }

    /**
     * Check if current layout is right to left
     * @return true if the default locale is read right to left
     */
    public static boolean isRtl(){
        return (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Get system property using getProp
     * @param name property name
     * @return property value
     * @throws IOException if error occurred
     */
    public static String getSystemProp(String name) throws IOException{
        // Runs getprop as a child process and returns only the first line of its output, or null
        // if it prints nothing.
        Process process = Runtime.getRuntime().exec(new String[] { SYSTEM_PROPERTIES, name});
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            return reader.readLine();
        } finally {
            process.destroy();
        }
    }

    public static boolean isEqual(String display) throws IOException {
        // display must not be null; the result is false when the property read returns null.
        return display.equals(getSystemProp(SYSTEM_BUILD));
    }

    public static boolean getBooleanPreference(Context context, String pref, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pref, defaultValue);
    }

    public static void saveBooleanPreference(Context context, String pref, boolean value) {
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(pref, value)
                .apply();
    }
}

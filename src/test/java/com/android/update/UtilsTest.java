/*
 * Tests three helpers of Utils: the recovery command file, a file's MD5 sum and the theme's accent
 * colour. Each command call overwrites the same file, so each assert checks only the latest call.
 */
package com.android.update;

import android.view.ContextThemeWrapper;

import com.android.update.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String command(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void recoveryCommandWipesAsAskedAndReplacesTheFile() throws Exception {
        File file = new File(folder.getRoot(), "recovery/command");
        // Every command ends with the default locale line.
        String locale = "--locale=" + Locale.getDefault() + "\n";

        Utils.createUpdateCommand("/data/update.zip", file.getPath(), false);
        assertEquals("--update_package=/data/update.zip\n" + locale, command(file));

        Utils.createUpdateCommand("/cache/update.zip", file.getPath(), false);
        // A package under /cache adds --wipe_cache, unlike the /data one above.
        assertEquals("--update_package=/cache/update.zip\n--wipe_cache\n" + locale, command(file));

        // With the two trailing true arguments, the command gains --wipe_data and then
        // --wipe_cache, even for a /data package.
        Utils.createUpdateCommand("/data/update.zip", file.getPath(), true, true);
        assertEquals("--update_package=/data/update.zip\n--wipe_data\n--wipe_cache\n" + locale, command(file));

        // The form without a file path writes /cache/recovery/command.
        Utils.createUpdateCommand("/data/update.zip", false);
        assertEquals("--update_package=/data/update.zip\n" + locale, command(new File("/cache/recovery/command")));
    }

    @Test
    public void md5SumOfAFileIsLowercaseHexOrNullWhenUnreadable() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        // The MD5 of the three bytes "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.calculateMd5sum(file));
        // A missing file gives null rather than an exception.
        assertEquals(null, Utils.calculateMd5sum(new File(folder.getRoot(), "missing")));
    }

    @Test
    public void accentColourComesFromTheAppTheme() {
        // ARGB with full alpha, taken from AppTheme's accent.
        assertEquals(0xFF00796B, Utils.getAccentColor(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)));
    }
}

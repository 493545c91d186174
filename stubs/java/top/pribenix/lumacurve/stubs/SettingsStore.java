/*
 * Stand-in for the system Settings provider's Global table, shared by every stand-in process: one
 * folder (named by LUMACURVE_SETTINGS, else target/settings) with one file per key. Installed as a
 * Robolectric shadow of Settings.Global by Sandbox; the stand-in `settings` and `cmd` scripts
 * read and write the same folder.
 */
package top.pribenix.lumacurve.stubs;

import android.content.ContentResolver;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Settings.Global.class)
public class SettingsStore {
    static File file(String name) {
        String folder = System.getenv("LUMACURVE_SETTINGS");
        if (name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            throw new IllegalArgumentException("bad setting name: " + name);
        }
        return new File(folder == null ? "target/settings" : folder, name);
    }

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return getStringForUser(resolver, name, 0);
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int user) {
        try {
            return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException absent) {
            return null;
        }
    }

    @Implementation
    protected static boolean putString(ContentResolver resolver, String name, String value) {
        return putStringForUser(resolver, name, value, 0);
    }

    @Implementation
    protected static boolean putStringForUser(ContentResolver resolver, String name, String value, int user) {
        File target = file(name);
        try {
            if (value == null) {
                Files.deleteIfExists(target.toPath());
                return true;
            }
            target.getParentFile().mkdirs();
            // Written aside and renamed, so another process reads the old or the new value whole.
            File temporary = File.createTempFile(".put-", ".tmp", target.getParentFile());
            Files.write(temporary.toPath(), value.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException error) {
            return false;
        }
    }
}

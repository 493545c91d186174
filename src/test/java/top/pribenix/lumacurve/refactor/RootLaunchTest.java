/*
 * Checks how RootLaunch.open picks a su binary and builds its shell line, with the launcher given
 * as a lambda so no process starts. A "No such file" (error=2) failure moves on through su,
 * /system/bin/su and /system/xbin/su. Any other failure ends after one try. Relative paths and
 * paths holding a newline are refused with an IOException.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RootLaunchTest {
    @Test
    public void missingSuMovesOnAndTheLineQuotesThePackagePath() throws Exception {
        List<String> tried = new ArrayList<>();
        // A one-slot array lets the lambda hand the accepted command back out.
        String[][] launched = new String[1][];
        RootLaunch.open("/data/app/a'b/base.apk", command -> {
            tried.add(command[0]);
            // The first two candidates fail as not found, so the third, /system/xbin/su, is
            // launched.
            if (tried.size() < 3) throw new IOException("Cannot run program: error=2, No such file");
            launched[0] = command;
            return null;
        });
        assertEquals(List.of("su", "/system/bin/su", "/system/xbin/su"), tried);
        // The quote in a'b is closed, escaped and reopened as '\'' so the shell still reads the
        // path as one word.
        assertArrayEquals(new String[]{"/system/xbin/su", "-c", "umask 077; CLASSPATH='/data/app/a'\\''b/base.apk'"
                + " exec /system/bin/app_process /system/bin top.pribenix.lumacurve.refactor.RootControl serve"},
                launched[0]);
    }

    @Test
    public void otherFailuresAndBadPathsStopAtOnce() {
        List<String> tried = new ArrayList<>();
        assertThrows(IOException.class, () -> RootLaunch.open("/data/app/base.apk", command -> {
            tried.add(command[0]);
            throw new IOException("error=13, Permission denied");
        }));
        // A permission failure (error=13) stops at the first candidate instead of trying the rest.
        assertEquals(1, tried.size());
        assertThrows(IOException.class, () -> RootLaunch.open("relative.apk", command -> null));
        assertThrows(IOException.class, () -> RootLaunch.open("/a\nb", command -> null));
    }
}

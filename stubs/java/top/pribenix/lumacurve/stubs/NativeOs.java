/*
 * Stand-in for the bionic calls behind android.system.Os that Robolectric leaves empty or fakes and
 * the root and system jobs need (chmod, rename, kill, lstat with the real mode and owner), done for
 * real on this machine; the rest of Robolectric's ShadowLinux (mkdir, open) stays.
 */
package top.pribenix.lumacurve.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class NativeOs extends ShadowLinux {
    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] bits = PosixFilePermission.values();
        // values() runs from OWNER_READ (0400) down to OTHERS_EXECUTE (0001).
        for (int i = 0; i < bits.length; i++) if ((mode & (0400 >> i)) != 0) permissions.add(bits[i]);
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException error) {
            throw failure("chmod", error);
        }
    }

    @Implementation
    protected void rename(String from, String to) throws ErrnoException {
        try {
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw failure("rename", error);
        }
    }

    @Implementation
    protected void kill(int pid, int signal) throws ErrnoException {
        try {
            Process kill = new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).start();
            if (kill.waitFor() != 0) throw new ErrnoException("kill", OsConstants.ESRCH);
        } catch (IOException | InterruptedException error) {
            throw new ErrnoException("kill", OsConstants.EIO, error);
        }
    }

    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        try {
            Map<String, Object> a = Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS);
            return new StructStat((long) a.get("dev"), (long) a.get("ino"), (int) a.get("mode"),
                    (int) a.get("nlink"), (int) a.get("uid"), (int) a.get("gid"), (long) a.get("rdev"),
                    (long) a.get("size"), 0, 0, 0, 4096, 0);
        } catch (IOException error) {
            throw failure("lstat", error);
        }
    }

    static ErrnoException failure(String call, IOException error) {
        return new ErrnoException(call, error instanceof NoSuchFileException ? OsConstants.ENOENT
                : OsConstants.EACCES, error);
    }
}

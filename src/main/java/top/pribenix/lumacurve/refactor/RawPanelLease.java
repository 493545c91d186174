package top.pribenix.lumacurve.refactor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import android.os.SystemClock;

/**
 * The raw panel session between the brightness engine and the native panel writer. The engine
 * keeps LEASE as "v1 <engine pid> <session> <expiry uptime ms> <target> <active 0|1>"; while it
 * holds, the writer writes the target to the panel node and records "v1 <writer pid> <session>
 * <target> <uptime ms>" in HEALTH.
 */
final class RawPanelLease {
    static final String LEASE = "/data/system/lumacurve-raw-panel-lease";
    static final String HEALTH = "/data/system/lumacurve-raw-panel-health";

    /** True when a live writer has written this session within the last 1.5 s. */
    static boolean healthy(String session) throws Exception {
        String[] health = new String(Files.readAllBytes(Paths.get(HEALTH)), StandardCharsets.US_ASCII).trim().split(" ");
        return health.length == 5 && health[0].equals("v1") && health[2].equals(session)
                && new File("/proc/" + Integer.parseInt(health[1])).exists()
                && SystemClock.uptimeMillis() - Long.parseLong(health[4]) <= 1500L;
    }
}

/*
 * Maps three nullable probe results to one mode string, and reports usable only for the active
 * mode.
 */
package top.pribenix.lumacurve.refactor;

/** Converts sensor probes into an operating mode. */
public final class SensorState {
    /**
     * Order matters: a disabled sensor is manual even if other probes fail, a null hardwareResumed
     * does not block, and a null readySample ends as unknown.
     */
    public static String resolve(Boolean enabled, Boolean hardwareResumed,
                                 Boolean readySample) {
        if (Boolean.FALSE.equals(enabled)) return "manual";
        if (!Boolean.TRUE.equals(enabled)) return "unknown";
        if (Boolean.FALSE.equals(hardwareResumed)) return "paused";
        if (Boolean.FALSE.equals(readySample)) return "warming";
        if (Boolean.TRUE.equals(readySample)) return "active";
        return "unknown";
    }

    /** Only the active state is usable. */
    public static boolean usable(Boolean enabled, Boolean hardwareResumed,
                                 Boolean readySample) {
        return resolve(enabled, hardwareResumed, readySample).equals("active");
    }
}

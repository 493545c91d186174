package top.pribenix.lumacurve.refactor;

/**
 * Low-light stabilisation. Its sensor filter members are not known, so it reports unsupported.
 */
final class LowLightTuning {
    static boolean supported(HookRuntime runtime) throws Exception {
        return false;
    }
}

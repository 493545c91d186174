package top.pribenix.lumacurve.refactor;

/**
 * The assist-sensor gate of low-light stabilisation; it rests on LowLightTuning.
 */
final class LowLightAssistEvidence {
    static boolean supported(HookRuntime runtime) throws Exception {
        return LowLightTuning.supported(runtime);
    }
}

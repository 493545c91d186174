package top.pribenix.lumacurve.refactor;

/**
 * The advanced groups (AdvancedOptions.GROUPS). Only the transition group (2) has a known route,
 * the traditional ramp; the others' members are not known.
 */
final class AdvancedTuning {
    static boolean supported(int group, HookRuntime runtime) throws Exception {
        return group == 2 && TraditionalAnimation.supported(runtime);
    }
}

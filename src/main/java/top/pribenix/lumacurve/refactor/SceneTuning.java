package top.pribenix.lumacurve.refactor;

/**
 * Scene brightness control (SceneOptions.IDS). The system members each scene would hook are not
 * known, so every scene runs its check and reports unsupported.
 */
final class SceneTuning {
    /**
     * "" means the scene is active and its support is checked.
     */
    static String inactiveReason(HookRuntime runtime, int index) {
        return "";
    }

    static boolean supported(HookRuntime runtime, int index) throws Exception {
        return false;
    }
}

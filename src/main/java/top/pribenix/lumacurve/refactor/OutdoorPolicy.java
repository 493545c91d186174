package top.pribenix.lumacurve.refactor;

/** Outdoor boost state of one display, and the brightness rule its limits share. */
final class OutdoorPolicy {
    /** True while the outdoor boost is running; node boost waits for it. */
    boolean active;

    /** A usable brightness: finite, within the framework's 0..1 scale. */
    static boolean valid(float brightness) {
        return Float.isFinite(brightness) && brightness >= 0f && brightness <= 1f;
    }
}

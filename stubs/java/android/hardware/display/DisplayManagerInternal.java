/*
 * Stand-in for the display manager's internal types the hooks reflect on. Only the override
 * request is served from here (the framework build lacks it); the power request mirrors the
 * framework's own, which is the one loaded.
 */
package android.hardware.display;

public abstract class DisplayManagerInternal {
    public static final class DisplayPowerRequest {
        public static final int POLICY_OFF = 0;
        public static final int POLICY_DOZE = 1;
        public static final int POLICY_DIM = 2;
        public static final int POLICY_BRIGHT = 3;
        public int policy;
    }

    /** A window's brightness override, as the window manager hands it to the display service. */
    public static final class DisplayBrightnessOverrideRequest {
        public float brightness;
        public CharSequence tag;
    }
}

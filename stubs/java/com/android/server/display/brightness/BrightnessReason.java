/* Stand-in for the display service's brightness reason (with the OEM tag). */
package com.android.server.display.brightness;

public final class BrightnessReason {
    public static final int REASON_MANUAL = 1;
    public static final int REASON_DOZE = 2;
    public static final int REASON_OVERRIDE = 6;
    public static final int REASON_AUTOMATIC = 4;
    public static final int REASON_BOOST = 9;
    public static final int MODIFIER_DIMMED = 0x1;
    public static final int MODIFIER_LOW_POWER = 0x2;
    public static final int MODIFIER_HDR = 0x4;
    public static final int MODIFIER_THROTTLED = 0x8;
    public static final int MODIFIER_THERMAL = 0x10;
    public static final int MODIFIER_BCBC = 0x20;
    public static final int MODIFIER_OPR = 0x40;
    public static final int MODIFIER_PEAK = 0x80;
    private final int reason;
    private final int modifier;
    private final CharSequence tag;

    public BrightnessReason(int reason, int modifier, CharSequence tag) {
        this.reason = reason;
        this.modifier = modifier;
        this.tag = tag;
    }

    public int getReason() { return reason; }
    public int getModifier() { return modifier; }
    public CharSequence getTag() { return tag; }
}

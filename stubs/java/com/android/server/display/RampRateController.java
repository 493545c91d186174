/* Stand-in for the OEM ramp-rate controller: the reason behind the current rate. */
package com.android.server.display;

public final class RampRateController {
    static final int REASON_AUTO_BRIGHTNESS_RATE = 1;
    static final int REASON_THERMAL_BRIGHTNESS_RATE = 2;
    static final int REASON_HDR_BRIGHTNESS_RATE = 3;
    static final int REASON_MANUAL_BRIGHTNESS_RATE = 4;
    static final int REASON_ZERO_RATE = 5;
    final Object mDisplayPowerControllerImpl;
    boolean mSlowChange = true;
    final RateRecord mRateRecord = new RateRecord();

    RampRateController(Object owner) {
        mDisplayPowerControllerImpl = owner;
    }

    public static final class RateRecord {
        int mRateModifier;
        int reason = REASON_AUTO_BRIGHTNESS_RATE;

        int getCurrentRateReason(String property) { return reason; }
    }
}

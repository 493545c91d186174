/* Stand-in for the display service's power controller of the main display. */
package com.android.server.display;

import android.hardware.display.DisplayManagerInternal.DisplayPowerRequest;

import com.android.server.display.brightness.DisplayBrightnessController;

import top.pribenix.lumacurve.stubs.HookFramework;

public final class DisplayPowerController {
    int mDisplayId;
    String mUniqueDisplayId = "local:4630946674560563843";
    final DisplayBrightnessController mDisplayBrightnessController = new DisplayBrightnessController();
    final DisplayPowerRequest mPowerRequest = new DisplayPowerRequest();
    final DisplayPowerState state = new DisplayPowerState();
    final RampAnimator.DualRampAnimator mScreenBrightnessRampAnimator;
    final BrightnessClamperController mBrightnessClamperController = new BrightnessClamperController();
    float temporary = Float.NaN;
    float synced = Float.NaN;
    final AutomaticBrightnessStrategy automatic = new AutomaticBrightnessStrategy();
    /** The strategy that gave the last pass its brightness; none while it is manual or overridden. */
    Object selected;

    DisplayPowerController(Object owner) {
        mPowerRequest.policy = DisplayPowerRequest.POLICY_BRIGHT;
        mScreenBrightnessRampAnimator = new RampAnimator.DualRampAnimator(owner, state);
    }

    public DisplayPowerState getDisplayPowerState() { return state; }

    Object getLastSelectedStrategy() { return selected; }

    /**
     * This stub stores the value on the calling thread, while the framework's method posts it to
     * the display handler.
     */
    public void setTemporaryBrightness(float value) {
        HookFramework.call(DisplayPowerController.class, "setTemporaryBrightness",
                new Class<?>[]{float.class}, this, new Object[]{value}, args -> {
                    temporary = (float) args[0];
                    return null;
                });
    }

    void syncBrightnessToSettingAndUi(float value, DisplayBrightnessState state) {
        synced = value;
    }

    public static final class AutomaticBrightnessStrategy {}

    /** The downstream limits (thermal, power): none here. */
    public static final class BrightnessClamperController {
        /**
         * This stub always returns 1, while the framework's clamper controller reports the cap of
         * its active clampers.
         */
        public float getMaxBrightness() { return 1f; }
    }
}

/*
 * Stand-in for the OEM extension of the main display's power controller (the hooks' "owner").
 * update() is one pass of the display service: ambient lux in, curve, the high-brightness-mode
 * ceiling, window override, OPR limit (bright content in bright light), SDR and DIM adjustment,
 * the battery thermal limit, then the ramps toward the target; the panel brightness comes out.
 */
package com.android.server.display;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManagerInternal.DisplayBrightnessOverrideRequest;
import android.hardware.display.DisplayManagerInternal.DisplayPowerRequest;
import android.os.Handler;
import android.provider.Settings;

import com.android.server.display.brightness.BrightnessReason;
import com.android.server.display.brightness.strategy.DozeBrightnessStrategyImpl;

import top.pribenix.lumacurve.stubs.HookFramework;

public final class DisplayPowerControllerImpl {
    int mDisplayId;
    final Context context;
    final DisplayPowerController mDisplayPowerController;
    final AutomaticBrightnessControllerImpl mAutomaticBrightnessControllerImpl;
    final RampRateController mRampRateController;
    Object mBrightnessAnimator;
    Object mSdrBrightnessAnimator;
    final DozeBrightnessStrategyImpl mDozeBrightnessStrategy = new DozeBrightnessStrategyImpl();
    boolean mAutoBrightnessEnable = true;
    final DisplayDeviceConfig mDisplayDeviceConfig = new DisplayDeviceConfig();
    final HighBrightnessModeController mHbmController = new HighBrightnessModeController(mDisplayDeviceConfig);
    Float mBatteryThermalLimitBrightness = 1f;
    boolean hdr;
    boolean pendingSync;
    boolean dragMode;
    /** What the vendor DIM adjustment aims for while the screen dims toward AOD. */
    float dimTarget = 0.35f;
    /** The OPR table: grayscale bins of the content and the nits each allows; the content is bright. */
    boolean mOprBrightnessControlAvailable = true;
    float mCurrentGrayScale = 200f;
    int[] mOprGrayscaleThreshold = {128, 192};
    int[] mOprNitThreshold = {800, 650, 500};
    int mOprAmbientLuxThreshold = 5000;
    int mOprMaxNitThreshold = 800;
    boolean mPendingResetGrayscaleStateForOpr;
    float mAppliedMaxOprBrightness = 1f;

    DisplayPowerControllerImpl(Context context, Handler handler, Sensor light, SensorManager sensors) {
        this.context = context;
        mDisplayPowerController = new DisplayPowerController(this);
        mRampRateController = new RampRateController(this);
        mAutomaticBrightnessControllerImpl = new AutomaticBrightnessControllerImpl(
                new AutomaticBrightnessController(light, sensors), new DualSensorPolicy(sensors, handler));
    }

    public static DisplayPowerControllerImpl boot(Context context, Handler handler, Sensor light, SensorManager sensors) {
        return new DisplayPowerControllerImpl(context, handler, light, sensors);
    }

    void requestBrightnessSync(float value) {
        HookFramework.call(DisplayPowerControllerImpl.class, "requestBrightnessSync", new Class<?>[]{float.class},
                this, new Object[]{value}, args -> {
                    pendingSync = true;
                    mDisplayPowerController.syncBrightnessToSettingAndUi((float) args[0], null);
                    return null;
                });
    }

    boolean consumePendingBrightnessSync() {
        boolean value = pendingSync;
        pendingSync = false;
        return value;
    }

    void updateOverrideDragMode(boolean drag, float value) {
        HookFramework.call(DisplayPowerControllerImpl.class, "updateOverrideDragMode",
                new Class<?>[]{boolean.class, float.class}, this, new Object[]{drag, value}, args -> {
                    dragMode = (Boolean) args[0];
                    return null;
                });
    }

    /** A window override is pushed to the setting and slider, then caps the target. */
    float limitQRCodeBrightnessMax(float brightness, float override, BrightnessReason reason) {
        return (Float) HookFramework.call(DisplayPowerControllerImpl.class, "limitQRCodeBrightnessMax",
                new Class<?>[]{float.class, float.class, BrightnessReason.class}, this,
                new Object[]{brightness, override, reason}, args -> {
                    if (((BrightnessReason) args[2]).getReason() != BrightnessReason.REASON_OVERRIDE) return args[0];
                    requestBrightnessSync((float) args[1]);
                    updateOverrideDragMode(true, (float) args[1]);
                    return args[1];
                });
    }

    boolean isHdrScene() { return hdr; }

    float adjustSdrBrightness(float brightness, boolean automatic, BrightnessReason reason, boolean a3, boolean dimming) {
        return (Float) HookFramework.call(DisplayPowerControllerImpl.class, "adjustSdrBrightness",
                new Class<?>[]{float.class, boolean.class, BrightnessReason.class, boolean.class, boolean.class}, this,
                new Object[]{brightness, automatic, reason, a3, dimming}, args -> {
                    return (Boolean) args[4] ? adjustBrightnessWhenDimming((float) args[0], true) : args[0];
                });
    }

    float adjustBrightnessWhenDimming(float brightness, boolean dimming) {
        return (Float) HookFramework.call(DisplayPowerControllerImpl.class, "adjustBrightnessWhenDimming",
                new Class<?>[]{float.class, boolean.class}, this, new Object[]{brightness, dimming},
                args -> (Boolean) args[1] ? Math.max((float) args[0], dimTarget) : args[0]);
    }

    boolean isFullAodStateForBrightness() { return mDozeBrightnessStrategy.fullAod; }

    boolean supportRefactorBrightnessPolicy() { return false; }

    public float convertBrightnessToNit(float brightness) {
        return mDisplayDeviceConfig.getNitsFromBacklight(mDisplayDeviceConfig.getBacklightFromBrightness(brightness));
    }

    /** The target within the ceiling the high-brightness-mode controller allows in this light. */
    float getOverrideLimitBrightness(float brightness) {
        float lux = mAutomaticBrightnessControllerImpl.mAutomaticBrightnessController.mAmbientLux;
        return (Float) HookFramework.call(DisplayPowerControllerImpl.class, "getOverrideLimitBrightness",
                new Class<?>[]{float.class}, this, new Object[]{brightness},
                args -> Math.min((float) args[0], mHbmController.currentMax(lux)));
    }

    /** From the OPR ambient threshold on, the content's grayscale bin caps the brightness. */
    float getRestrictedOprBrightness(float brightness) {
        float lux = mAutomaticBrightnessControllerImpl.mAutomaticBrightnessController.mAmbientLux;
        return (Float) HookFramework.call(DisplayPowerControllerImpl.class, "getRestrictedOprBrightness",
                new Class<?>[]{float.class}, this, new Object[]{brightness}, args -> {
                    if (!mOprBrightnessControlAvailable || lux < mOprAmbientLuxThreshold) return args[0];
                    int bin = 0;
                    while (bin < mOprGrayscaleThreshold.length && mCurrentGrayScale >= mOprGrayscaleThreshold[bin]) bin++;
                    mAppliedMaxOprBrightness = mDisplayDeviceConfig.getBrightnessFromBacklight(
                            mDisplayDeviceConfig.getBacklightFromNits(mOprNitThreshold[bin]));
                    return Math.min((float) args[0], mAppliedMaxOprBrightness);
                });
    }

    boolean isGrayScaleLegal(float grayscale) { return grayscale >= 0f && grayscale <= 255f; }

    void resetScreenGrayscaleState() { mPendingResetGrayscaleStateForOpr = false; }

    /** One pass on the display thread; returns the panel brightness after this frame. */
    public float update(float lux) {
        AutomaticBrightnessController abc = mAutomaticBrightnessControllerImpl.mAutomaticBrightnessController;
        LogicalBrightnessEngine engine = mAutomaticBrightnessControllerImpl.mBrightnessEngine;
        // This stub reads the mode on every pass, while the framework keeps it cached and
        // refreshes it from a settings observer.
        boolean automatic = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        engine.setAutoBrightnessState(automatic);
        // In the framework, ambient lux comes from debounced light-sensor events; this stub writes
        // the caller's value straight in and marks it valid.
        abc.mAmbientLux = lux;
        abc.mAmbientLuxValid = true;
        // This stub divides the manual setting by 255 and uses 102 when it is unset, while the
        // framework keeps brightness as a float setting.
        float target = automatic
                ? mDisplayDeviceConfig.getBrightnessFromBacklight(mDisplayDeviceConfig.getBacklightFromNits(
                        (float) engine.calculateBrt(lux, engine.mLuxToLogicalNit)))
                : Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102) / 255f;
        target = getOverrideLimitBrightness(target);
        // As the display service does, the manual setting follows automatic brightness, so turning
        // automatic brightness off keeps the level.
        if (automatic) Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                Math.round(target * 255f));
        DisplayBrightnessOverrideRequest override = mDisplayPowerController.mDisplayBrightnessController.override;
        if (override != null) {
            target = limitQRCodeBrightnessMax(target, override.brightness,
                    new BrightnessReason(BrightnessReason.REASON_OVERRIDE, 0, override.tag));
        }
        mDisplayPowerController.selected = automatic && override == null ? mDisplayPowerController.automatic : null;
        target = getRestrictedOprBrightness(target);
        boolean dim = mDisplayPowerController.mPowerRequest.policy == DisplayPowerRequest.POLICY_DIM;
        target = adjustSdrBrightness(target, automatic, new BrightnessReason(
                automatic ? BrightnessReason.REASON_AUTOMATIC : BrightnessReason.REASON_MANUAL,
                dim ? BrightnessReason.MODIFIER_DIMMED : 0, null), false, dim);
        target = Math.min(target, mBatteryThermalLimitBrightness);
        float rate = mRampRateController.mSlowChange ? 0.02f : 0.2f;
        RampAnimator.DualRampAnimator ramps = mDisplayPowerController.mScreenBrightnessRampAnimator;
        // Each update steps both ramps once, while the framework's ramp animators advance on frame
        // callbacks.
        ramps.mFirst.setAnimationTarget(target, rate, false, target);
        ramps.mSecond.setAnimationTarget(target, rate, false, target);
        ramps.mFirst.step();
        ramps.mSecond.step();
        return mDisplayPowerController.state.brightness;
    }
}

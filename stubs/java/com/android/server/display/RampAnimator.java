/*
 * Stand-in for the display service's brightness ramp (OEM form, pointing back to its owner). Each
 * step moves the current value toward the target by the rate.
 */
package com.android.server.display;

import android.util.FloatProperty;

import top.pribenix.lumacurve.stubs.HookFramework;

public final class RampAnimator {
    float mCurrentValue;
    float mRate;
    float mTargetLinearValue;
    boolean mFirstTime = true;
    final Object mDisplayPowerControllerImpl;
    final DisplayPowerState mObject;
    final FloatProperty<DisplayPowerState> mProperty;

    RampAnimator(Object owner, DisplayPowerState state, FloatProperty<DisplayPowerState> property) {
        mDisplayPowerControllerImpl = owner;
        mObject = state;
        mProperty = property;
    }

    /**
     * ignoreLimits is dropped here, whereas the framework's ramp uses it to skip its ramp-time
     * limits.
     */
    public boolean setAnimationTarget(float target, float rate, boolean ignoreLimits, float linear) {
        return (Boolean) HookFramework.call(RampAnimator.class, "setAnimationTarget",
                new Class<?>[]{float.class, float.class, boolean.class, float.class}, this,
                new Object[]{target, rate, ignoreLimits, linear},
                args -> setAnimationTarget((float) args[0], (float) args[1], (float) args[3], 0f));
    }

    public boolean setAnimationTarget(float target, float rate, float linear, float unused) {
        if (mFirstTime || rate <= 0f) {
            mCurrentValue = target;
            mFirstTime = false;
        }
        boolean changed = mTargetLinearValue != linear;
        mTargetLinearValue = linear;
        mRate = rate;
        return changed;
    }

    float updateRampRate(float target, float rate) {
        return rate;
    }

    /** One frame: the value moves by at most the rate toward the target. */
    void step() {
        // The framework's ramp advances once per display frame, at a rate in units per second;
        // here each step() call moves by the whole rate.
        float delta = mTargetLinearValue - mCurrentValue;
        mCurrentValue += Math.max(-mRate, Math.min(mRate, delta));
        mProperty.setValue(mObject, mCurrentValue);
    }

    public static final class DualRampAnimator {
        final RampAnimator mFirst;
        final RampAnimator mSecond;

        DualRampAnimator(Object owner, DisplayPowerState state) {
            mFirst = new RampAnimator(owner, state, DisplayPowerState.SCREEN_BRIGHTNESS_FLOAT);
            mSecond = new RampAnimator(owner, state, DisplayPowerState.SCREEN_SDR_BRIGHTNESS_FLOAT);
        }
    }
}

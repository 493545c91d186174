/*
 * Stand-in for the OEM refactor brightness engine: a three-segment lux -> logical nit curve of
 * nine coefficients, rebuilt from the panel's configuration (DEFAULTS) on reset.
 */
package com.android.server.display;

import top.pribenix.lumacurve.stubs.HookFramework;

public final class LogicalBrightnessEngine {
    static final double[] DEFAULTS = {0, 5, 10, 50, 0, 1000, 46d / 0.99, 400, 0.1};
    double[] mDefaultLuxToLogicalNit = DEFAULTS.clone();
    double[] mLuxToLogicalNit = DEFAULTS.clone();
    double[] mGoodLuxToLogicalNit = DEFAULTS.clone();
    float[] mLogicalCurve = new float[22];
    float[] mGoodLogicalCurve = new float[22];
    float[] mLogicalData = new float[9];
    float mUserLux = -1f;
    float mUserLogicalNit = -1f;
    boolean mUseAutoBrightness = true;
    boolean mIsHaveGoodCurve;
    int mDisplayId;
    int mUserSerial;

    /** Rebuilds every curve from the panel's configured coefficients. */
    void resetDefaultSpline() {
        HookFramework.call(LogicalBrightnessEngine.class, "resetDefaultSpline", new Class<?>[0], this,
                new Object[0], args -> {
                    for (double[] target : new double[][]{mDefaultLuxToLogicalNit, mLuxToLogicalNit, mGoodLuxToLogicalNit}) {
                        System.arraycopy(DEFAULTS, 0, target, 0, 9);
                    }
                    for (int i = 0; i < 8; i++) mLogicalCurve[i] = mGoodLogicalCurve[i] = (float) DEFAULTS[i];
                    mLogicalCurve[21] = mGoodLogicalCurve[21] = (float) DEFAULTS[8];
                    mUserLux = -1f;
                    return null;
                });
    }

    double calculateBrt(float lux, double[] coefficients) {
        return (Double) HookFramework.call(LogicalBrightnessEngine.class, "calculateBrt",
                new Class<?>[]{float.class, double[].class}, this, new Object[]{lux, coefficients}, args -> {
                    float x = (float) args[0];
                    double[] k = (double[]) args[1];
                    if (x <= k[2]) return k[1] + (k[3] - k[1]) * x / k[2];
                    if (x <= k[5]) return k[6] + (k[7] - k[6]) / k[5] * x;
                    return k[7] + k[8] * (x - k[5]);
                });
    }

    double getDefaultLogicalBrt(float lux) { return calculateBrt(lux, mDefaultLuxToLogicalNit); }

    float getCurrentNit(float lux, float fallback, boolean good) {
        return (float) calculateBrt(lux, good && mIsHaveGoodCurve ? mGoodLuxToLogicalNit : mLuxToLogicalNit);
    }

    void updateLogicalCurve(float lux, float nit) {
        mUserLux = lux;
        mUserLogicalNit = nit;
    }

    void shouldUseGoodCurve() {}

    void setAutoBrightnessState(boolean enabled) { mUseAutoBrightness = enabled; }
}

/*
 * Stand-in for the display service's panel configuration: brightness, backlight and nit tables.
 * The panel has a high-brightness range: brightness up to 0.5 (300 nits) is the normal range, the
 * rest of the backlight (up to 800 nits) lies above it, for ambient light from 40000 lux.
 */
package com.android.server.display;

import android.util.Spline;

import com.android.server.display.config.EvenDimmerBrightnessData;
import com.android.server.display.config.HighBrightnessModeData;

public final class DisplayDeviceConfig {
    final float[] mBrightness = {0f, 0.25f, 0.5f, 1f};
    final float[] mBacklight = {0f, 0.2f, 0.45f, 1f};
    final float[] mNits = {2f, 100f, 300f, 800f};
    final Spline mBrightnessToBacklightSpline = Spline.createLinearSpline(mBrightness, mBacklight);
    final Spline mBacklightToBrightnessSpline = Spline.createLinearSpline(mBacklight, mBrightness);
    final Spline mNitsToBacklightSpline = Spline.createLinearSpline(mNits, mBacklight);
    final Spline mBacklightToNitsSpline = Spline.createLinearSpline(mBacklight, mNits);
    EvenDimmerBrightnessData mEvenDimmerBrightnessData;
    final HighBrightnessModeData mHbmData = new HighBrightnessModeData(0.5f, 40000f);

    public float getBacklightFromBrightness(float value) { return mBrightnessToBacklightSpline.interpolate(value); }
    public float getBrightnessFromBacklight(float value) { return mBacklightToBrightnessSpline.interpolate(value); }
    public float getBacklightFromNits(float value) { return mNitsToBacklightSpline.interpolate(value); }
    public float getNitsFromBacklight(float value) { return mBacklightToNitsSpline.interpolate(value); }
    public HighBrightnessModeData getHighBrightnessModeData() { return mHbmData; }
}

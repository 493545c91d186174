/*
 * Stand-in for the display service's high-brightness-mode controller: its floor, its normal top,
 * and the configuration's high-brightness-mode data it follows.
 */
package com.android.server.display;

import com.android.server.display.config.HighBrightnessModeData;

public final class HighBrightnessModeController {
    final DisplayDeviceConfig config;
    final HighBrightnessModeData mHbmData;
    float mBrightnessMin = 0f;

    HighBrightnessModeController(DisplayDeviceConfig config) {
        this.config = config;
        mHbmData = config.getHighBrightnessModeData();
    }

    /** Outside high brightness mode the brightness stops where the configuration's normal range ends. */
    float getNormalBrightnessMax() { return config.getHighBrightnessModeData().transitionPoint; }

    boolean deviceSupportsHbm() { return mHbmData != null; }

    /** The ceiling now: the whole mapping while the ambient light reaches the mode's threshold. */
    float currentMax(float lux) {
        return deviceSupportsHbm() && lux >= mHbmData.minimumLux ? 1f : getNormalBrightnessMax();
    }
}

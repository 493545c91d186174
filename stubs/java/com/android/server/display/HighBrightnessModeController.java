/* Stand-in for the display service's high-brightness-mode controller (its floor and normal top). */
package com.android.server.display;

public final class HighBrightnessModeController {
    final DisplayDeviceConfig config;
    float mBrightnessMin = 0f;

    HighBrightnessModeController(DisplayDeviceConfig config) {
        this.config = config;
    }

    /** Outside high brightness mode the brightness stops where the configuration's normal range ends. */
    float getNormalBrightnessMax() { return config.getHighBrightnessModeData().transitionPoint; }
}

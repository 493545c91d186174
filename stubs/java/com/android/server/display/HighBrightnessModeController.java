/* Stand-in for the display service's high-brightness-mode controller (its floor and normal top). */
package com.android.server.display;

public final class HighBrightnessModeController {
    float mBrightnessMin = 0f;

    float getNormalBrightnessMax() { return 1f; }
}

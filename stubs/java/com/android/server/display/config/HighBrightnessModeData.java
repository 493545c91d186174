/* Stand-in for the display configuration's high-brightness-mode data: where the normal range ends. */
package com.android.server.display.config;

public final class HighBrightnessModeData {
    /** The brightness at which the normal range ends and high brightness mode begins. */
    public float transitionPoint;

    public HighBrightnessModeData(float transitionPoint) {
        this.transitionPoint = transitionPoint;
    }
}

/*
 * Stand-in for the display configuration's high-brightness-mode data: where the normal range ends,
 * the ambient lux from which high brightness mode may run, and its time budget (all zero: no timer).
 */
package com.android.server.display.config;

public final class HighBrightnessModeData {
    /** The brightness at which the normal range ends and high brightness mode begins. */
    public float transitionPoint;
    public float minimumLux;
    public long timeWindowMillis, timeMaxMillis, timeMinMillis;

    public HighBrightnessModeData(float transitionPoint, float minimumLux) {
        this.transitionPoint = transitionPoint;
        this.minimumLux = minimumLux;
    }
}

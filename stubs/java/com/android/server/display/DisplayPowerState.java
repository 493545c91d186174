/* Stand-in for the display service's panel output state: screen state and the two brightnesses. */
package com.android.server.display;

import android.util.FloatProperty;
import android.view.Display;

public final class DisplayPowerState {
    public static final FloatProperty<DisplayPowerState> SCREEN_BRIGHTNESS_FLOAT =
            new FloatProperty<DisplayPowerState>("screenBrightnessFloat") {
                // This stub writes the field at once, while the framework's property goes through
                // setScreenBrightness, which schedules the panel update.
                @Override public void setValue(DisplayPowerState state, float value) { state.brightness = value; }
                @Override public Float get(DisplayPowerState state) { return state.brightness; }
            };
    public static final FloatProperty<DisplayPowerState> SCREEN_SDR_BRIGHTNESS_FLOAT =
            new FloatProperty<DisplayPowerState>("sdrScreenBrightnessFloat") {
                @Override public void setValue(DisplayPowerState state, float value) { state.sdrBrightness = value; }
                @Override public Float get(DisplayPowerState state) { return state.sdrBrightness; }
            };
    public int screenState = Display.STATE_ON;
    public float brightness = 0.5f;
    public float sdrBrightness = 0.5f;

    public int getScreenState() { return screenState; }
    public float getScreenBrightness() { return brightness; }
    public float getSdrScreenBrightness() { return sdrBrightness; }
}

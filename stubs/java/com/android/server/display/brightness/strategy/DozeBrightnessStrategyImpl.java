/* Stand-in for the OEM doze strategy: full AOD and its brightness. */
package com.android.server.display.brightness.strategy;

public final class DozeBrightnessStrategyImpl {
    public boolean fullAod = true;

    public boolean getFullAodStateForBrightness() { return fullAod; }
    public float getAodScreenBrightness() { return 0.05f; }
}

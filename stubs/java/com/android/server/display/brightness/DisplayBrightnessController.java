/* Stand-in for the display service's brightness controller: the window override. */
package com.android.server.display.brightness;

import android.hardware.display.DisplayManagerInternal.DisplayBrightnessOverrideRequest;

import top.pribenix.lumacurve.stubs.HookFramework;

public final class DisplayBrightnessController {
    public DisplayBrightnessOverrideRequest override;

    public boolean updateWindowManagerBrightnessOverride(DisplayBrightnessOverrideRequest request) {
        // Always true here, whereas the real controller reports whether the override actually
        // changed.
        return (Boolean) HookFramework.call(DisplayBrightnessController.class, "updateWindowManagerBrightnessOverride",
                new Class<?>[]{DisplayBrightnessOverrideRequest.class}, this, new Object[]{request}, args -> {
                    override = (DisplayBrightnessOverrideRequest) args[0];
                    return true;
                });
    }

    public boolean isAppliedOverrideStrategy() { return override != null; }
}

/* Stand-in for the OEM automatic-brightness constants of the dual light-sensor policy. */
package com.android.server.display;

public final class AutomaticBrightnessControllerStub {
    static final int DUAL_SENSOR_LUX_INVALID = -1;
    static final int HANDLE_MAIN_LUX_EVENT = 1;
}

/* Stand-in for the display service's automatic brightness controller: the main light sensor. */
package com.android.server.display;

import android.hardware.Sensor;
import android.hardware.SensorManager;

public final class AutomaticBrightnessController {
    final Sensor mLightSensor;
    final SensorManager mSensorManager;
    boolean mSupportDualSensorPolicy;
    boolean mAmbientLuxValid;
    boolean mLightSensorEnabled = true;
    float mAmbientLux;

    AutomaticBrightnessController(Sensor sensor, SensorManager manager) {
        mLightSensor = sensor;
        mSensorManager = manager;
    }
}

/* Stand-in for the OEM dual light-sensor policy, with an empty assist slot. */
package com.android.server.display;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

public final class DualSensorPolicy {
    int mDisplayId;
    float mAssistFovAmplifyFactor = 1f;
    float mFovAmplifyFactor = 1f;
    Sensor mAssistLightSensor;
    boolean mAssistLightSensorEnable = true;
    final SensorManager mSensorManager;
    final Handler mPolicyHandler;
    int mUseLightSensorFlag = AutomaticBrightnessControllerStub.DUAL_SENSOR_LUX_INVALID;
    float seeded = Float.NaN;

    DualSensorPolicy(SensorManager manager, Handler handler) {
        mSensorManager = manager;
        mPolicyHandler = handler;
    }

    void setSensorEnabled(boolean enabled) {}

    void setAmbientLuxWhenInvalid(int event, float lux) {
        mUseLightSensorFlag = event;
        seeded = lux;
    }
}

/* Stand-in for the OEM automatic brightness controller extension, holding the curve engine. */
package com.android.server.display;

import android.hardware.Sensor;

public final class AutomaticBrightnessControllerImpl {
    int mDisplayId;
    boolean mUseAssistSensorEnabled = true;
    boolean mSupportFovSensor;
    Sensor mLightFovSensor;
    final AutomaticBrightnessController mAutomaticBrightnessController;
    final DualSensorPolicy mDualSensorPolicy;
    final LogicalBrightnessEngine mBrightnessEngine = new LogicalBrightnessEngine();

    AutomaticBrightnessControllerImpl(AutomaticBrightnessController controller, DualSensorPolicy policy) {
        mAutomaticBrightnessController = controller;
        mDualSensorPolicy = policy;
    }

    public boolean supportDualSensorPolicy() { return mDualSensorPolicy.mAssistLightSensor != null; }
    public void switchLightSensor(Sensor sensor) {}
    public boolean getDrivingStatus() { return false; }
    public float getFovAmplifyFactor() { return 1f; }
}

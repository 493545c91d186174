/*
 * Stand-in for the phone's thermal service behind PowerManager. Robolectric's PowerManager keeps a
 * thermal status and its listeners, but refuses a listener given with an executor, as the device's
 * service is absent; here that listener is taken too, and setCurrentThermalStatus reports a new
 * severity to it through its executor.
 */
package top.pribenix.lumacurve.stubs;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ThermalService extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        PowerManager.OnThermalStatusChangedListener delivery =
                status -> executor.execute(() -> listener.onThermalStatusChanged(status));
        addThermalStatusListener(delivery);
    }
}

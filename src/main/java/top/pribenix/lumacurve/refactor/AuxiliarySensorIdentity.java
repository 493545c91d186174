/*
 * Decides which sensors count as the auxiliary light sensor and which sensor types are accepted as
 * light sources. secondary applies a strict test, and unique uses it to pick exactly one auxiliary
 * sensor from a list.
 */
package top.pribenix.lumacurve.refactor;

import android.hardware.Sensor;

import java.lang.reflect.Method;
import java.util.List;

final class AuxiliarySensorIdentity {
  /**
   * Requires a device-private type with the exact string type, non-wake-up on-change reporting, no
   * required permission, a finite positive range and a finite non-negative resolution.
   */
  static boolean secondary(Sensor sensor) {
    if (sensor == null) return false;
    return sensor.getType() >= Sensor.TYPE_DEVICE_PRIVATE_BASE
        && "zte.sensor.light_second".equals(sensor.getStringType())
        && !sensor.isWakeUpSensor() && sensor.getReportingMode() == Sensor.REPORTING_MODE_ON_CHANGE
        && permissionFree(sensor)
        && Float.isFinite(sensor.getMaximumRange()) && sensor.getMaximumRange() > 0f
        && Float.isFinite(sensor.getResolution()) && sensor.getResolution() >= 0f;
  }

  /**
   * Any failure to find or call the getter counts as needing a permission.
   */
  static boolean permissionFree(Sensor sensor) {
    try {
      Method method = Sensor.class.getDeclaredMethod("getRequiredPermission");
      if (method.getReturnType() != String.class) return false;
      method.setAccessible(true);
      Object permission = method.invoke(sensor);
      return permission == null || ((String) permission).isEmpty();
    } catch (Throwable ignored) { return false; }
  }

  /**
   * Accepts the standard light type, one fixed type number, or a sensor that passes secondary.
   */
  static boolean accepted(Sensor sensor) {
    return sensor != null && (sensor.getType() == Sensor.TYPE_LIGHT
        || sensor.getType() == 33171055 || secondary(sensor));
  }

  /**
   * Returns null for a null list or no match, and throws when two different sensors qualify; the
   * same instance listed twice is allowed.
   */
  static Sensor unique(List<Sensor> sensors) {
    if (sensors == null) return null;
    Sensor result = null;
    for (Sensor sensor : sensors) {
      if (!secondary(sensor)) continue;
      if (result != null && result != sensor) {
        throw new IllegalArgumentException("存在多个辅助光感候选，保留系统选择");
      }
      result = sensor;
    }
    return result;
  }
}

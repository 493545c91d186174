/*
 * Static conversions between a 0..1 slider coordinate, a progress range and a node target; each
 * method throws IllegalArgumentException on out-of-range input.
 */
package top.pribenix.lumacurve.refactor;

final class ControlCenterMapping {
  static int progress(double coordinate, int minimum, int maximum) {
    if (!Double.isFinite(coordinate)
        || coordinate < 0
        || coordinate > 1
        || maximum <= minimum
        || minimum < 0
        || maximum > 1000000) {
      throw new IllegalArgumentException("控制中心坐标无效");
    }
    // Halves round up: 0.5 over 0..255 gives round(127.5) = 128.
    return minimum + (int) Math.round(coordinate * (maximum - minimum));
  }

  static int target(double coordinate, int maximum) {
    if (!Double.isFinite(coordinate)
        || coordinate < 0
        || coordinate > 1
        || maximum <= 10
        || maximum > 65535) {
      throw new IllegalArgumentException("节点映射范围无效");
    }
    // Results are clamped to at least 10: 0.001 × 1000 rounds to 1 and becomes 10.
    return Math.max(10, Math.min(maximum, (int) Math.round(coordinate * maximum)));
  }

  static double fraction(int progress, int minimum, int maximum) {
    if (maximum <= minimum || progress < minimum || progress > maximum) {
      throw new IllegalArgumentException("控制中心滑块范围无效");
    }
    return (double) (progress - minimum) / (maximum - minimum);
  }
}

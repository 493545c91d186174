/*
 * Static helpers for tuning values: a range check that throws, a retained delay derived from a
 * time window, a step threshold between current and target, and a clamped scaled duration.
 */
package top.pribenix.lumacurve.refactor;

public final class AdvancedPolicy {
    public static void range(double value, double minimum, double maximum) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException("高级参数超出范围");
        }
    }

    public static long retainedDelay(
            long maximum, long defaultHysteresis, long window, long elapsed) {
        if (window <= 250L || elapsed < 0L || elapsed >= window) {
            return defaultHysteresis;
        }
        // The 250 ms margin is reserved before the window ends; e.g. window 2000, elapsed 1000
        // gives 750, which is at least 500, so min(maximum, 750) is returned.
        long remaining = window - elapsed - 250L;
        return remaining < 500L ? defaultHysteresis : Math.min(maximum, remaining);
    }

    public static float threshold(
            float current, float target, boolean increasing, float ratio, float minimum) {
        if (!Float.isFinite(current) || current < 0f || !Float.isFinite(target) || target < 0f
                || (increasing ? target < current : target > current)) {
            return target;
        }

        // The step is ratio times the gap, never below minimum; e.g. current 100, target 50, ratio
        // 0.2, minimum 1 gives 10, so decreasing proposes 90.
        double active = Math.max(Math.abs(target - (double) current) * ratio, minimum);
        double proposal = increasing
                ? current + active
                : Math.max(current > 0f ? Math.min(current, 0.001f) : 0.0, current - active);
        // An overflowing proposal falls back to target.
        return proposal <= Float.MAX_VALUE ? (float) proposal : target;
    }

    public static double duration(double selected, double multiplier) {
        // Out-of-range input is passed through unchanged; otherwise the scaled result is clamped
        // to 0.05–60.
        if (!Double.isFinite(selected) || selected <= 0.0 || selected > 60.0) return selected;
        return Math.max(0.05, Math.min(60.0, selected * multiplier));
    }
}

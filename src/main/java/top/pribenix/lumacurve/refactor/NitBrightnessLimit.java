/*
 * Converts a normalized brightness ceiling into a level whose physical nit output stays within a
 * requested outdoor limit, calling the owner's convertBrightnessToNit by reflection. resolve
 * validates its inputs, checks that the mapping rises across the range, then binary-searches for
 * the level. It caches the inputs, the endpoint nit readings and the answer, so an identical call
 * can reuse them.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Method;

final class NitBrightnessLimit {
    final Object owner;
    final Method converter;
    double requested = Double.NaN;
    float minimum = Float.NaN, maximum = Float.NaN, minimumNit = Float.NaN,
            maximumNit = Float.NaN, brightness = Float.NaN;

    NitBrightnessLimit(Object owner) throws Exception {
        this.owner = owner;
        converter = owner.getClass().getMethod("convertBrightnessToNit", float.class);
        if (converter.getReturnType() != float.class)
            throw new IllegalStateException("Physical nit conversion unavailable");
    }

    /**
     * NaN, infinite or negative nit values are rejected, so the later comparisons and the search
     * work on real numbers.
     */
    float read(float brightness) throws Exception {
        float nit = ((Number) converter.invoke(owner, brightness)).floatValue();
        if (!Float.isFinite(nit) || nit < 0f)
            throw new IllegalStateException("Invalid physical nit mapping");
        return nit;
    }

    float resolve(double outdoorNits, float normalLimit, float traversed) throws Exception {
        if (!Double.isFinite(outdoorNits) || outdoorNits < 0d
                || !OutdoorPolicy.valid(normalLimit) || !OutdoorPolicy.valid(traversed)
                || traversed <= normalLimit)
            throw new IllegalArgumentException("Invalid outdoor nit limit");
        float min = read(normalLimit), max = read(traversed);
        if (max <= min) throw new IllegalStateException("Physical nit mapping has no range");
        // The cached brightness is reused only if every input and both endpoint readings match
        // bitwise, and the cached level still meets the limit when one is set.
        if (Double.compare(requested, outdoorNits) == 0
                && Float.compare(minimum, normalLimit) == 0
                && Float.compare(maximum, traversed) == 0
                && Float.compare(minimumNit, min) == 0
                && Float.compare(maximumNit, max) == 0
                && OutdoorPolicy.valid(brightness)
                && (outdoorNits == 0d || read(brightness) <= outdoorNits)) {
            return brightness;
        }
        float previous = min;
        // Samples 32 evenly spaced points (0.5 to 1.0 steps by 1/64) and rejects any drop, because
        // the bisection assumes nits rise with brightness.
        for (int i = 1; i <= 32; i++) {
            float current = read(normalLimit + (traversed - normalLimit) * i / 32f);
            if (current < previous) throw new IllegalStateException("Physical nit mapping is not monotonic");
            previous = current;
        }
        // An outdoor limit of zero, or one at or above the top nit reading, keeps the full
        // traversed level.
        float result = traversed;
        if (outdoorNits > 0d) {
            if (outdoorNits < min)
                throw new IllegalArgumentException("\u6237\u5916\u4eae\u5ea6\u4e0a\u9650\u4f4e\u4e8e\u672c\u673a\u6700\u5c0f\u4eae\u5ea6");
            if (outdoorNits < max) {
                float low = normalLimit, high = traversed;
                // low always holds a level within the limit, since read(normalLimit) = min <=
                // outdoorNits. The loop ends after 26 halvings or when the two bounds are adjacent
                // floats.
                for (int i = 0; i < 26; i++) {
                    float next = low + (high - low) / 2f;
                    if (next == low || next == high) break;
                    if (read(next) <= outdoorNits) low = next;
                    else high = next;
                }
                if (low <= 0f) throw new IllegalArgumentException(
                        "\u6237\u5916\u4eae\u5ea6\u4e0a\u9650\u4f4e\u4e8e\u672c\u673a\u6700\u5c0f\u4eae\u5ea6");
                if (read(low) > outdoorNits)
                    throw new IllegalStateException("Physical nit limit verification failed");
                result = low;
            }
        }
        requested = outdoorNits;
        minimum = normalLimit;
        maximum = traversed;
        minimumNit = min;
        maximumNit = max;
        return brightness = result;
    }
}

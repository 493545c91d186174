package top.pribenix.lumacurve.refactor;

/**
 * A base brightness curve in logical nits: either the factory's four knees, each scaled by its
 * factor and raised to the floor, or a free list of points. The points rise with lux and stay
 * inside [min, max]; anything else is refused, so a plan that exists is safe to apply.
 */
final class CurvePlan {
    private final float[] lux;
    private final float[] nits;

    CurvePlan(float[] lux, float[] nits, float min, float max, float[] factors) {
        this(lux, nits, min, max, factors, 0f);
    }

    CurvePlan(float[] lux, float[] nits, float min, float max, float[] factors, float floor) {
        if (lux == null || nits == null || factors == null || lux.length != 4
                || nits.length != 4 || factors.length != 4) {
            throw new IllegalArgumentException("需要四个曲线拐点与四个曲线参数");
        }
        // The factory knees pass the same checks as the scaled result.
        check(lux, nits, min, max);
        if (!(floor >= 0f && floor <= max)) throw new IllegalArgumentException("曲线最低亮度无效");
        float[] scaled = new float[4];
        for (int i = 0; i < 4; i++) {
            if (!(factors[i] > 0f) || !Float.isFinite(factors[i])) {
                throw new IllegalArgumentException("曲线参数必须为正数");
            }
            scaled[i] = Math.min(max, Math.max(min, Math.max(floor, nits[i] * factors[i])));
        }
        check(lux, scaled, min, max);
        this.lux = lux.clone();
        this.nits = scaled;
    }

    private CurvePlan(float[] lux, float[] nits) {
        this.lux = lux.clone();
        this.nits = nits.clone();
    }

    /** A free point list, e.g. a saved base curve, checked against the same rules. */
    static CurvePlan points(float[] lux, float[] nit, float min, float max) {
        if (lux == null || nit == null || lux.length != nit.length || lux.length < 2) {
            throw new IllegalArgumentException("曲线节点数量无效");
        }
        check(lux, nit, min, max);
        return new CurvePlan(lux, nit);
    }

    private static void check(float[] lux, float[] nit, float min, float max) {
        if (!Float.isFinite(min) || !(min >= 0f) || !(max > min)) {
            throw new IllegalArgumentException("曲线亮度范围无效");
        }
        for (int i = 0; i < lux.length; i++) {
            if (!Float.isFinite(lux[i]) || lux[i] < 0f || i > 0 && lux[i] <= lux[i - 1]) {
                throw new IllegalArgumentException("曲线照度必须从零以上严格递增");
            }
            if (!Float.isFinite(nit[i]) || nit[i] < min || nit[i] > max) {
                throw new IllegalArgumentException("曲线亮度超出本机范围");
            }
            if (i > 0 && nit[i] < nit[i - 1]) {
                throw new IllegalArgumentException("曲线亮度不能随照度升高而降低");
            }
        }
    }

    float[] lux() {
        return lux.clone();
    }

    float[] nits() {
        return nits.clone();
    }

    /** Linear between points, held at the end values outside them. */
    float at(float input) {
        if (input <= lux[0]) return nits[0];
        for (int i = 1; i < lux.length; i++) {
            if (input <= lux[i]) {
                return nits[i - 1] + (nits[i] - nits[i - 1]) * (input - lux[i - 1]) / (lux[i] - lux[i - 1]);
            }
        }
        return nits[nits.length - 1];
    }

    /** Parses the stored "a,b,c,d" form; each factor must be a positive number. */
    static float[] factors(String text) {
        String[] parts = text == null ? new String[0] : text.split(",", -1);
        if (parts.length != 4) throw new IllegalArgumentException("需要四个曲线参数");
        float[] result = new float[4];
        for (int i = 0; i < 4; i++) {
            try {
                result[i] = Float.parseFloat(parts[i].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("曲线参数无效");
            }
            if (!(result[i] > 0f) || !Float.isFinite(result[i])) {
                throw new IllegalArgumentException("曲线参数必须为正数");
            }
        }
        return result;
    }

    static String encode(float[] factors) {
        StringBuilder out = new StringBuilder();
        for (float factor : factors) {
            if (out.length() > 0) out.append(',');
            out.append(factor == Math.rint(factor) ? String.valueOf((long) factor) : String.valueOf(factor));
        }
        return out.toString();
    }

    /** curve_floor_nit: absent is 0 (no floor); otherwise a finite number of nits, not negative. */
    static float floor(Object value) {
        if (value == null) return 0f;
        if (!(value instanceof Number) || !(((Number) value).floatValue() >= 0f)
                || !Float.isFinite(((Number) value).floatValue())) {
            throw new IllegalArgumentException("曲线最低亮度无效");
        }
        return ((Number) value).floatValue();
    }
}

package top.pribenix.lumacurve.refactor;

/**
 * The full lux-to-nit curve of the physical mapping route, with more points than the four knees
 * of a CurvePlan. Its nits may lie outside the calibrated range; reshape brings them inside.
 */
final class TraditionalCurve {
    private final float[] lux;
    private final float[] nit;

    TraditionalCurve(float[] lux, float[] nit) {
        if (lux == null || nit == null || lux.length != nit.length || lux.length < 2) {
            throw new IllegalArgumentException("原生曲线节点数量无效");
        }
        for (int i = 0; i < lux.length; i++) {
            if (!Float.isFinite(lux[i]) || lux[i] < 0f || i > 0 && lux[i] <= lux[i - 1]
                    || !Float.isFinite(nit[i]) || nit[i] < 0f || i > 0 && nit[i] < nit[i - 1]) {
                throw new IllegalArgumentException("原生曲线必须随照度单调递增");
            }
        }
        this.lux = lux.clone();
        this.nit = nit.clone();
    }

    float[] lux() {
        return lux.clone();
    }

    float[] nit() {
        return nit.clone();
    }

    /**
     * Scales the curve by the four factors, spread evenly over its points from the first to the
     * last and interpolated between, then raises it to the floor and keeps it inside [min, max]
     * and rising. Factors of 1 with no floor only clamp.
     */
    float[] reshape(float min, float max, float[] factors, float floor) {
        if (!Float.isFinite(min) || !(min >= 0f) || !(max > min) || !Float.isFinite(max)
                || factors == null || factors.length != 4 || !(floor >= 0f) || !Float.isFinite(floor)) {
            throw new IllegalArgumentException("曲线参数无效");
        }
        for (float factor : factors) {
            if (!(factor > 0f) || !Float.isFinite(factor)) throw new IllegalArgumentException("曲线参数必须为正数");
        }
        float[] result = new float[nit.length];
        for (int i = 0; i < nit.length; i++) {
            float position = 3f * i / (nit.length - 1);
            int segment = Math.min(2, (int) position);
            float factor = factors[segment] + (factors[segment + 1] - factors[segment]) * (position - segment);
            float value = Math.min(max, Math.max(min, Math.max(floor, nit[i] * factor)));
            result[i] = i > 0 ? Math.max(result[i - 1], value) : value;
        }
        return result;
    }
}

package top.pribenix.lumacurve.refactor;

/** Turns a curve preset into the four factors a CurvePlan scales the factory knees by. */
final class CurveEditor {
    /** The presets of quick setup and the curve card: default, brighter (稍亮), softer (柔和). */
    static final float[][] PRESETS = {{1f, 1f, 1f, 1f}, {1.2f, 1.15f, 1.05f, 1f}, {0.7f, 0.8f, 0.95f, 1f}};

    /**
     * Each factory knee is multiplied, kept inside [floor, ceiling] and never below the knee
     * before it; the factor is the result over the factory nit, so multipliers of 1 give 1.
     */
    static float[] preset(float[] multipliers, float[] factoryNits, float floor, float ceiling) {
        if (multipliers == null || factoryNits == null || multipliers.length != 4 || factoryNits.length < 4
                || !(floor >= 0f) || !(ceiling > floor) || !Float.isFinite(ceiling)) {
            throw new IllegalArgumentException("本机基础曲线尚未就绪");
        }
        float[] factors = new float[4];
        float previous = floor;
        for (int i = 0; i < 4; i++) {
            float factory = factoryNits[i];
            if (!(factory > 0f) || !Float.isFinite(factory) || !(multipliers[i] > 0f)) {
                throw new IllegalArgumentException("本机基础曲线尚未就绪");
            }
            float nit = Math.max(previous, Math.min(ceiling, Math.max(floor, factory * multipliers[i])));
            factors[i] = nit / factory;
            previous = nit;
        }
        return factors;
    }
}

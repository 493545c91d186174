package top.pribenix.lumacurve.refactor;

/** Limits of the thermal relax option: the battery temperature that hands control back. */
final class ThermalPolicy {
    static void validate(float ceiling) {
        // 43 ℃ is the default and 50 ℃ the widest preset.
        if (!Float.isFinite(ceiling) || ceiling < 40f || ceiling > 50f) {
            throw new IllegalArgumentException("温控温度门槛须在 40–50℃");
        }
    }

    /** The cooling, in ℃ below the ceiling, before the relax is tried again. */
    static void validateCooling(float cooling) {
        if (!Float.isFinite(cooling) || cooling <= 0f || cooling > 10f) {
            throw new IllegalArgumentException("温控冷却幅度须在 0–10℃");
        }
    }
}

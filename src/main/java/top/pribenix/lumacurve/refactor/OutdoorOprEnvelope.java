/*
 * Caps a requested outdoor brightness using three reflected fields of a service object: an
 * availability flag, grayscale threshold bins and nit threshold bins. If none of the fields exist,
 * bound passes requests through as mapping_only. If only some exist, construction throws. On every
 * call, bound revalidates the arrays and converts the first, highest nit bin to a brightness
 * through a lazily built NitBrightnessLimit. It then clamps the request between the floor and that
 * limit. profile, error, maximumNit and maximumBrightness describe the outcome of the latest call.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Field;

/** Bounds outdoor brightness by the service's OPR envelope, when present. */
final class OutdoorOprEnvelope {
    final Object owner;
    final boolean present;
    final Field available, levels, nits;
    NitBrightnessLimit mapping;
    String profile = "unconfirmed", error = "";
    float maximumNit = Float.NaN, maximumBrightness = Float.NaN;

    OutdoorOprEnvelope(Object service) throws Exception {
        owner = service;
        available = find(service.getClass(), "mOprBrightnessControlAvailable");
        levels = find(service.getClass(), "mOprGrayscaleThreshold");
        nits = find(service.getClass(), "mOprNitThreshold");
        present = available != null || levels != null || nits != null;
        if (!present) { profile = "mapping_only"; return; }
        if (available == null || levels == null || nits == null)
            throw new IllegalStateException("Incomplete OPR envelope");
        OutdoorSdrScope.typed(service.getClass(), available.getName(), boolean.class);
        OutdoorSdrScope.typed(service.getClass(), levels.getName(), int[].class);
        OutdoorSdrScope.typed(service.getClass(), nits.getName(), int[].class);
    }

    /**
     * Returns null only for a missing field; other lookup exceptions propagate.
     */
    static Field find(Class<?> type, String name) throws Exception {
        try { return HookEntry.field(type, name); } catch (NoSuchFieldException absent) { return null; }
    }

    /**
     * Returns the floor when either input is invalid or when requested is not above the floor.
     * Levels must hold 1 to 128 strictly increasing values in 0..255. Nits must hold one more
     * entry, all positive and non-increasing, so nits[0] is the largest.
     */
    float bound(float requested, float floor, float previousNit, float currentNit) {
        if (!OutdoorPolicy.valid(requested) || !OutdoorPolicy.valid(floor)
                || requested <= floor) return floor;
        if (!present) return requested;
        try {
            if (!available.getBoolean(owner)) throw new IllegalStateException("OPR envelope inactive");
            int[] controlLevels = (int[]) levels.get(owner), controlNits = (int[]) nits.get(owner);
            if (controlLevels == null || controlNits == null
                    || controlLevels.length == 0 || controlLevels.length > 128
                    || controlNits.length != controlLevels.length + 1)
                throw new IllegalStateException("Invalid OPR envelope shape");
            for (int index = 0; index < controlLevels.length; index++) {
                if (controlLevels[index] < 0 || controlLevels[index] > 255
                        || index > 0 && controlLevels[index] <= controlLevels[index - 1])
                    throw new IllegalStateException("Invalid OPR grayscale bins");
            }
            for (int index = 0; index < controlNits.length; index++) {
                if (controlNits[index] <= 0
                        || index > 0 && controlNits[index] > controlNits[index - 1])
                    throw new IllegalStateException("Invalid OPR nit bins");
            }
            // Built once and reused. If construction throws, the catch returns the floor and the
            // next call tries again.
            if (mapping == null) mapping = new NitBrightnessLimit(owner);
            float oprLimit = mapping.resolve(controlNits[0], previousNit, currentNit);
            // Checked after resolve, so it compares against the maximumNit of the mapping that was
            // just used.
            if (controlNits[0] > mapping.maximumNit)
                throw new IllegalStateException("OPR envelope exceeds physical mapping");
            maximumNit = controlNits[0];
            maximumBrightness = oprLimit; profile = "native_opr_envelope"; error = "";
            // With requested 0.9 and floor 0.2, an oprLimit of 0.6 returns 0.6, and an oprLimit of
            // 0.1 returns 0.2.
            return Math.max(floor, Math.min(requested, oprLimit));
        } catch (Throwable unavailable) {
            // On any failure keep the native limit instead of raising brightness.
            profile = "native_limit_retained"; error = unavailable.toString();
            maximumBrightness = Float.NaN; maximumNit = Float.NaN;
            return floor;
        }
    }
}

/*
 * Probes a controller class by reflection once, caches one of two profiles, then uses the cached
 * members to decide for each controller instance whether an outdoor SDR adjustment is permitted.
 * resolve builds the profile under the class lock and records either the profile or the failure
 * text for that class, which profile and detail report. A class declaring a no-argument boolean
 * privacy guard gets the privacy-aware profile. Otherwise it must expose the full legacy OPR
 * member set and no privacy-related names. allows expects a controller of the class its profile
 * was resolved for.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class OutdoorSdrScope {
    /**
     * Both maps are touched only inside the synchronized static methods; a class sits in errors
     * only after a failed resolve and leaves it once a later resolve succeeds.
     */
    static final Map<Class<?>, OutdoorSdrScope> profiles = new HashMap<>();
    static final Map<Class<?>, String> errors = new HashMap<>();

    final Method hdr;
    final Method legal;
    final Method privacy;
    final Field automatic;
    final Field available;
    final Field ambient;
    final Field grayscale;
    final Field nits;
    final Field thresholds;
    final Field maxNit;
    final Field config;
    final String name;

    /**
     * Every lookup throws on mismatch, so a partially matching class never yields a profile; each
     * branch nulls the other branch's members, and allows picks its path from whether privacy is
     * null.
     */
    private OutdoorSdrScope(Class<?> target) throws Exception {
        hdr = HbmAccess.method(target, "isHdrScene", boolean.class);
        automatic = typed(target, "mAutoBrightnessEnable", boolean.class);

        Method documentedGuard = null;
        // getDeclaredMethod sees only methods declared on target itself, so an inherited guard
        // falls through to the legacy checks.
        try { documentedGuard = target.getDeclaredMethod("shouldUsePrivacyOprBrightness"); }
        catch (NoSuchMethodException ignored) { }
        if (documentedGuard != null) {
            if (documentedGuard.getReturnType() != boolean.class ||
                    Modifier.isStatic(documentedGuard.getModifiers()))
                throw new IllegalStateException("Unexpected privacy guard signature");
            documentedGuard.setAccessible(true);
            privacy = documentedGuard;
            name = "privacy_aware";
            legal = null; available = null; ambient = null; grayscale = null;
            nits = null; thresholds = null; maxNit = null; config = null;
            return;
        }

        // Without the privacy guard, any partial privacy-aware members mean an unknown interface.
        for (Class<?> owner = target; owner != null && owner != Object.class;
             owner = owner.getSuperclass()) {
            for (Field field : owner.getDeclaredFields()) rejectPrivacy(field.getName());
            for (Method method : owner.getDeclaredMethods()) rejectPrivacy(method.getName());
        }
        // These two lookups, like the field checks on 63 and 64, are kept only to throw when the
        // member is absent or mistyped; their results are discarded.
        HbmAccess.method(target, "getRestrictedOprBrightness", float.class, float.class);
        HbmAccess.method(target, "resetScreenGrayscaleState", void.class);
        legal = HbmAccess.method(target, "isGrayScaleLegal", boolean.class, float.class);

        available = typed(target, "mOprBrightnessControlAvailable", boolean.class);
        grayscale = typed(target, "mCurrentGrayScale", float.class);
        thresholds = typed(target, "mOprGrayscaleThreshold", int[].class);
        nits = typed(target, "mOprNitThreshold", int[].class);
        ambient = typed(target, "mOprAmbientLuxThreshold", int.class);
        maxNit = typed(target, "mOprMaxNitThreshold", int.class);
        typed(target, "mPendingResetGrayscaleStateForOpr", boolean.class);
        typed(target, "mAppliedMaxOprBrightness", float.class);
        config = HookEntry.field(target, "mDisplayDeviceConfig");
        // The type is compared by name rather than by Class identity, so no reference to that
        // class is needed here.
        if (!config.getType().getName().equals("com.android.server.display.DisplayDeviceConfig"))
            throw new IllegalStateException("Unknown OPR display configuration");
        privacy = null;
        name = "legacy_opr";
    }

    /**
     * The declared type must match exactly and the field must be an instance field, so an Integer
     * field requested as int is rejected.
     */
    static Field typed(Class<?> target, String name, Class<?> type) throws Exception {
        Field field = HookEntry.field(target, name);
        if (field.getType() != type || Modifier.isStatic(field.getModifiers()))
            throw new IllegalStateException("Unexpected SDR field: " + name);
        return field;
    }

    /**
     * Matching is case-insensitive and anywhere in the name, so both getPrivacyState and
     * mUhbmLevel would reject the class.
     */
    static void rejectPrivacy(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.contains("privacy") || lower.contains("uhbm") ||
                lower.contains("boostmultiplier") || lower.contains("boosttargetnit"))
            throw new IllegalStateException("Incomplete privacy-aware OPR interface");
    }

    static synchronized OutdoorSdrScope resolve(Class<?> target) throws Exception {
        OutdoorSdrScope cached = profiles.get(target);
        // Failures are not cached, so every resolve for a failing class retries construction and
        // rethrows.
        if (cached != null) return cached;
        try {
            OutdoorSdrScope resolved = new OutdoorSdrScope(target);
            profiles.put(target, resolved);
            errors.remove(target);
            return resolved;
        } catch (Exception e) {
            errors.put(target, e.toString());
            throw e;
        }
    }

    static synchronized String profile(Class<?> target) {
        OutdoorSdrScope profile = profiles.get(target);
        return profile == null ? "unsupported" : profile.name;
    }

    static synchronized String detail(Class<?> target) {
        String reason = errors.get(target);
        return reason == null ? "" : reason;
    }

    boolean allows(Object controller) throws Exception {
        // The HDR check must return exactly Boolean.FALSE; a null or non-boolean result denies.
        if (!automatic.getBoolean(controller) || !Boolean.FALSE.equals(hdr.invoke(controller)))
            return false;
        // For the privacy-aware profile, the guard alone decides, and only a false result allows.
        if (privacy != null) return Boolean.FALSE.equals(privacy.invoke(controller));
        if (!available.getBoolean(controller) || config.get(controller) == null ||
                ambient.getInt(controller) < 0 || maxNit.getInt(controller) <= 0)
            return false;
        float value = grayscale.getFloat(controller);
        if (!Float.isFinite(value) || !Boolean.TRUE.equals(legal.invoke(controller, value)))
            return false;
        int[] levels = (int[]) thresholds.get(controller);
        int[] nitLevels = (int[]) nits.get(controller);
        // There must be one more nit threshold than grayscale thresholds, e.g. 3 grayscale
        // thresholds need 4 nit thresholds.
        if (levels == null || nitLevels == null || levels.length == 0 || levels.length > 128 ||
                nitLevels.length != levels.length + 1) return false;
        // Grayscale thresholds must strictly increase; nit thresholds must not increase.
        for (int i = 0; i < levels.length; i++)
            if (levels[i] < 0 || (i > 0 && levels[i] <= levels[i - 1])) return false;
        // Each nit must lie in 1..20000 and must not exceed the previous one, so {800,600,600,400}
        // passes and {800,900} fails.
        for (int i = 0; i < nitLevels.length; i++)
            if (nitLevels[i] <= 0 || nitLevels[i] > 20000 || (i > 0 && nitLevels[i] > nitLevels[i - 1])) return false;
        return true;
    }
}

/*
 * Inspects, through reflection, the display power controller behind a hook owner to decide whether
 * the current brightness output comes from automatic brightness. read builds a Binding. It prefers
 * a getLastSelectedStrategy method found anywhere in the controller's class hierarchy. Otherwise
 * it checks the automatic strategy, the automatic controller they share and the BrightnessReason
 * constants, then caches getters and a mask of cosmetic modifier bits. Binding.automatic invokes
 * those cached handles on the captured objects, and name, profile and physical wrap the result for
 * a HookRuntime, each calling read afresh.
 */
package top.pribenix.lumacurve.refactor;

import android.view.Display;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class OutdoorOutputAccess {
    /**
     * Reflected handles and objects captured by read. Which fields are filled depends on the path
     * read took, and automatic relies on that split.
     */
    static final class Binding {
        Object displayPowerController;
        Object strategy;
        Object reason;
        Object pendingReason;
        Method selectedMethod;
        Method autoBrightnessEnabledMethod;
        Method useMethod;
        Method hasAppliedMethod;
        Method getReasonMethod;
        Method getModifierMethod;
        int automaticReason;
        int cosmeticModifiers;
        /**
         * Either "selected_strategy" or "automatic_strategy2_reason", naming the path read
         * returned through.
         */
        String profile;

        /**
         * On the selected-strategy path, only the simple class name of the returned strategy
         * counts. Otherwise every check must hold, and && stops at the first false one. The
         * modifier test passes only if no bits outside the cosmetic mask are set: with a mask of
         * 0b0110, modifier 0b0100 gives 0, but 0b1000 does not.
         */
        boolean automatic() throws Exception {
            if (selectedMethod != null) {
                Object selected = selectedMethod.invoke(displayPowerController);
                return selected != null && selected.getClass().getSimpleName()
                        .equals("AutomaticBrightnessStrategy");
            }
            return (Boolean) autoBrightnessEnabledMethod.invoke(strategy)
                    && (Boolean) useMethod.invoke(strategy)
                    && (Boolean) hasAppliedMethod.invoke(strategy)
                    && (Integer) getReasonMethod.invoke(reason) == automaticReason
                    && (Integer) getReasonMethod.invoke(pendingReason) == automaticReason
                    && ((Integer) getModifierMethod.invoke(reason) & ~cosmeticModifiers) == 0
                    && ((Integer) getModifierMethod.invoke(pendingReason) & ~cosmeticModifiers) == 0;
        }
    }

    /**
     * Requires an exact type match, so a subtype is rejected, and an instance field. An "ABI"
     * exception marks a layout that does not match what is expected.
     */
    static Field field(Object owner, String name, Class<?> type) throws Exception {
        Field field = HookEntry.field(owner.getClass(), name);
        if (field.getType() != type || Modifier.isStatic(field.getModifiers())) {
            throw new NoSuchFieldException(name + " ABI");
        }
        return field;
    }

    /**
     * getDeclaredMethod searches only the given class, so inherited methods are not found. Only
     * no-argument methods are looked up.
     */
    static Method method(Class<?> owner, String name, Class<?> type) throws Exception {
        Method method = owner.getDeclaredMethod(name);
        if (method.getReturnType() != type || Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(name + " ABI");
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * The field must be a static int, so it is read with a null receiver.
     */
    static int constant(Class<?> owner, String name) throws Exception {
        Field field = HookEntry.field(owner, name);
        if (field.getType() != int.class || !Modifier.isStatic(field.getModifiers())) {
            throw new NoSuchFieldException(name + " ABI");
        }
        return field.getInt(null);
    }

    static Binding read(Object owner) throws Exception {
        Binding binding = new Binding();
        binding.displayPowerController = HookEntry.get(owner, "mDisplayPowerController");
        if (binding.displayPowerController == null) throw new IllegalStateException("Display controller not ready");

        // Walks up the superclasses until the method turns up or the chain ends at null.
        Method selectedMethod = null;
        for (Class<?> current = binding.displayPowerController.getClass();
             current != null && selectedMethod == null;
             current = current.getSuperclass()) {
            try {
                selectedMethod = current.getDeclaredMethod("getLastSelectedStrategy");
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (selectedMethod != null) {
            // The result is compared by class name, so a primitive return cannot serve.
            if (selectedMethod.getReturnType().isPrimitive() || Modifier.isStatic(selectedMethod.getModifiers())) {
                throw new NoSuchMethodException("getLastSelectedStrategy ABI");
            }
            selectedMethod.setAccessible(true);
            binding.selectedMethod = selectedMethod;
            // Returns early, leaving strategy, reason and the other getters null; automatic never
            // touches them on this path.
            binding.profile = "selected_strategy";
            return binding;
        }

        binding.profile = "automatic_strategy2_reason";
        binding.strategy = HookEntry.get(binding.displayPowerController, "mAutomaticBrightnessStrategy");
        if (binding.strategy == null) throw new IllegalStateException("Automatic strategy not ready");
        // Matches the exact runtime class name, so subclasses are rejected.
        if (!binding.strategy.getClass().getName()
                .equals("com.android.server.display.brightness.strategy.AutomaticBrightnessStrategy2")) {
            throw new NoSuchFieldException("Verified AutomaticBrightnessStrategy2 missing");
        }
        // Only the default logical display, id 0, is accepted.
        if (field(binding.strategy, "mDisplayId", int.class).getInt(binding.strategy) != Display.DEFAULT_DISPLAY) {
            throw new IllegalArgumentException("Not the logical primary display");
        }
        Object automaticController = HookEntry.get(binding.displayPowerController, "mAutomaticBrightnessController");
        Object implementation = HookEntry.get(owner, "mAutomaticBrightnessControllerImpl");
        // Identity comparisons: the controller, the strategy and the implementation object must
        // all hold the very same automatic controller instance.
        if (automaticController == null
                || HookEntry.get(binding.strategy, "mAutomaticBrightnessController") != automaticController
                || HookEntry.get(implementation, "mAutomaticBrightnessController") != automaticController) {
            throw new IllegalArgumentException("Automatic controller ownership mismatch");
        }
        binding.autoBrightnessEnabledMethod = method(binding.strategy.getClass(), "isAutoBrightnessEnabled", boolean.class);
        binding.useMethod = method(binding.strategy.getClass(), "shouldUseAutoBrightness", boolean.class);
        binding.hasAppliedMethod = method(binding.strategy.getClass(), "hasAppliedAutoBrightness", boolean.class);
        binding.reason = HookEntry.get(binding.displayPowerController, "mBrightnessReason");
        binding.pendingReason = HookEntry.get(binding.displayPowerController, "mBrightnessReasonTemp");
        if (binding.reason == null || binding.pendingReason == null) throw new IllegalStateException("Output reason not ready");
        Class<?> reasonType = binding.reason.getClass();
        if (reasonType != binding.pendingReason.getClass()
                || !reasonType.getName().equals("com.android.server.display.brightness.BrightnessReason")) {
            throw new NoSuchFieldException("Output reason ABI");
        }
        binding.getReasonMethod = method(reasonType, "getReason", int.class);
        binding.getModifierMethod = method(reasonType, "getModifier", int.class);
        binding.automaticReason = constant(reasonType, "REASON_AUTOMATIC");
        // A non-positive value is rejected.
        if (binding.automaticReason <= 0) throw new NoSuchFieldException("Automatic reason identity");
        // If any other reason had the same value, comparing getReason against automaticReason
        // could not tell them apart.
        for (String name : new String[] { "REASON_MANUAL", "REASON_OVERRIDE", "REASON_DOZE", "REASON_BOOST" }) {
            if (constant(reasonType, name) == binding.automaticReason) {
                throw new NoSuchFieldException("Aliased " + name);
            }
        }
        for (String name : new String[] { "MODIFIER_BCBC", "MODIFIER_OPR", "MODIFIER_PEAK" }) {
            int modifier = constant(reasonType, name);
            // Each cosmetic modifier must be a single bit that is not yet in the mask. 4 & 3 is 0
            // and passes, while 6 & 5 is 4 and fails.
            if (modifier <= 0 || (modifier & (modifier - 1)) != 0
                    || (binding.cosmeticModifiers & modifier) != 0) {
                throw new NoSuchFieldException("Aliased " + name);
            }
            binding.cosmeticModifiers |= modifier;
        }
        // These modifiers must stay outside the mask, so any of them being present makes automatic
        // return false.
        for (String name : new String[] {
                "MODIFIER_THERMAL", "MODIFIER_HDR", "MODIFIER_DIMMED",
                "MODIFIER_LOW_POWER", "MODIFIER_THROTTLED"
        }) {
            if ((constant(reasonType, name) & binding.cosmeticModifiers) != 0) {
                throw new NoSuchFieldException("Protected " + name);
            }
        }
        return binding;
    }

    /**
     * Any failure, including a failed read, yields null rather than a name.
     */
    static String name(HookRuntime runtime) {
        try {
            return read(runtime.owner).automatic() ? "AutomaticBrightnessStrategy" : "OtherBrightnessOutput";
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike name, exceptions from read reach the caller.
     */
    static String profile(HookRuntime runtime) throws Exception {
        return read(runtime.owner).profile;
    }

    static long physical(HookRuntime runtime) {
        try {
            String unique = (String) HookEntry.get(
                    HookEntry.get(runtime.owner, "mDisplayPowerController"), "mUniqueDisplayId");
            // Accepts only "local:" followed by 1 to 19 digits. Nineteen digits can exceed
            // Long.MAX_VALUE; parseLong then throws, and the catch below returns 0.
            if (unique != null && unique.matches("local:[0-9]{1,19}")) {
                // "local:" is six characters, so "local:123" yields 123.
                long id = Long.parseLong(unique.substring(6));
                // Zero maps to 0, the same value used for every failure.
                return id > 0L ? id : 0L;
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }
}

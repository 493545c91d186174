/*
 * Abstract base for a system curve engine that the configured brightness curve is written into. It
 * holds the factory knees, the logical-nit range and the saved base curve, and it builds proposed
 * plans from them through SavedCurve.plan. Subclasses supply the field reads behind get and every
 * engine operation: reading, configuring, clearing memory and verifying.
 */
package top.pribenix.lumacurve.refactor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A system curve engine the configured curve is written into. The range is in logical nits; the
 * subclass sets the four factory knees.
 */
abstract class CurveBackend {
    float[] factoryLux, factoryNit;
    /**
     * Every plan that proposed builds is bounded by this range.
     */
    float min, max;
    /**
     * The saved base curve of the configuration, or null.
     */
    SavedCurve savedBase;

    CurveBackend(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /**
     * get's result is cast to Number, so a value that is not a number throws ClassCastException.
     */
    float number(String name) throws Exception {
        return ((Number) get(name)).floatValue();
    }

    int integer(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /**
     * Reads the saved base and the factory knees as they stand when called, so the subclass should
     * have set the knees first.
     */
    CurvePlan proposed(float[] factors, float floor) {
        return SavedCurve.plan(savedBase, factoryLux, factoryNit, min, max, factors, floor);
    }

    /**
     * False unless a subclass overrides it.
     */
    boolean persistentMemorySupported() {
        return false;
    }

    abstract Object get(String name) throws Exception;
    abstract String name();
    abstract String compatibilityRoute();
    abstract Object target();
    abstract CurvePlan plan();
    abstract boolean savedCurveSupported();
    abstract boolean memoryHandoverSupported();
    abstract int manualPointCapacity();
    abstract JSONArray manualPoints() throws Exception;
    abstract float currentAt(float lux) throws Exception;
    abstract float[] currentLux() throws Exception;
    abstract float[] currentNit() throws Exception;
    abstract void configure(float[] factors) throws Exception;
    abstract void configure(float[] factors, float floor) throws Exception;
    abstract void clearMemory() throws Exception;
    abstract void afterReset() throws Exception;
    abstract boolean reconcile() throws Exception;
    abstract void putVerification(JSONObject result) throws Exception;
}

package top.pribenix.lumacurve.refactor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The anchor family of the refactor engine. Only its marker members are known (RefactorProfiles),
 * not how its curve is stored, so it refuses the engine and the runtime reports the curve as
 * unavailable rather than writing fields it cannot check.
 */
final class RefactorAdapter extends CurveBackend {
    RefactorAdapter(Object engine, float min, float max) {
        super(min, max);
        throw new UnsupportedOperationException("Refactor 锚点曲线接口未知：" + engine.getClass().getName());
    }

    private static UnsupportedOperationException unknown() {
        return new UnsupportedOperationException("Refactor 锚点曲线接口未知");
    }

    @Override Object get(String name) { throw unknown(); }
    @Override String name() { return "refactor"; }
    @Override String compatibilityRoute() { return "refactor"; }
    @Override Object target() { throw unknown(); }
    @Override CurvePlan plan() { return null; }
    @Override boolean savedCurveSupported() { return false; }
    @Override boolean memoryHandoverSupported() { return false; }
    @Override int manualPointCapacity() { return 0; }
    @Override JSONArray manualPoints() { throw unknown(); }
    @Override float currentAt(float lux) { throw unknown(); }
    @Override float[] currentLux() { throw unknown(); }
    @Override float[] currentNit() { throw unknown(); }
    @Override void configure(float[] factors) { throw unknown(); }
    @Override void configure(float[] factors, float floor) { throw unknown(); }
    @Override void clearMemory() { throw unknown(); }
    @Override void afterReset() { throw unknown(); }
    @Override boolean reconcile() { throw unknown(); }
    @Override void putVerification(JSONObject result) { throw unknown(); }
}

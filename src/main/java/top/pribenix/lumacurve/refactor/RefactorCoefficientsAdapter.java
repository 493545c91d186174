/*
 * Installs a four-knee brightness curve into a reflected engine object by rewriting its nine-value
 * coefficient arrays and the matching entries of its 22-value logical curves. The constructor
 * checks the target's declared fields and methods, derives the factory knees from the default
 * coefficients, and evaluates them through the engine's calculateBrt. configure builds a plan and
 * snapshots every array and scalar. It then invokes the engine reset and afterReset to write
 * coefficients, rolling all of it back on failure. reconcile later restores the installed
 * coefficients if they were overwritten, and refuses to touch arrays that match neither the
 * original nor the installed values.
 */
package top.pribenix.lumacurve.refactor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RefactorCoefficientsAdapter extends CurveBackend {
    /**
     * Nine-value coefficient arrays; index 0 names the default set used as the ownership baseline,
     * and all three receive the same installed coefficients.
     */
    private static final String[] DOUBLES = {
        "mDefaultLuxToLogicalNit",
        "mLuxToLogicalNit",
        "mGoodLuxToLogicalNit"
    };
    /**
     * mLogicalData must hold 9 floats and the other two 22.
     */
    private static final String[] FLOATS = {"mLogicalCurve", "mGoodLogicalCurve", "mLogicalData"};
    /**
     * Saved before configure changes anything and restored on rollback.
     */
    private static final String[] SCALARS = {"mUserLux", "mUserLogicalNit", "mIsHaveGoodCurve"};

    private final Object target;
    /**
     * Accessible fields cached by name, filled lazily by field().
     */
    private final Map<String, Field> fields = new HashMap<>();
    private final Method reset;
    private final Method calculate;
    /**
     * Clone of the default coefficients taken at construction; restored when the plan is cleared
     * and used to tell factory data from foreign data.
     */
    private final double[] original;
    /**
     * Installed plan, or null while the factory curve is in effect.
     */
    private CurvePlan active;
    /**
     * Coefficients last written by afterReset; null while no plan is installed.
     */
    private double[] installed;
    /**
     * Factors and floor of the current plan, kept so clearMemory can reinstall the same plan.
     */
    private float[] factors;
    private float floor;
    /**
     * Count of rewrites done by reconcile, reported by putVerification.
     */
    private long repairs;

    RefactorCoefficientsAdapter(Object target, float min, float max) throws Exception {
        super(min, max);
        this.target = target;
        validateClass(target.getClass());
        // Any display id other than 0 fails construction.
        if (integer("mDisplayId") != 0) {
            throw new IllegalArgumentException("仅接入内置主屏");
        }
        this.reset = method(target.getClass(), "resetDefaultSpline", void.class);
        this.calculate = method(target.getClass(), "calculateBrt",
            double.class, float.class, double[].class);
        // Runs before original is cloned, so a missing, shared or non-finite array fails here.
        validateArrays();
        original = ((double[]) get(DOUBLES[0])).clone();
        // The baseline must start at zero, have increasing knee lux at indices 2 and 5, and a
        // positive slope at index 8, which the next step divides by.
        if (!Float.isFinite(min) || !Float.isFinite(max)
            || min < 0f || max <= min
            || original[0] != 0d
            || original[2] <= 0d || original[5] <= original[2]
            || original[8] <= 0d) {
            throw new IllegalArgumentException("Refactor 系数基准无效");
        }
        // 沿第三段斜率外推到逻辑上限，得到第四个拐点的照度。
        double fourthLux = original[5]
            + (max - original[7]) / original[8];
        // For example original[5]=1000, original[7]=300, original[8]=0.1 and max=500 give 1000 +
        // 200/0.1 = 3000 lux; with a positive slope the result is not above original[5] only when
        // max is not above original[7].
        if (!Double.isFinite(fourthLux)
            || fourthLux <= original[5]
            || fourthLux > Float.MAX_VALUE) {
            throw new IllegalArgumentException("无法读取本机逻辑曲线上限坐标");
        }
        factoryLux = new float[] {
            0f, (float) original[2], (float) original[5], (float) fourthLux
        };
        // Each knee nit comes from calculateBrt on the original coefficients; at() rejects values
        // outside min..max, and limitedLux passes input through because no plan is active yet.
        factoryNit = new float[] {
            at(original, factoryLux[0]), at(original, factoryLux[1]),
            at(original, factoryLux[2]), at(original, factoryLux[3])
        };
        /* 工厂曲线须通过与受控曲线相同的边界校验。 */
        new CurvePlan(factoryLux, factoryNit, min, max,
            new float[] {1f, 1f, 1f, 1f});
        // The first segment runs from (0, [1]) to ([2], [3]), so evaluating it at [2] must match
        // calculateBrt there. The extrapolated fourth knee must also land on max.
        boolean continuous =
            close(original[1] + (original[3] - original[1])
                / (original[2] - original[0]) * original[2], factoryNit[1])
            && close(factoryNit[3], max);
        if (!continuous) throw new IllegalArgumentException("Refactor 系数分段不连续");
    }

    /**
     * Requires each field as an instance field of exactly that type and each method with exactly
     * that signature; getDeclaredField and getDeclaredMethod throw when a name is absent, so
     * inherited members do not count.
     */
    static void validateClass(Class<?> clazz) throws Exception {
        for (String name : DOUBLES) require(clazz, name, double[].class);
        for (String name : FLOATS) require(clazz, name, float[].class);
        for (String name : new String[] {"mUserLux", "mUserLogicalNit"}) {
            require(clazz, name, float.class);
        }
        for (String name : new String[] {"mUseAutoBrightness", "mIsHaveGoodCurve"}) {
            require(clazz, name, boolean.class);
        }
        for (String name : new String[] {"mDisplayId", "mUserSerial"}) {
            require(clazz, name, int.class);
        }
        method(clazz, "resetDefaultSpline", void.class);
        method(clazz, "calculateBrt", double.class, float.class, double[].class);
        method(clazz, "getDefaultLogicalBrt", double.class, float.class);
        method(clazz, "getCurrentNit", float.class, float.class, float.class, boolean.class);
        method(clazz, "updateLogicalCurve", void.class, float.class, float.class);
        method(clazz, "shouldUseGoodCurve", void.class);
        method(clazz, "setAutoBrightnessState", void.class, boolean.class);
    }

    private static void require(Class<?> clazz, String name, Class<?> type) throws Exception {
        Field field = clazz.getDeclaredField(name);
        if (field.getType() != type || Modifier.isStatic(field.getModifiers())) {
            throw new IllegalArgumentException("Refactor 系数字段不兼容：" + name);
        }
    }

    /**
     * Looks up a declared instance method by exact parameter list, checks its return type and
     * makes it accessible.
     */
    private static Method method(Class<?> clazz, String name, Class<?> result,
                                 Class<?>... parameters) throws Exception {
        Method method = clazz.getDeclaredMethod(name, parameters);
        if (method.getReturnType() != result
            || Modifier.isStatic(method.getModifiers())) {
            throw new IllegalArgumentException("Refactor 系数接口不兼容：" + name);
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * Resolves on the target's concrete class and caches the accessible Field so later gets and
     * sets skip the lookup.
     */
    private Field field(String name) throws Exception {
        Field field = fields.get(name);
        if (field == null) {
            field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            fields.put(name, field);
        }
        return field;
    }

    @Override
    public Object get(String name) throws Exception {
        return field(name).get(target);
    }

    private void set(String name, Object value) throws Exception {
        field(name).set(target, value);
    }

    /**
     * All six arrays share one identity set, so two fields pointing at the same array object fail
     * even if lengths and values are fine.
     */
    private void validateArrays() throws Exception {
        Set<Object> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String name : DOUBLES) {
            double[] value = (double[]) get(name);
            if (value == null || value.length != 9 || !unique.add(value)) {
                throw new IllegalArgumentException("Refactor 系数容器不兼容：" + name);
            }
            for (double item : value) if (!Double.isFinite(item)) {
                throw new IllegalArgumentException("Refactor 系数不是有限值");
            }
        }
        for (String name : FLOATS) {
            float[] value = (float[]) get(name);
            int required = name.equals("mLogicalData") ? 9 : 22;
            if (value == null || value.length != required || !unique.add(value)) {
                throw new IllegalArgumentException("Refactor 状态容器不兼容：" + name);
            }
            for (float item : value) if (!Float.isFinite(item)) {
                throw new IllegalArgumentException("Refactor 状态不是有限值");
            }
        }
    }

    /**
     * Passes the lux through limitedLux first, then rejects engine results that are non-finite or
     * outside min..max.
     */
    private float at(double[] coefficients, float input) throws Exception {
        float value = ((Number) calculate.invoke(target,
            limitedLux(input, coefficients), coefficients)).floatValue();
        if (!Float.isFinite(value) || value < min || value > max) {
            throw new IllegalStateException("Refactor 返回超出逻辑范围的亮度");
        }
        return value;
    }

    /**
     * Uses reference equality, so arrays that are not target fields, such as the produced array in
     * afterReset, are never clamped.
     */
    float limitedLux(float input, double[] coefficients) throws Exception {
        if (active == null || factors == null || factors[3] >= 1f
            || !Float.isFinite(input)
            || input <= factoryLux[3]) return input;
        /* 第四段关闭时，系统系数数组上的照度钳制到第三段末端；
         * 其他系数保持原坐标。 */
        for (String name : DOUBLES) {
            if (coefficients == get(name)) return factoryLux[3];
        }
        return input;
    }

    @Override
    public String name() {
        return "refactor";
    }

    @Override
    public String compatibilityRoute() {
        return "refactor_coefficients";
    }

    @Override
    public Object target() {
        return target;
    }

    @Override
    public CurvePlan plan() {
        return active;
    }

    @Override
    public boolean savedCurveSupported() {
        return false;
    }

    @Override
    public boolean memoryHandoverSupported() {
        return false;
    }

    @Override
    public int manualPointCapacity() {
        return 1;
    }

    @Override
    public JSONArray manualPoints() throws Exception {
        /* 只导出最后一次输入锚点。 */
        float lux = number("mUserLux");
        float nit = number("mUserLogicalNit");
        JSONArray values = new JSONArray();
        // Nothing is exported when the stored lux is outside 0..top knee or the nit is outside
        // min..max.
        if (Float.isFinite(lux) && lux >= 0f && lux <= factoryLux[3]
            && Float.isFinite(nit) && nit >= min && nit <= max) {
            values.put(new JSONObject().put("lux", lux).put("value", nit));
        }
        return values;
    }

    @Override
    public float currentAt(float lux) throws Exception {
        // Negative or non-finite lux is rejected before reaching the engine.
        if (!Float.isFinite(lux) || lux < 0f) throw new IllegalArgumentException("照度无效");
        return at((double[]) get("mLuxToLogicalNit"), lux);
    }

    @Override
    public float[] currentLux() throws Exception {
        double[] current = (double[]) get("mLuxToLogicalNit");
        /* 第四段关闭时上限停在工厂第四拐点；否则沿第三段斜率外推到逻辑上限。 */
        float sourceTop = active != null && factors != null && factors[3] < 1f
            ? factoryLux[3] : current[8] > 0d
            ? (float) (current[5] + (max - current[7]) / current[8])
            : factoryLux[3];
        // Keeps the range at least as wide as the factory curve; e.g. current[5]=1000,
        // current[7]=300, current[8]=0.2 and max=500 give 2000, raised to a factory top of 3000.
        sourceTop = Math.max(factoryLux[3], sourceTop);
        if (!Float.isFinite(sourceTop) || current[2] <= 0d
            || current[5] <= current[2] || sourceTop <= current[5]) {
            throw new IllegalStateException("当前系数曲线坐标不兼容");
        }
        return new float[] {
            0f, (float) current[2], (float) current[5], sourceTop
        };
    }

    @Override
    public float[] currentNit() throws Exception {
        // Each nit is read back through calculateBrt on the live coefficients; when the fourth
        // segment is off, the top knee is evaluated at the clamped factory lux.
        float[] lux = currentLux();
        float[] nit = new float[lux.length];
        for (int index = 0; index < lux.length; index++) {
            nit[index] = currentAt(lux[index]);
        }
        return nit;
    }

    @Override
    public void configure(float[] factors) throws Exception {
        // Null factors restore the factory coefficients.
        configure(factors, 0f);
    }

    @Override
    public void clearMemory() throws Exception {
        // Reinstalls the current factors and floor through a full reset and rewrite; with no plan
        // it restores the factory coefficients.
        configure(factors, floor);
    }

    @Override
    public void configure(float[] factors, float floor) throws Exception {
        if (factors != null && factors.length != 4) {
            throw new IllegalArgumentException("需要四个曲线参数");
        }
        if (savedBase != null) {
            throw new IllegalArgumentException("此系数路线尚不支持记忆转基础曲线；已保存设置保持不变");
        }
        CurvePlan next = factors == null ? null : proposed(factors, floor);
        // 先校验计划能否转换成系数，再改动系统状态。
        if (next != null) coefficients(next);
        validateArrays();
        // The default array must exactly equal what this adapter last wrote, or the original when
        // nothing is installed; otherwise the call stops before any snapshot or write.
        if (!Arrays.equals((double[]) get(DOUBLES[0]), installed == null ? original : installed)) {
            throw new IllegalStateException("系统曲线基准已被其他所有者替换，停止覆盖");
        }
        // Both the array objects and copies of their contents are kept, so rollback can put old
        // values back into the same objects and re-point each field at them even if reset replaced
        // an array.
        Map<String, Object> arrays = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        for (String name : arrayNames()) {
            Object array = get(name);
            arrays.put(name, array);
            Object copy = java.lang.reflect.Array.newInstance(
                array.getClass().getComponentType(), java.lang.reflect.Array.getLength(array));
            System.arraycopy(array, 0, copy, 0, java.lang.reflect.Array.getLength(array));
            data.put(name, copy);
        }
        Map<String, Object> saved = new HashMap<>();
        for (String name : SCALARS) saved.put(name, get(name));
        CurvePlan oldPlan = active;
        double[] oldInstalled = installed;
        try {
            active = next;
            reset.invoke(target);
            if (next == null) {
                // Copies into the existing default array rather than replacing the field's array
                // object.
                System.arraycopy(original, 0, get(DOUBLES[0]), 0, 9);
                installed = null;
            } else {
                afterReset();
            }
            // Stored only after the install succeeds, so a failure leaves the previous factors for
            // clearMemory.
            this.factors = factors == null ? null : factors.clone();
            this.floor = factors == null ? 0f : floor;
        } catch (Throwable e) {
            active = oldPlan;
            installed = oldInstalled;
            for (String name : arrayNames()) {
                Object array = arrays.get(name);
                Object copy = data.get(name);
                System.arraycopy(copy, 0, array, 0, java.lang.reflect.Array.getLength(copy));
                set(name, array);
            }
            for (String name : SCALARS) set(name, saved.get(name));
            throw new IllegalStateException("系数曲线更新失败，已回滚", e);
        }
    }

    private static String[] arrayNames() {
        return new String[] {
            "mDefaultLuxToLogicalNit", "mLuxToLogicalNit", "mGoodLuxToLogicalNit",
            "mLogicalCurve", "mGoodLogicalCurve", "mLogicalData"
        };
    }

    /**
     * Produces the nine-value layout the constructor reads: nit[0] and nit[1] at 1 and 3, knee lux
     * at 2 and 5, the middle segment's intercept and end nit at 6 and 7, and the last slope at 8.
     * For lux {0,100,1000,3000} and nits {10,50,200,400} the middle slope is 150/900 ≈ 0.1667,
     * giving {0,10,100,50,0,1000,33.33,200,0.1}.
     */
    private double[] coefficients(CurvePlan plan) {
        float[] lux = plan.lux();
        float[] nit = plan.nits();
        // Throws before anything is written, since configure calls this ahead of any state change.
        for (int i = 1; i < nit.length; i++) {
            if (nit[i] <= nit[i - 1]) {
                throw new IllegalArgumentException("此原生拟合路线的相邻亮度必须递增，避免零斜率拟合");
            }
        }
        double slope = (nit[2] - nit[1]) / (double) (lux[2] - lux[1]);
        return new double[] {
            0d, nit[0], lux[1],
            nit[1], 0d, lux[2],
            nit[1] - slope * lux[1], nit[2],
            ((double) (nit[3] - nit[2])) / (lux[3] - lux[2])
        };
    }

    @Override
    public void afterReset() throws Exception {
        // With no plan, the engine's own reset values stay as they are.
        if (active == null) return;
        validateArrays();
        double[] data = (double[]) get(DOUBLES[0]);
        // Exact equality is required for the default array, while mLuxToLogicalNit only needs to
        // be close to a known set.
        if (!Arrays.equals(data, original) && !Arrays.equals(data, installed)) {
            throw new IllegalStateException("系统曲线所有权已改变");
        }
        double[] normal = (double[]) get("mLuxToLogicalNit");
        if (!same(normal, original) && !same(normal, installed)) {
            throw new IllegalStateException("重建后的系数不是已知原生基准，保留系统曲线");
        }
        // Before any write, the produced coefficients are run through calculateBrt at each factory
        // knee and must match the plan's value within close tolerance.
        double[] produced = coefficients(active);
        for (float lux : factoryLux) {
            if (!close(at(produced, lux), active.at(lux)))
                throw new IllegalStateException("系数曲线消费者读回不一致");
        }
        for (String name : DOUBLES) {
            System.arraycopy(produced, 0, get(name), 0, 9);
        }
        // Entries 0 to 7 take coefficients 0 to 7 and entry 21 takes the slope; entries 8 to 20
        // keep their values.
        for (String name : new String[] {"mLogicalCurve", "mGoodLogicalCurve"}) {
            float[] logical = (float[]) get(name);
            for (int i = 0; i < 8; i++) logical[i] = (float) produced[i];
            logical[21] = (float) produced[8];
        }
        // Set only after every write, so later ownership checks compare against what the arrays
        // really hold.
        installed = produced;
    }

    @Override
    public boolean reconcile() throws Exception {
        // Returns true only when it rewrote coefficients.
        if (active == null) return false;
        validateArrays();
        double[] data = (double[]) get(DOUBLES[0]);
        if (!Arrays.equals(data, installed) && !Arrays.equals(data, original)) {
            throw new IllegalStateException("系统曲线所有权已改变");
        }
        // With a non-factory install, a negative mUserLux and mLuxToLogicalNit back at the
        // original values, the whole install is redone rather than only the default array.
        if (!same(installed, original) && number("mUserLux") < 0f
            && same((double[]) get("mLuxToLogicalNit"), original)) {
            afterReset();
            repairs++;
            return true;
        }
        if (!Arrays.equals(data, installed)) {
            System.arraycopy(installed, 0, data, 0, 9);
            repairs++;
            return true;
        }
        return false;
    }

    /**
     * Tolerance is the larger of 0.0002 and 2e-6 times second; for second = 500 that allows 0.001.
     * Non-finite values never compare close.
     */
    private static boolean close(double first, double second) {
        return Double.isFinite(first) && Double.isFinite(second)
            && Math.abs(first - second) <= Math.max(0.0002, Math.abs(second) * 2e-6);
    }

    private static boolean same(double[] first, double[] second) {
        if (first == null || second == null || first.length != second.length) return false;
        for (int i = 0; i < first.length; i++) if (!close(first[i], second[i])) return false;
        return true;
    }

    @Override
    public void putVerification(JSONObject result) throws Exception {
        // baseline_fields_match is true with no plan active, otherwise only when the default array
        // is close to the installed coefficients.
        result.put("refactor_curve_verification", new JSONObject()
            .put("profile", "coefficients_9_22")
            .put("actual_base_coefficients", new JSONArray((double[]) get(DOUBLES[0])))
            .put("baseline_fields_match", active == null || same((double[]) get(DOUBLES[0]), installed))
            .put("repair_count", repairs)
            .put("manual_anchor_export", "last_input_only")
            .put("portable_memory_supported", false));
    }
}

/*
 * Turns a brightness status JSON into a curve Profile and the curve arrays used for display and
 * saving. read prefers a versioned contract object under KEY and checks its types and allowed
 * coordinate and interpolation pairs. Without that object, legacy infers a Profile from the
 * backend and route fields. curves calls read, then builds reference, baseline and current arrays
 * from factory data, a planned CurvePlan, a SavedCurve or applied base arrays, with later sources
 * replacing earlier ones. capture also calls read and returns a SavedCurve only when saving is
 * supported and a live manual curve is active.
 */
package top.pribenix.lumacurve.refactor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Compatibility facade for the curve contract and legacy curve state. */
final class CurveCompatibility {
    /**
     * Status key holding the versioned contract object that read checks before it falls back to
     * the legacy fields.
     */
    static final String KEY = "curve_contract";

    /**
     * Checked description of one curve path: the coordinate space its nits use, how nodes are
     * interpolated, whether saving is supported, and how many saved and live manual points apply.
     * Only read and legacy build it.
     */
    static final class Profile {
        final String coordinate;
        final String interpolation;
        final String description;
        final boolean strict;
        final boolean currentAvailable;
        final boolean save;
        /**
         * Upper bound on the saved node count, enforced by verifySaved; the legacy path sets 0
         * when saving is not supported.
         */
        final int savedLimit;
        final int liveCount;

        Profile(String coordinate, String interpolation, String description, boolean strict,
                boolean currentAvailable, boolean save, int savedLimit, int liveCount) {
            this.coordinate = coordinate;
            this.interpolation = interpolation;
            this.description = description;
            this.strict = strict;
            this.currentAvailable = currentAvailable;
            this.save = save;
            this.savedLimit = savedLimit;
            this.liveCount = liveCount;
        }
    }

    /**
     * Parallel lux and nit arrays: reference is the factory curve, baseline is the active, applied
     * or planned base, and current holds the live anchors. current stays null when it is
     * unavailable.
     */
    static final class Curves {
        float[] referenceLux;
        float[] referenceNit;
        float[] baselineLux;
        float[] baselineNit;
        float[] currentLux;
        float[] currentNit;
    }

    /**
     * A missing last_pipeline object counts as the normal pipeline, so the result is false only
     * when a recorded route differs from the expected one.
     */
    static boolean normalPipeline(JSONObject agent, String route) {
        JSONObject pipeline = agent.optJSONObject("last_pipeline");
        return pipeline == null || route.equals(pipeline.optString("route"));
    }

    /**
     * Builds the schema 1 contract that read accepts under KEY, so these field names must match
     * the ones read checks.
     */
    static JSONObject descriptor(String coordinate, String interpolation,
            String description, boolean strict, boolean currentAvailable, boolean save, int savedLimit,
            int liveCount) throws JSONException {
        return new JSONObject()
                .put("schema", 1)
                .put("coordinate", coordinate)
                .put("interpolation", interpolation)
                .put("memory_description", description)
                .put("strict_order", strict)
                .put("current_available", currentAvailable)
                .put("save_supported", save)
                .put("saved_point_limit", savedLimit)
                .put("live_count", liveCount);
    }

    /**
     * A null status or an invalid contract throws IllegalArgumentException, and any JSONException,
     * including one for a missing key, is wrapped the same way.
     */
    static Profile read(JSONObject status) {
        if (status == null)
            throw new IllegalArgumentException("曲线状态尚未就绪");
        if (status.has(KEY)) {
            try {
                JSONObject value = status.getJSONObject(KEY);
                // The flags are checked with instanceof because getBoolean also accepts the
                // strings "true" and "false".
                if (integer(value, "schema") != 1
                        || !(value.get("strict_order") instanceof Boolean)
                        || !(value.get("current_available") instanceof Boolean)
                        || !(value.get("save_supported") instanceof Boolean))
                    throw new JSONException("Invalid curve contract");
                String coordinate = value.getString("coordinate");
                String interpolation = value.getString("interpolation");
                int savedLimit = integer(value, "saved_point_limit");
                int liveCount = integer(value, "live_count");
                // The contract coordinate must match the status's own curve_coordinate, and
                // physical_spline is allowed only together with physical_nit, so physical_nit with
                // anchors fails. Both limits must stay within 0..512, and a savable profile needs
                // room for at least 2 points.
                if (!coordinate.equals(status.getString("curve_coordinate"))
                        || (!coordinate.equals("physical_nit") && !coordinate.equals("logical_nit"))
                        || (!interpolation.equals("anchors")
                                && !interpolation.equals("physical_spline")
                                && !interpolation.equals("coefficients"))
                        || interpolation.equals("physical_spline") != coordinate.equals("physical_nit")
                        || savedLimit < 0 || savedLimit > SavedCurve.MAX_POINTS
                        || liveCount < 0 || liveCount > 512
                        || (value.getBoolean("save_supported") && savedLimit < 2))
                    throw new JSONException("Invalid curve contract domain");
                return new Profile(coordinate, interpolation, value.getString("memory_description"),
                        value.getBoolean("strict_order"), value.getBoolean("current_available"),
                        value.getBoolean("save_supported"), savedLimit, liveCount);
            } catch (JSONException ex) {
                throw new IllegalArgumentException("曲线兼容契约无效", ex);
            }
        }
        return legacy(status);
    }

    /**
     * Infers a Profile when no contract is present. physical_mapping gives physical_nit, spline
     * interpolation and a 512 limit. refactor gives logical anchors with a 7 limit, but the
     * refactor_coefficients route makes the profile strict and non-savable with a 0 limit.
     */
    private static Profile legacy(JSONObject status) {
        String backend = status.optString("curve_backend");
        String route = status.optString("curve_route");
        boolean physical = backend.equals("physical_mapping");
        boolean hidden = route.equals("refactor_coefficients");
        boolean memory = physical || backend.equals("refactor");
        int anchors = status.optJSONArray("current_anchors_lux") == null
                ? 0 : status.optJSONArray("current_anchors_lux").length();
        String description = hidden
                ? "本机采用分段拟合；仅报告最近一次手动输入"
                : physical
                ? "本机保留完整基础曲线，手动模型支持 1 个偏好点"
                : "当前曲线节点：" + anchors + " / 7（包含基础与手动点）";
        // Live anchors count as available only for a memory backend whose last pipeline route
        // matches, and for the physical backend only while physical_mapping_active is also set.
        boolean current = memory && normalPipeline(
                status, physical ? "mapping" : "refactor")
                && (!physical || status.optBoolean("physical_mapping_active"));
        return new Profile(physical ? "physical_nit" : "logical_nit",
                physical ? "physical_spline" : hidden ? "coefficients" : "anchors",
                description, hidden, current, memory && !hidden,
                physical ? SavedCurve.MAX_POINTS : memory && !hidden ? 7 : 0,
                legacyLiveCount(status, physical));
    }

    /**
     * An explicit memory_live_count wins and is clamped to at least 0. Otherwise the physical path
     * has one live point when user_anchor_lux is non-negative, and the anchor path counts true
     * flags, so [true,false,true] gives 2.
     */
    private static int legacyLiveCount(JSONObject status, boolean physical) {
        if (status.has("memory_live_count"))
            return Math.max(0, status.optInt("memory_live_count"));
        if (physical)
            return status.optDouble("user_anchor_lux", -1) >= 0 ? 1 : 0;
        JSONArray flags = status.optJSONArray("manual_anchor_flags");
        int count = 0;
        if (flags != null) for (int i = 0; i < flags.length(); i++) if (flags.optBoolean(i)) count++;
        return count;
    }

    /**
     * The baseline is chosen in priority order: SavedCurve.plan when planned with a saved curve,
     * then the applied base arrays when not planned, then a reshaped physical spline, then the
     * logical active curve. A missing factory key throws JSONException.
     */
    static Curves curves(JSONObject status, float[] factors, float floor, boolean planned,
            SavedCurve saved) throws JSONException {
        Profile profile = read(status);
        Curves out = new Curves();
        float[] factoryLux = numbers(status.getJSONArray("factory_lux"));
        float[] logicalFactory = numbers(status.getJSONArray("factory_logical_nit"));
        float min = (float) status.getDouble("min_logical_nit");
        float max = (float) status.getDouble("max_logical_nit");
        float[] activeLogical;
        // A planned preview builds a CurvePlan from factors and floor over either the factory
        // logical curve or the saved controls.
        if (planned) {
            float[] base = saved == null ? logicalFactory : saved.controls(factoryLux);
            activeLogical = new CurvePlan(factoryLux, base, min, max, factors, floor).nits();
        } else if (status.has("active_logical_nit")) {
            activeLogical = numbers(status.getJSONArray("active_logical_nit"));
        } else {
            activeLogical = logicalFactory;
        }
        out.referenceLux = factoryLux;
        out.referenceNit = logicalFactory;
        out.baselineLux = factoryLux;
        out.baselineNit = activeLogical;
        if (profile.interpolation.equals("physical_spline")) {
            TraditionalCurve fullCurve = new TraditionalCurve(
                    numbers(status.getJSONArray("factory_full_lux")),
                    numbers(status.getJSONArray("factory_full_nit")));
            out.referenceLux = fullCurve.lux();
            out.referenceNit = fullCurve.nit();
            // The ratios of active to factory logical nits at indices 1 to 3 reshape the full
            // physical curve, while index 0 stays 1 and activeLogical[0] is passed separately. A
            // 0/0 pair counts as 1, and active 120 over factory 100 gives 1.2. At least four
            // logical points are needed.
            float[] ratios = new float[]{1f, 1f, 1f, 1f};
            for (int i = 1; i < 4; i++) {
                float denominator = logicalFactory[i];
                ratios[i] = activeLogical[i] == 0f && denominator == 0f
                        ? 1f : activeLogical[i] / denominator;
            }
            // The reshaped spline is kept only when no later branch replaces the baseline, which
            // excludes a planned saved curve and an unplanned status that has both applied base
            // arrays.
            if ((!planned || saved == null)
                    && (planned || !status.has("applied_base_lux")
                    || !status.has("applied_base_nit"))) {
                out.baselineLux = fullCurve.lux();
                out.baselineNit = planned ? fullCurve.reshape(min, max, factors, floor)
                        : fullCurve.reshape(min, max, ratios, activeLogical[0]);
            }
        }
        if (planned && saved != null) {
            CurvePlan plan = SavedCurve.plan(saved, factoryLux, logicalFactory, min, max,
                    factors, floor);
            out.baselineLux = plan.lux();
            out.baselineNit = plan.nits();
        }
        if (!planned && status.has("applied_base_lux") && status.has("applied_base_nit")) {
            out.baselineLux = numbers(status.getJSONArray("applied_base_lux"));
            out.baselineNit = numbers(status.getJSONArray("applied_base_nit"));
        }
        // Missing or malformed current arrays leave the current curve null instead of failing the
        // whole result.
        if (profile.currentAvailable) try {
            out.currentLux = numbers(status.getJSONArray("current_anchors_lux"));
            out.currentNit = numbers(status.getJSONArray("current_anchors_nit"));
        } catch (JSONException ignored) {
            out.currentLux = null;
            out.currentNit = null;
        }
        return out;
    }

    /**
     * Rejects a profile that cannot save, or a node count above its limit.
     */
    static void verifySaved(Profile profile, int length) {
        if (!profile.save || length > profile.savedLimit)
            throw new IllegalArgumentException("当前曲线路径或节点数量不支持保存基础曲线");
    }

    /**
     * Backend-only check with the same limits as the legacy profile: 7 for refactor, 512 for
     * physical_mapping, and any other backend is rejected.
     */
    static void verifySaved(String backend, int length) {
        int limit = backend.equals("refactor") ? 7 : backend.equals("physical_mapping") ? SavedCurve.MAX_POINTS : 0;
        if (limit == 0 || length > limit)
            throw new IllegalArgumentException("当前曲线路径或节点数量不支持保存基础曲线");
    }

    /**
     * The checks run in order: a savable profile, an active phase with live points, then no HDR
     * and current anchors available, all before any anchor array is read.
     */
    static SavedCurve capture(JSONObject status) throws JSONException {
        Profile profile = read(status);
        if (!profile.save)
            throw new IllegalArgumentException("此曲线路径尚不支持记忆转基础曲线");
        if (!"active".equals(status.optString("phase")) || profile.liveCount == 0)
            throw new IllegalArgumentException("当前没有可保存的手动记忆曲线");
        if (status.optBoolean("hdr_active") || !profile.currentAvailable)
            throw new IllegalArgumentException("当前输出路径不是可保存的普通亮度曲线");
        float min = (float) status.getDouble("min_logical_nit");
        float max = (float) status.getDouble("max_logical_nit");
        float[] liveNit = SavedCurve.numbers(status.getJSONArray("current_anchors_nit"));
        // Physical nits are snapped first so that float noise does not fail validate, which then
        // receives min, max and factory_lux[3].
        if (profile.coordinate.equals("physical_nit")) liveNit = physicalCapture(liveNit, min, max);
        SavedCurve saved = new SavedCurve(SavedCurve.numbers(status.getJSONArray("current_anchors_lux")),
                liveNit);
        verifySaved(profile, saved.lux.length);
        saved.validate(min, max, SavedCurve.numbers(status.getJSONArray("factory_lux"))[3]);
        return saved;
    }

    /** Snaps values that miss the bounds or the previous node only by rounding noise. */
    private static float[] physicalCapture(float[] source, float min, float max) {
        // The bounds must be finite, with 0 <= min < max.
        if (!Float.isFinite(min) || !Float.isFinite(max) || min < 0f || max <= min)
            throw new IllegalArgumentException("保存的基础曲线无效");
        float[] out = source.clone();
        for (int i = 0; i < out.length; i++) {
            float value = out[i];
            if (!Float.isFinite(value))
                throw new IllegalArgumentException("保存的基础曲线节点无效");
            if (value < min && roundingOnly(value, min)) value = min;
            if (value > max && roundingOnly(value, max)) value = max;
            // The comparison uses the previous value after snapping, so a run of tiny dips is
            // flattened step by step.
            if (i > 0 && value < out[i - 1] && roundingOnly(value, out[i - 1])) value = out[i - 1];
            out[i] = value;
        }
        return out;
    }

    /**
     * Equality within four ULPs of the operand with the larger ulp. Near 100f the ulp is about
     * 7.6e-6, so differences up to about 3e-5 count as noise.
     */
    private static boolean roundingOnly(float a, float b) {
        return Math.abs(a - b) <= Math.max(Math.ulp(a), Math.ulp(b)) * 4f;
    }

    /**
     * Accepts only a JSON number that is finite, whole and inside int range, so 7.0 passes while
     * 7.5 or a numeric string throws.
     */
    private static int integer(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Number))
            throw new JSONException("Invalid curve contract integer");
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number)
                || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE)
            throw new JSONException("Invalid curve contract integer");
        return (int) number;
    }

    /**
     * Caps the length at 4096 and rejects non-number entries, including numeric strings, before
     * narrowing each value to float.
     */
    private static float[] numbers(JSONArray array) throws JSONException {
        if (array.length() > 4096) throw new JSONException("Invalid curve size");
        float[] out = new float[array.length()];
        for (int i = 0; i < out.length; i++) {
            Object value = array.get(i);
            if (!(value instanceof Number)) throw new JSONException("Invalid curve number");
            out[i] = ((Number) value).floatValue();
        }
        return out;
    }
}

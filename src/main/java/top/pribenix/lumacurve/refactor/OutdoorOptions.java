/*
 * Reads the outdoor keys of a configuration into typed fields and writes them back for status.
 * Wrongly typed or out-of-range values throw IllegalArgumentException. The five switches are
 * stored twice: in an array that matches SWITCHES by index, and as named fields copied once in
 * parse. json and same read only the array, so a later change to a named field shows in neither.
 */
package top.pribenix.lumacurve.refactor;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** The outdoor boost part of the stored configuration. */
final class OutdoorOptions {
    private static final String[] SWITCHES = {"outdoor_enabled", "outdoor_hbm_tuning",
            "outdoor_range_unlock", "outdoor_opr_relax", "outdoor_node_boost"};

    private final boolean[] switches = new boolean[SWITCHES.length];
    boolean enabled, hbmTuning, rangeUnlock, oprRelax, nodeBoost;
    /** 0 means the node maximum (OutdoorNodeTarget). */
    int nodeTarget;
    /**
     * [0]: the boost strength in % (outdoor_strength); [1]: the lux from which the boost and
     * node boost run (no stored key: strong daylight); [10]: the nit cap, 0 = none (outdoor_max_nit).
     */
    final double[] values = new double[11];

    static OutdoorOptions parse(JSONObject config) {
        OutdoorOptions options = new OutdoorOptions();
        for (int i = 0; i < SWITCHES.length; i++) {
            Object value = config.opt(SWITCHES[i]);
            // A missing key counts as false; a non-boolean such as the string "true" throws
            // instead of being coerced.
            if (value != null && !(value instanceof Boolean)) throw new IllegalArgumentException("户外增强开关无效");
            options.switches[i] = Boolean.TRUE.equals(value);
        }
        options.enabled = options.switches[0];
        options.hbmTuning = options.switches[1];
        options.rangeUnlock = options.switches[2];
        options.oprRelax = options.switches[3];
        options.nodeBoost = options.switches[4];
        double strength = config.has("outdoor_strength") ? config.optDouble("outdoor_strength") : 100d;
        // The negated range test also rejects NaN, which optDouble returns for a non-numeric
        // outdoor_strength.
        if (!(strength >= 0d && strength <= 100d)) throw new IllegalArgumentException("户外增强力度无效");
        options.values[0] = strength;
        // The lux threshold is fixed here, not read from the configuration, so json does not write
        // it back.
        options.values[1] = 10000d;
        double cap = config.has("outdoor_max_nit") ? config.optDouble("outdoor_max_nit") : 0d;
        if (!Double.isFinite(cap) || cap < 0d) throw new IllegalArgumentException("户外 nit 上限无效");
        options.values[10] = cap;
        try {
            options.nodeTarget = OutdoorNodeTarget.parse(config);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("户外节点目标无效");
        }
        return options;
    }

    /** The stored keys, as the status reports them. */
    JSONObject json() throws JSONException {
        JSONObject json = new JSONObject().put("outdoor_strength", values[0])
                .put("outdoor_max_nit", values[10]).put(OutdoorNodeTarget.KEY, nodeTarget);
        for (int i = 0; i < SWITCHES.length; i++) json.put(SWITCHES[i], switches[i]);
        return json;
    }

    boolean same(OutdoorOptions other) {
        // Arrays.equals on doubles compares bit patterns, so a strength of -0.0, which passes
        // parse, differs from 0.0.
        return other != null && Arrays.equals(switches, other.switches)
                && nodeTarget == other.nodeTarget && Arrays.equals(values, other.values);
    }
}

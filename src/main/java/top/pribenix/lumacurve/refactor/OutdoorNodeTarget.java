package top.pribenix.lumacurve.refactor;

import org.json.JSONObject;

/** Validates and resolves the outdoor node brightness target. */
final class OutdoorNodeTarget {
    static final String KEY = "outdoor_node_target";
    static final int MINIMUM = 10, MAXIMUM = 65535;

    /** 0 means automatic; explicit values must be whole numbers within range. */
    static int parse(JSONObject value) {
        if (!value.has(KEY)) return 0;
        Object raw = value.opt(KEY);
        if (!(raw instanceof Number)) throw new IllegalArgumentException("");
        double number = ((Number) raw).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number)
                || number != 0 && (number < MINIMUM || number > MAXIMUM))
            throw new IllegalArgumentException("");
        return (int) number;
    }

    static boolean known(int maximum) { return maximum > MINIMUM && maximum <= MAXIMUM; }

    /** Resolves the requested target, capped at the node maximum. */
    static int resolve(int requested, int maximum) {
        if (!known(maximum)) throw new IllegalArgumentException("");
        if (requested != 0 && (requested < MINIMUM || requested > MAXIMUM))
            throw new IllegalArgumentException("");
        return requested == 0 ? maximum : Math.min(requested, maximum);
    }

    /** Stores 0 (automatic) when the resolved target equals the maximum. */
    static int stored(int requested, int maximum) {
        int resolved = resolve(requested, maximum);
        return resolved == maximum ? 0 : resolved;
    }
}

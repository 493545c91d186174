/*
 * Reads a display's backlight-to-nit calibration through reflection and adds panel-node brightness
 * readings to a JSON status object. calibration samples the device config's conversion into
 * parallel backlight and nit arrays, and nit interpolates along those arrays. annotate is the
 * entry point: it gathers the active display id and node values, drops calibration recorded for a
 * different display, and then calls apply. apply rewrites the node-owned status keys and may
 * replace actual_nit with a calibrated estimate. direct, frameworkValue and litOutput classify the
 * status, and apply runs them before it edits anything.
 */
package top.pribenix.lumacurve.refactor;

import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScreenBrightnessReading {
    /**
     * Walks up from the given class through its superclasses so that inherited private fields are
     * found too; the most derived declaration wins, and it is made accessible before it is
     * returned.
     */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> item = type; item != null; item = item.getSuperclass()) {
            try {
                Field value = item.getDeclaredField(name);
                value.setAccessible(true);
                return value;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Requires the controller's config to exist and to hold a strictly increasing backlight axis
     * inside [0, 1]; any failed check throws with a short reason string.
     */
    static JSONObject calibration(Object controller) throws Exception {
        Object config = field(controller.getClass(), "mDisplayDeviceConfig").get(controller);
        if (config == null) throw new IllegalStateException("display_config_pending");

        Field source = field(config.getClass(), "mBacklight");
        if (source.getType() != float[].class || Modifier.isStatic(source.getModifiers())) {
            throw new IllegalArgumentException("backlight_axis_shape");
        }
        float[] backlight = (float[]) source.get(config);
        if (backlight == null) throw new IllegalStateException("backlight_axis_pending");
        // Checks and sampling use a private copy, and the live array is compared with it at the
        // end to detect a config update during the read.
        float[] snapshot = backlight.clone();
        if (snapshot.length < 2 || snapshot.length > 4096) {
            throw new IllegalArgumentException("backlight_axis_length");
        }
        // Rejects NaN, infinities, values outside [0, 1] and any value not strictly greater than
        // the one before it, so duplicates also fail.
        for (int i = 0; i < snapshot.length; i++) {
            if (!Float.isFinite(snapshot[i])
                    || snapshot[i] < 0f
                    || snapshot[i] > 1f
                    || (i > 0 && snapshot[i] <= snapshot[i - 1])) {
                throw new IllegalArgumentException("backlight_axis_order");
            }
        }

        // getMethod finds only public methods, inherited ones included.
        Method conversion = config.getClass().getMethod("getNitsFromBacklight", float.class);
        conversion.setAccessible(true);
        if (conversion.getReturnType() != float.class || Modifier.isStatic(conversion.getModifiers())) {
            throw new IllegalArgumentException("nit_conversion_shape");
        }
        JSONArray percents = new JSONArray();
        JSONArray nits = new JSONArray();
        float previous = -1f;
        // Takes 129 evenly spaced samples from the first to the last axis value; for an axis from
        // 0.1 to 0.9, i = 64 gives 0.1 + 0.8 * 64 / 128 = 0.5.
        for (int i = 0; i <= 128; i++) {
            float value = snapshot[0]
                    + (snapshot[snapshot.length - 1] - snapshot[0]) * i / 128f;
            float nit = ((Number) conversion.invoke(config, value)).floatValue();
            // Nits must be finite, non-negative and non-decreasing; equal neighbours are allowed
            // here.
            if (!Float.isFinite(nit) || nit < 0f || nit < previous) {
                throw new IllegalArgumentException("nit_conversion_invalid");
            }
            percents.put(value);
            nits.put(nit);
            previous = nit;
        }
        // The curve must rise overall, and the field must still hold the same array with unchanged
        // contents, or the samples may mix two configs.
        if (nits.getDouble(128) <= nits.getDouble(0)
                || source.get(config) != backlight
                || !Arrays.equals(backlight, snapshot)) {
            throw new IllegalStateException("nit_calibration_changed");
        }
        // The backlight array holds the sampled levels, not the raw axis, so it always has 129
        // entries matching nit.
        return new JSONObject()
                .put("backlight", percents)
                .put("nit", nits)
                .put("route", "display_config_backlight_to_nit");
    }

    /**
     * Piecewise-linear lookup that returns NaN for a null calibration, for input outside [0, 1],
     * and for input outside the sampled range; 0 maps to 0 nits before the range check. With
     * samples 0.1 to 2 nits and 0.2 to 6 nits, 0.15 gives ratio 0.5 and 4 nits.
     */
    static double nit(JSONObject calibration, double percent) throws JSONException {
        if (calibration == null || !Double.isFinite(percent) || percent < 0
                || percent > 1) {
            return Double.NaN;
        }
        if (percent == 0) return 0;
        JSONArray percents = calibration.getJSONArray("backlight");
        JSONArray nits = calibration.getJSONArray("nit");
        if (percents.length() != nits.length() || percents.length() < 2
                || percent < percents.getDouble(0)
                || percent > percents.getDouble(percents.length() - 1)) {
            return Double.NaN;
        }
        // Linear scan for the first sample at or above percent, capped at the last index, so low
        // is never negative.
        int high = 1;
        while (high < percents.length() - 1 && percent > percents.getDouble(high)) {
            high++;
        }
        int low = high - 1;
        double minimum = percents.getDouble(low);
        double maximum = percents.getDouble(high);
        // Guards the division against two equal neighbouring samples.
        if (maximum <= minimum) return Double.NaN;
        double ratio = (percent - minimum) / (maximum - minimum);
        return nits.getDouble(low)
                + ratio * (nits.getDouble(high) - nits.getDouble(low));
    }

    /**
     * True when brightness is owned by the raw panel path, or when the outdoor node guard is both
     * running and held; in those cases apply drops the framework's actual_nit.
     */
    static boolean direct(JSONObject status) {
        JSONObject brightness = status.optJSONObject("brightness_control");
        JSONObject guard = status.optJSONObject("outdoor_node_guard");
        return (brightness != null
                && "raw_panel".equals(brightness.optString("owner")))
                || (guard != null && guard.optBoolean("running")
                && guard.optBoolean("held"));
    }

    /**
     * A source starting with node_ marks a value that apply wrote on an earlier pass, so it is not
     * treated as a framework reading again.
     */
    static boolean frameworkValue(JSONObject status) {
        double nit = status.optDouble("actual_nit", Double.NaN);
        return Double.isFinite(nit) && nit >= 0
                && !status.optString("actual_nit_source").startsWith("node_");
    }

    /**
     * The output counts as lit on a positive framework nit value, or else on a brightness_control
     * range ratio in (0, 1].
     */
    static boolean litOutput(JSONObject status) {
        if (frameworkValue(status) && status.optDouble("actual_nit") > 0) return true;
        JSONObject brightness = status.optJSONObject("brightness_control");
        JSONObject range = brightness == null ? null : brightness.optJSONObject("range");
        double ratio = range == null ? Double.NaN : range.optDouble("actual", Double.NaN);
        return Double.isFinite(ratio) && ratio > 0 && ratio <= 1;
    }

    /**
     * All three classifications are computed before any key is removed, because the removals below
     * would change their results.
     */
    static void apply(JSONObject status, JSONObject node, String panelId) throws Exception {
        boolean direct = direct(status);
        boolean framework = frameworkValue(status);
        double frameworkNit = status.optDouble("actual_nit", Double.NaN);
        boolean lit = litOutput(status);
        // Keeps the framework reading under its own key, since actual_nit may be replaced or
        // removed below.
        if (framework) status.put("framework_actual_nit", frameworkNit);
        final String[] owned = {
                "actual_node",
                "actual_node_maximum",
                "actual_node_fraction",
                "actual_node_driver",
                "actual_node_register",
                "actual_node_fallback_reason",
                "actual_node_source"
        };
        // Clearing every node-owned key first stops values from an earlier pass from surviving
        // when the node is now unsupported or a read fails.
        for (String key : owned) status.remove(key);
        if (direct) {
            status.remove("actual_nit");
            status.put("actual_nit_source", "node_read_pending");
        }
        if (!node.optBoolean("supported")) return;
        String nodeDisplay = node.optString("physical_display_id");
        // An empty node display id skips the check; a different non-empty id aborts.
        if (!nodeDisplay.isEmpty() && !nodeDisplay.equals(panelId)) {
            throw new IllegalStateException("brightness_display_changed");
        }
        int actual = node.getInt("actual");
        int maximum = node.getInt("maximum");
        // Without a driver reading, the register value stands in, so the fallback below cannot
        // trigger.
        int driver = node.has("driver_actual") ? node.getInt("driver_actual") : actual;
        // The maximum must lie in (10, 65535], and both readings must lie within [0, maximum].
        if (maximum <= 10 || maximum > 65535
                || actual < 0 || actual > maximum
                || driver < 0 || driver > maximum) {
            throw new IllegalArgumentException("brightness_readback_range");
        }
        // A zero driver value while the screen is on and lit falls back to the register value.
        boolean fallback = node.has("driver_actual")
                && driver == 0
                && actual > 0
                && status.optInt("screen_state", -1) == 2
                && node.optInt("bl_power", 0) == 0
                && lit;
        if (node.has("driver_actual")) status.put("actual_node_driver", driver);
        status.put("actual_node_register", actual);
        // The fallback keeps the register value; otherwise the driver value replaces it.
        if (fallback) {
            status.put("actual_node_fallback_reason", "driver_zero_conflicts_with_lit_output");
        } else {
            actual = driver;
        }
        // For example, 1024 out of a maximum of 2048 gives 0.5.
        double fraction = (double) actual / maximum;
        status.put("actual_node", actual)
                .put("actual_node_maximum", maximum)
                .put("actual_node_fraction", fraction)
                .put("actual_node_source", node.has("driver_actual") && !fallback
                        ? "driver_actual_brightness"
                        : "sysfs_brightness_readback");
        // Dark means screen_state 1, or a bl_power value other than zero.
        boolean dark = status.optInt("screen_state", -1) == 1
                || (node.has("bl_power") && node.optInt("bl_power") != 0);
        // The node reading sets actual_nit when brightness is direct, when there is no framework
        // value, when the screen is dark with a zero node, or when the framework reports no light
        // while the node is positive and screen_state is 2.
        if (direct || !framework || (dark && actual == 0)
                || (frameworkNit <= 0 && actual > 0
                && status.optInt("screen_state", -1) == 2)) {
            double nit = nit(status.optJSONObject("screen_nit_calibration"), fraction);
            // An uncalibrated or out-of-range fraction leaves a framework value in place; only
            // direct mode records the uncalibrated source.
            if (Double.isFinite(nit) && nit >= 0) {
                status.put("actual_nit", nit)
                        .put("actual_nit_source", "node_readback_device_calibration");
            } else if (direct) {
                status.put("actual_nit_source", "node_readback_uncalibrated");
            }
        }
    }

    /**
     * Each call rebuilds the node fields from fresh reads, and any failure lands in
     * brightness_read_error instead of propagating.
     */
    static void annotate(JSONObject status) {
        if (status == null) return;
        // If the display lookup fails, the id stays empty, which fails every calibration display
        // check below.
        String physicalDisplay = "";
        try {
            JSONObject display = ActivePanelNode.display();
            physicalDisplay = display.optString("unique_id");
        } catch (Exception ignored) {
        }
        try {
            JSONObject node = ActivePanelNode.discover();
            if (node.optBoolean("supported")) {
                // The driver value is read from actual_brightness beside the node's file; if that
                // read fails, the key stays absent and apply uses the register value.
                File driver = new File(new File(node.getString("path")).getParentFile(),
                        "actual_brightness");
                if (driver.isFile()) {
                    try {
                        node.put("driver_actual", PanelNodeDiscovery.number(driver));
                    } catch (Exception ignored) {
                    }
                }
            }
            if (node.optBoolean("supported")) {
                File panelPower = new File(new File(node.getString("path"))
                        .getParentFile(), "bl_power");
                if (panelPower.isFile()) {
                    try {
                        node.put("bl_power", PanelNodeDiscovery.number(panelPower));
                    } catch (Exception ignored) {
                    }
                }
            }
            JSONObject display = status.optJSONObject("brightness_control");
            String rawDisplay = display instanceof JSONObject
                    ? display.optString("raw_physical_display_id") : "";
            String calibratedDisplay = status.optString("screen_nit_physical");
            // In direct mode, a raw control bound to another display aborts into the error path.
            if (direct(status) && !rawDisplay.isEmpty()
                    && !rawDisplay.equals(physicalDisplay)) {
                throw new IllegalStateException("brightness_calibration_display_changed");
            }
            // Calibration is valid only for the display it was recorded on; otherwise it is
            // dropped, and in direct mode actual_nit goes with it.
            if (calibratedDisplay.isEmpty()
                    || !calibratedDisplay.equals(physicalDisplay)) {
                status.remove("screen_nit_calibration");
                if (direct(status)) status.remove("actual_nit");
            }
            apply(status, node, physicalDisplay);
            // elapsedRealtime is monotonic since boot and includes deep sleep.
            status.put("brightness_read_elapsed_ms", SystemClock.elapsedRealtime());
            status.remove("brightness_read_error");
        } catch (Exception error) {
            // A failure may come after apply has already edited status; the direct pending marker
            // and the error string are written last.
            try {
                if (direct(status)) {
                    status.remove("actual_nit");
                    status.put("actual_nit_source", "node_read_pending");
                }
                status.put("brightness_read_error", error.toString());
            } catch (JSONException ignored) {
            }
        }
    }
}

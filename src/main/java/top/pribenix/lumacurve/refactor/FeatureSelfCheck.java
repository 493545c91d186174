/*
 * Collects the results of feature probes into one report. Each check or inactive call appends one
 * entry with id, name, state and detail to a shared array, and, when a capability name is given,
 * writes a boolean and a state string for it into caps. explain rewrites the detail of an entry
 * already recorded, so it has to follow the matching call. report wraps the same entries array,
 * not a copy, with time stamps and the request tag.
 */
package top.pribenix.lumacurve.refactor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Collects actual-interface self-check results. */
public final class FeatureSelfCheck {
    public interface Probe { boolean read() throws Exception; }

    private final JSONArray entries = new JSONArray();
    private final JSONObject caps = new JSONObject();

    public void check(String id, String name, String capability,
                      boolean readyWhenUnsupported, Probe probe) {
        String state;
        String detail;
        try {
            boolean ok = probe.read();
            // A false probe gives "pending" when readyWhenUnsupported is set, else "unsupported".
            state = ok ? "available" : readyWhenUnsupported ? "pending" : "unsupported";
            detail = ok ? "实际接口检查通过"
                    : readyWhenUnsupported ? "等待运行对象或服务就绪" : "所需接口未完整兼容";
        } catch (Throwable e) {
            // Missing fields, methods or classes and linkage errors mean "unsupported"; any other
            // Throwable, such as a runtime exception, means "pending", whatever
            // readyWhenUnsupported says.
            state = e instanceof NoSuchFieldException || e instanceof NoSuchMethodException
                    || e instanceof ClassNotFoundException || e instanceof LinkageError
                    ? "unsupported" : "pending";
            detail = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        // Caps the detail at 160 characters, which keeps long exception messages short.
        if (detail.length() > 160) detail = detail.substring(0, 160);
        try {
            entries.put(new JSONObject().put("id", id).put("name", name)
                    .put("state", state).put("detail", detail));
            if (capability != null) {
                // For capability "x" this writes x as true only when available, plus x_state; a
                // repeated capability name overwrites the earlier values.
                caps.put(capability, state.equals("available"))
                        .put(capability + "_state", state);
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Records an entry with state "inactive" without running a probe; its capability is stored as
     * false.
     */
    public void inactive(String id, String name, String capability, String detail) {
        try {
            entries.put(new JSONObject().put("id", id).put("name", name)
                    .put("state", "inactive").put("detail", detail));
            if (capability != null) {
                caps.put(capability, false).put(capability + "_state", "inactive");
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Changes only the first entry with this id; an unknown id does nothing.
     */
    public void explain(String id, String detail) {
        try {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject item = entries.getJSONObject(i);
                if (id.equals(item.optString("id"))) { item.put("detail", detail); return; }
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    public JSONObject capabilities() { return caps; }

    /**
     * checked_unix_ms is the wall clock when report is called, not when each probe ran.
     */
    public JSONObject report(long checkedElapsedMs, String request) throws JSONException {
        return new JSONObject()
                .put("checked_elapsed_ms", checkedElapsedMs)
                .put("checked_unix_ms", System.currentTimeMillis())
                .put("request", request)
                .put("mode", "actual_interfaces")
                .put("features", entries);
    }
}

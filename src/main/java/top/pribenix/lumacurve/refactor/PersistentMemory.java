package top.pribenix.lumacurve.refactor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored manual-memory record: {target, saved_at, samples[{lux, value}], model?}. target is the
 * curve signature the samples were made on; samples on another curve are not restored.
 */
final class PersistentMemory {
    /**
     * The newest limit readable samples, or an empty array when the record is unreadable, made on
     * another curve, saved in the future, or (for a model curve) saved without its model.
     */
    static JSONArray read(String record, String signature, long now, int limit, boolean modelCurve) {
        JSONArray result = new JSONArray();
        try {
            JSONObject object = new JSONObject(record);
            JSONArray samples = object.getJSONArray("samples");
            if (!object.getString("target").equals(signature) || object.getLong("saved_at") > now
                    || modelCurve && object.optJSONObject("model") == null) return result;
            for (int i = Math.max(0, samples.length() - limit); i < samples.length(); i++) {
                JSONObject sample = samples.getJSONObject(i);
                double lux = sample.getDouble("lux"), value = sample.getDouble("value");
                if (!Double.isFinite(lux) || lux < 0 || !Double.isFinite(value) || value < 0) return new JSONArray();
                result.put(new JSONObject().put("lux", lux).put("value", value));
            }
        } catch (JSONException | RuntimeException unreadable) {
            return new JSONArray();
        }
        return result;
    }

    static JSONObject encode(String target, JSONArray samples, long savedAt) throws JSONException {
        return new JSONObject().put("target", target).put("saved_at", savedAt).put("samples", samples);
    }

    /** The curve model stored with the record, or null. */
    static JSONObject model(String record) {
        try {
            return new JSONObject(record).optJSONObject("model");
        } catch (JSONException | RuntimeException unreadable) {
            return null;
        }
    }
}

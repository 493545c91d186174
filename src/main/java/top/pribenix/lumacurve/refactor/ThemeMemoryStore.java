/*
 * Caches up to three remembered string values in memory and maps memory scopes to storage keys. It
 * also rebuilds a persisted sample record under a new target.
 */
package top.pribenix.lumacurve.refactor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ThemeMemoryStore {
    /**
     * Access-ordered map: get and put both refresh an entry, and adding a fourth entry evicts the
     * least recently used one.
     */
    private final Map<String, String> records = new LinkedHashMap<String, String>(4, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 3;
        }
    };

    void remember(String key, String value) {
        // Null or empty values are ignored, and any older entry under the key is left in place.
        if (value != null && !value.isEmpty()) {
            records.put(key, value);
        }
    }

    String get(String key) {
        return records.get(key);
    }

    void clear(String key) {
        records.remove(key);
    }

    void clear() {
        records.clear();
    }

    static String key(String scope) {
        // Only the two independent scopes get a suffix; every other scope shares the base key.
        return "lumacurve_manual_memory_v1" + (scope.equals(":independent-dark") ? "_dark"
                : scope.equals(":independent-light") ? "_light" : "");
    }

    static String transfer(String source, String signature, String target, int limit, boolean modelCurve)
            throws JSONException {
        JSONArray samples = PersistentMemory.read(source, signature, System.currentTimeMillis(), limit, modelCurve);
        // Returns null when no samples survive the read, so no empty record is produced.
        if (samples.length() == 0) {
            return null;
        }
        // Keeps the source's saved_at time rather than the current time, and carries the model
        // over when one exists.
        JSONObject saved = PersistentMemory.encode(target, samples, new JSONObject(source).getLong("saved_at"));
        JSONObject model = PersistentMemory.model(source);
        if (model != null) {
            saved.put("model", model);
        }
        return saved.toString();
    }
}

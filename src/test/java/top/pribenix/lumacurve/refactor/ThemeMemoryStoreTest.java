/*
 * Builds a saved memory for curve-a with PersistentMemory.encode, adds a model object, and checks
 * ThemeMemoryStore.transfer on it. The result must name the new target, keep saved_at and the
 * model, and keep the last two of three samples. A different source curve, or text that is not
 * JSON, gives null.
 */
package top.pribenix.lumacurve.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ThemeMemoryStoreTest {
    @Test
    public void transferMovesTheNewestSamplesOfTheSameCurve() throws Exception {
        JSONArray samples = new JSONArray("[{\"lux\":5,\"value\":20},{\"lux\":50,\"value\":80},{\"lux\":500,\"value\":300}]");
        String source = PersistentMemory.encode("curve-a", samples, 1000L)
                .put("model", new JSONObject().put("kind", "anchors")).toString();

        // With a limit of 2, the first sample (lux 5) is dropped, so index 0 is the lux-50 sample.
        JSONObject moved = new JSONObject(ThemeMemoryStore.transfer(source, "curve-a", "curve-a:theme-dark", 2, true));
        assertEquals("curve-a:theme-dark", moved.getString("target"));
        assertEquals(1000L, moved.getLong("saved_at"));
        assertEquals(2, moved.getJSONArray("samples").length());
        assertEquals(50, moved.getJSONArray("samples").getJSONObject(0).getInt("lux"));
        assertEquals("anchors", moved.getJSONObject("model").getString("kind"));

        assertNull(ThemeMemoryStore.transfer(source, "curve-b", "x", 2, false));
        assertNull(ThemeMemoryStore.transfer("{broken", "curve-a", "x", 2, false));
    }
}

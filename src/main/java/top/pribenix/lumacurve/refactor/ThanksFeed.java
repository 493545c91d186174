package top.pribenix.lumacurve.refactor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The thanks list: {"entries":[{"name", "message"}]}, from the cache or the bundled asset. */
final class ThanksFeed {
    static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Throws on a missing or malformed feed, so the caller can fall back to the asset. */
    static JSONObject parse(String text) throws JSONException {
        if (text == null) throw new JSONException("没有名单");
        JSONObject feed = new JSONObject(text);
        JSONArray entries = feed.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            entry.getString("name");
            entry.getString("message");
        }
        return feed;
    }

    /** One line for the marquee: line breaks and runs of spaces become one space. */
    static String message(String text) {
        return text.trim().replaceAll("\\s+", " ");
    }
}

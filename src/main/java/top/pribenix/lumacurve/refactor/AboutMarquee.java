/*
 * Simulates text lines scrolling leftward in horizontal lanes, with no drawing code, since widths
 * come from the Measure callback. configure() resets everything when its inputs change, shuffles
 * the texts into a cycle and places one line per lane. advance() moves each line by its own speed,
 * drops lines that leave the left edge and starts a new one just beyond the right edge in each
 * empty lane, so each lane holds at most one line. Texts come from the cycle in order and are
 * reshuffled after every full pass, and the seeded constructor makes the random sequence
 * repeatable.
 */
package top.pribenix.lumacurve.refactor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AboutMarquee {
    static final String[] TESTERS = {"青柠", "雾", "山海有约", "远舟", "KaiWen", "SOMEONE"};

    interface Measure { float width(String text); }
    static final class Line { final String text; final int lane; final float width; float x; final float speed; final float y;
        Line(String text, int lane, float width, float x, float speed, float y) { this.text = text; this.lane = lane; this.width = width; this.x = x; this.speed = speed; this.y = y; }
    }
    final List<Line> lines = new ArrayList<>();
    final List<String> cycle = new ArrayList<>();
    final Random random;
    List<String> messages = Collections.emptyList();
    float width;
    int lanes;
    int cursor;
    float density = 1f;
    Measure measure;

    AboutMarquee() { random = new Random(); }
    AboutMarquee(long seed) { random = new Random(seed); }

    /**
     * Height of the span from top to top + graphHeight that lies above splitY, clamped at zero;
     * for example, top 100, graphHeight 400 and splitY 300 give min(300, 500) − 100 = 200.
     */
    static float visibleHeight(float top, float graphHeight, float splitY) {
        float bottom = Math.min(Math.max(0f, splitY), Math.max(0f, graphHeight) + top);
        return Math.max(0f, bottom - Math.max(0f, top));
    }

    /**
     * Each feed entry becomes name + full-width colon + ThanksFeed.message(message), with the
     * built-in names appended after them; a missing key throws JSONException.
     */
    static List<String> messages(JSONObject feed) throws JSONException {
        List<String> result = new ArrayList<>();
        JSONArray entries = feed.getJSONArray("entries");
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            result.add(entry.getString("name") + "：" + ThanksFeed.message(entry.getString("message")));
        }
        result.addAll(Arrays.asList(TESTERS));
        return Collections.unmodifiableList(result);
    }

    void configure(List<String> texts, float requestedWidth, int requestedLanes, float requestedDensity, Measure textMeasure) {
        float nextWidth = Math.max(1f, requestedWidth);
        int nextLanes = Math.max(1, Math.min(10, requestedLanes));
        float nextDensity = Math.max(.5f, requestedDensity);
        // Repeated calls with the same size, lane count, density and texts return here, so the
        // animation keeps going; the measure callback is not part of this check.
        if (width == nextWidth && lanes == nextLanes && density == nextDensity && messages.equals(texts)) return;
        messages = new ArrayList<>(texts);
        width = nextWidth; lanes = nextLanes; density = nextDensity; measure = textMeasure;
        cursor = 0; cycle.clear(); cycle.addAll(messages); Collections.shuffle(cycle, random);
        lines.clear();
        if (messages.isEmpty()) return;
        // Starting x runs from −0.08 to 0.74 of the width, for example −80 to 740 for a width of
        // 1000, so some lines begin partly off the left edge.
        for (int lane = 0; lane < lanes; lane++) spawn(lane, width * (-.08f + random.nextFloat() * .82f), speed());
    }

    /**
     * Between 16 and 28 dp per second.
     */
    float speed() { return (16f + random.nextFloat() * 12f) * density; }

    void spawn(int lane, float left, float nextSpeed) {
        if (cursor >= cycle.size()) { cursor = 0; Collections.shuffle(cycle, random); }
        String text = cycle.get(cursor++);
        // Places the line in the middle 30% of its lane band; for example, lane 0 of 2 gets y
        // between 0.175 and 0.325.
        float y = (lane + .35f + random.nextFloat() * .30f) / lanes;
        lines.add(new Line(text, lane, Math.max(1f, measure.width(text)), left, nextSpeed, y));
    }

    // A new line fits a lane only if it keeps the gap now and cannot close it before the line ahead leaves.
    boolean safe(int lane, float left, float nextSpeed, float requiredGap) {
        for (Line line : lines) {
            if (line.lane != lane) continue;
            float gap = left - line.x - line.width;
            if (gap < requiredGap) return false;
            float existingRight = line.x + line.width;
            // Time for the line ahead to pass fully off the left edge at its own speed; over that
            // time a faster new line closes the gap by closing × time.
            float collisionTime = Math.max(0f, existingRight / line.speed);
            float closing = nextSpeed - line.speed;
            if (nextSpeed > line.speed && gap - closing * collisionTime < requiredGap) return false;
        }
        return true;
    }

    void advance(float seconds) {
        if (messages.isEmpty() || measure == null) return;
        // A long stall moves lines by at most 0.1 s of travel, and NaN or infinite input is
        // treated as no time.
        float clamped = Float.isFinite(seconds) ? Math.max(0f, Math.min(.1f, seconds)) : 0f;
        if (clamped == 0f) return;
        Iterator<Line> visible = lines.iterator();
        while (visible.hasNext()) {
            Line line = visible.next();
            line.x -= line.speed * clamped;
            if (line.x + line.width < 0f) visible.remove();
        }
        for (int lane = 0; lane < lanes; lane++) {
            int count = 0;
            for (Line line : lines) if (line.lane == lane) count++;
            if (count != 0) continue;
            // A new line starts 20 to 60 dp past the right edge, with its own random speed and
            // required gap.
            float start = width + (20f + random.nextFloat() * 40f) * density;
            float nextSpeed = speed();
            float requiredGap = (28f + random.nextFloat() * 24f) * density;
            if (safe(lane, start, nextSpeed, requiredGap)) spawn(lane, start, nextSpeed);
        }
    }
}

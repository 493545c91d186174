/*
 * A view that draws a fixed curve stroke with a marquee of text lines over it, taking the line
 * positions from an AboutMarquee. While running() holds, the frame runnable posts itself every 33
 * ms and advances the marquee by the real time elapsed before it redraws. Callers invoke active(),
 * expose() and data(), and each ends in refresh() or configure(). refresh() starts the loop or
 * cancels it, the scheduled flag stops a second post, and last reset to 0 means the next frame
 * only records the time.
 */
package top.pribenix.lumacurve.refactor;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class AboutHeroView extends View {
    static final int CORNER_DP = 48;
    final MainActivity activity;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path curve = new Path();
    final AboutMarquee motion = new AboutMarquee();
    List<String> messages = Arrays.asList(AboutMarquee.TESTERS);
    boolean active;
    float exposed;
    boolean scheduled;
    long last;

    /**
     * scheduled is cleared first so that the schedule() call at the end can post again, and a
     * stopped loop resets last so that a later restart does not count the pause.
     */
    final Runnable frame = () -> {
        scheduled = false;
        if (!running()) {
            last = 0;
            return;
        }
        long now = SystemClock.uptimeMillis();
        // On the first frame after a start, last is 0, so the time is only recorded; frames 33 ms
        // apart then advance the marquee by 0.033 s.
        if (last != 0) motion.advance((now - last) / 1000f);
        last = now;
        invalidate();
        schedule();
    };

    AboutHeroView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackground(activity.background(0xFFEEF2FF, CORNER_DP));
        setClipToOutline(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setLayerType(LAYER_TYPE_NONE, null);
    }

    void data(JSONObject feed) throws JSONException {
        messages = AboutMarquee.messages(feed);
        configure();
        invalidate();
    }

    void configure() {
        // Before layout the width is 0, so nothing is set up here; onSizeChanged calls this again
        // once the size is known.
        if (getWidth() <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize(13f * scaledDensity);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        float padding = 14f * density * 2f;
        // Each lane takes 3.4 text heights; for example, a height of 300 px at density 2 gives
        // (300 - 56) / 88.4 ≈ 2.76, which truncates to 2 lanes before the clamp to 1..10.
        int lineCount = (int) ((getHeight() - padding) / Math.max(1f, paint.getTextSize() * 3.4f));
        lineCount = Math.max(1, Math.min(10, lineCount));
        motion.configure(messages, getWidth(), lineCount, density, paint::measureText);
    }

    void active(boolean visible) {
        active = visible;
        refresh();
    }

    void expose(float visibleHeight) {
        exposed = Math.max(0f, visibleHeight);
        refresh();
    }

    /**
     * Animation needs every listed condition, including more than 24 dp of the view exposed and
     * system animators being enabled.
     */
    boolean running() {
        return active
            && activity.visible
            && !activity.destroyed
            && activity.page == 3
            && !activity.welcome.showing()
            && !activity.quickSetup.showing()
            && isShown()
            && exposed > 24f * getResources().getDisplayMetrics().density
            && ValueAnimator.areAnimatorsEnabled();
    }

    void refresh() {
        if (running()) schedule();
        else {
            removeCallbacks(frame);
            scheduled = false;
            last = 0;
        }
    }

    void schedule() {
        if (scheduled || !running()) return;
        scheduled = true;
        postDelayed(frame, 33);
    }

    void dispose() {
        active = false;
        refresh();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        configure();
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        // activity is final but is assigned only after super(), so the guard skips calls that
        // arrive before that assignment.
        if (activity != null) refresh();
    }

    @Override protected void onDetachedFromWindow() {
        // Pending frame posts are cancelled before the view leaves the window.
        dispose();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        if (width <= 0) return;
        canvas.save();
        canvas.clipRect(0, 0, width, getHeight());
        paint.setStyle(Paint.Style.STROKE);
        // Curve coordinates sit on a 64-unit grid scaled by the width only, so the stroke and the
        // curve keep their proportions, and clipRect cuts off any part below a short view.
        paint.setStrokeWidth(5f * width / 64f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(activity.darkTheme ? 0xFF344D73 : 0xFFCCDAFA);
        curve.reset();
        curve.moveTo(width * 14f / 64f, width * 47f / 64f);
        curve.cubicTo(
            width * 32f / 64f,
            width * 47f / 64f,
            width * 28f / 64f,
            width * 17f / 64f,
            width * 50f / 64f,
            width * 17f / 64f
        );
        canvas.drawPath(curve, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(activity.darkTheme ? 0xFFC0CEE8 : 0xFF40577F);
        float padding = 14f * getResources().getDisplayMetrics().density;
        for (AboutMarquee.Line line : motion.lines) {
            // line.y is a fraction from 0 to 1 mapped into the height inside the top and bottom
            // padding, and the 0.32 × text size moves the baseline down so the glyphs sit near
            // that point.
            float y = padding + line.y * Math.max(0f, getHeight() - padding * 2f) + paint.getTextSize() * .32f;
            canvas.drawText(line.text, line.x, y, paint);
        }
        canvas.restore();
    }
}

/*
 * Draws an animated diagram of a slider split into a lower 75% normal range and an upper 25% boost
 * range. It shows a heading, fill level and finger dot for each phase that ControlCenterDemoState
 * reports. A self-reposting Runnable invalidates about every 33 ms while running() holds. refresh,
 * the visibility callback and detachment start or stop it, and a tap restarts the cycle. data()
 * supplies the node numbers in the labels and chooses the hint shown on return.
 */
package top.pribenix.lumacurve.refactor;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

final class ControlCenterDemo extends View {
    final MainActivity activity;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path track = new Path();
    /**
     * Values of zero or less are drawn as a dash.
     */
    int ordinary;
    int upper;
    boolean restoreAuto = true;
    /**
     * Uptime at which the cycle started; 0 means unset, and refresh sets it on first run.
     */
    long started;
    /**
     * Prevents frame from being posted twice at once.
     */
    boolean scheduled;
    final Runnable frame = () -> {
        // Cleared before the check so that schedule can post again.
        scheduled = false;
        if (!running()) return;
        invalidate();
        schedule();
    };

    ControlCenterDemo(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackground(activity.background(0xFFEEF2FA, 14.0F));
        setClipToOutline(true);
        setContentDescription(activity.tr("分区滑条操作示意"));
        setOnClickListener(view -> replay());
    }

    void data(int ordinary, int upper, boolean restoreAuto) {
        // Redraws only on change, but always refreshes so the animation can start once conditions
        // hold.
        if (this.ordinary != ordinary || this.upper != upper || this.restoreAuto != restoreAuto) {
            this.ordinary = ordinary;
            this.upper = upper;
            this.restoreAuto = restoreAuto;
            invalidate();
        }
        refresh();
    }

    /**
     * Besides the activity page and mode, this requires system animations to be enabled; otherwise
     * the loop stops and onDraw shows the still frame.
     */
    boolean running() {
        return activity.visible && !activity.destroyed
                && activity.page == 1 && activity.settingsGroup == ControlCenterSetup.SETTINGS_GROUP
                && isShown() && activity.controls.nodeSliderMode == 4
                && ValueAnimator.areAnimatorsEnabled();
    }
    void replay() {
        // Resets the clock so the next frame is at time 0, the start of phase 0.
        started = SystemClock.uptimeMillis();
        invalidate();
        refresh();
    }
    void refresh() {
        if (running()) {
            if (started == 0) started = SystemClock.uptimeMillis();
            schedule();
        } else {
            stop();
        }
    }
    void schedule() {
        if (scheduled || !running()) return;
        scheduled = true;
        // 33 ms gives roughly 30 frames per second.
        postDelayed(frame, 33);
    }
    void stop() {
        removeCallbacks(frame);
        scheduled = false;
    }
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Guards against a callback that arrives before the constructor has assigned activity.
        if (activity != null) refresh();
    }
    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Text is translated, then sized in scaled pixels capped at 1.25 times the dp size. It shrinks
     * in 0.5 px steps down to 10 dp, and if it still does not fit it is cut and ended with an
     * ellipsis.
     */
    void label(Canvas canvas, String text, float left, float baseline, float width,
               int sourceSize, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(Math.min(getResources().getDisplayMetrics().scaledDensity * sourceSize,
                dp(sourceSize * 1.25F)));
        String rendered = activity.tr(text);
        while (paint.measureText(rendered) > width && paint.getTextSize() > dp(10)) {
            paint.setTextSize(paint.getTextSize() - 0.5F);
        }
        if (paint.measureText(rendered) > width) {
            // Keeps at least one character before the ellipsis.
            while (rendered.length() > 1 && paint.measureText(rendered + "…") > width) {
                rendered = rendered.substring(0, rendered.length() - 1);
            }
            rendered += "…";
        }
        canvas.drawText(rendered, left, baseline, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Nothing is drawn before the view has a size.
        if (viewWidth <= 0 || viewHeight <= 0) return;
        ControlCenterDemoState.Frame frameState = ControlCenterDemoState.at(
                SystemClock.uptimeMillis() - started, ValueAnimator.areAnimatorsEnabled());
        int ink = activity.INK;
        int muted = activity.MUTED;
        int blue = activity.BLUE;
        int boostColor = activity.darkTheme ? 0xFFE0BA78 : 0xFF96702D;

        String[] headings = new String[] {
                "拖到普通上限", "停住，松手", "快速再次上滑", "返回普通区间", "自动高亮，随亮度显示"
        };
        label(canvas, headings[frameState.phase], dp(14), dp(25),
                viewWidth - dp(28), 15, ink);

        float trackLeft = dp(24);
        float trackTop = dp(44);
        float trackRight = dp(84);
        float trackBottom = viewHeight - dp(37);
        float trackHeight = trackBottom - trackTop;
        // The normal/boost boundary sits at 75% of track height, matching progress 0.75.
        float normalTop = trackBottom - 0.75F * trackHeight;
        track.reset();
        track.addRoundRect(trackLeft, trackTop, trackRight, trackBottom,
                dp(14), dp(14), Path.Direction.CW);
        // Clipping to the rounded track rounds the filled rectangles; the clip is restored before
        // the divider is drawn.
        canvas.save();
        canvas.clipPath(track);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(activity.darkTheme ? 0xFF3C3429 : 0xFFFFEFD6);
        canvas.drawRect(trackLeft, trackTop, trackRight, trackBottom, paint);
        paint.setColor(activity.darkTheme ? 0xFF304763 : 0xFFD8E4F8);
        canvas.drawRect(trackLeft, normalTop, trackRight, trackBottom, paint);
        // Blue fills up to the boundary, and boost colour fills any part above it. With a 200 px
        // track and progress 0.9, fill is 180 px above the bottom: blue covers 150 px and boost
        // the 30 px above.
        float fill = trackBottom - trackHeight * (float) frameState.progress;
        paint.setColor(blue);
        canvas.drawRect(trackLeft, Math.max(fill, normalTop), trackRight, trackBottom, paint);
        if (fill < normalTop) {
            paint.setColor(boostColor);
            canvas.drawRect(trackLeft, fill, trackRight, normalTop, paint);
        }
        canvas.restore();
        paint.setColor(activity.darkTheme ? 0xFFAAB8CB : 0xFF718197);
        paint.setStrokeWidth(dp(1));
        canvas.drawLine(trackRight + dp(10), normalTop, viewWidth - dp(15), normalTop, paint);

        float labelLeft = dp(112);
        float labelWidth = viewWidth - labelLeft - dp(14);
        label(canvas, "增强区间 · 25%", labelLeft, trackTop + dp(16),
                labelWidth, 12, ink);
        label(canvas, upper > 0 ? "最高节点 " + upper : "最高节点 —", labelLeft,
                trackTop + dp(34), labelWidth, 12, muted);
        label(canvas, ordinary > 0 ? "普通上限 " + ordinary : "普通上限 —", labelLeft,
                normalTop + dp(18), labelWidth, 12, ink);
        label(canvas, "普通区间 · 75%", labelLeft, normalTop + dp(44),
                labelWidth, 12, ink);
        label(canvas, "自动时可记忆", labelLeft, normalTop + dp(63),
                labelWidth, 12, muted);

        if (frameState.touching) {
            float fingerY = trackBottom - trackHeight * (float) frameState.finger;
            // Clamped 12 dp inside the track ends so the 9 dp dot stays within it.
            fingerY = Math.max(trackTop + dp(12), Math.min(trackBottom - dp(12), fingerY));
            paint.setColor(activity.darkTheme ? 0xFFF0F4FC : 0xFF17263C);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((trackLeft + trackRight) / 2F, fingerY, dp(9), paint);
        }
        String hints = frameState.phase == 4 ? "自动高亮无需二次滑动"
                : frameState.phase == 3 ? (restoreAuto ? "返回后恢复自动" : "返回后保持手动")
                : "点按示意图可重播";
        label(canvas, hints, dp(14), viewHeight - dp(13), viewWidth - dp(28), 12, muted);
    }
}

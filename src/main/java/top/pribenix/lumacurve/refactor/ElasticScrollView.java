/*
 * A `ScrollView` whose edge pull is shown as a vertical translation of its first child instead of
 * the platform overscroll effect. Overscroll deltas pass through `ScrollElasticity`, and its
 * offset is applied by `applyOffset`. `touching` tracks the finger and `returning` holds the
 * running return animator. `release` animates the pull back to zero over 360 ms. `finishEdge`
 * snaps it to zero on size, visibility, attachment, child or programmatic scroll changes, or when
 * animations are off.
 */
package top.pribenix.lumacurve.refactor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.function.Consumer;

/**
 * A ScrollView that shows its edge pull as a translation of the content child and animates it back
 * after release. Touching during a return stops the animation and keeps the current pull.
 */
class ElasticScrollView extends ScrollView {
    final ScrollElasticity edge = new ScrollElasticity();

    boolean touching;
    ValueAnimator returning;
    Consumer<MotionEvent> gestureObserver;

    ElasticScrollView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollIndicators(0);
        setVerticalFadingEdgeEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    void observeGesture(Consumer<MotionEvent> observer) {
        gestureObserver = observer;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The observer sees every event before this view or its children handle it.
        if (gestureObserver != null) gestureObserver.accept(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            // A new touch cancels the return, so the pull stays where the finger caught it.
            cancelReturn();
        }
        try {
            return super.dispatchTouchEvent(event);
        } finally {
            // Runs even if the superclass throws, so the pull is always released at gesture end.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                release();
            }
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
            int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean touchEvent) {
        // With animators disabled, no scroll range or no child, there is no elastic edge and any
        // pull is cleared.
        if (!ValueAnimator.areAnimatorsEnabled() || scrollRangeY <= 0 || getChildCount() == 0) {
            finishEdge();
        } else if (touchEvent || !touching && returning == null) {
            deltaY = edge.scroll(deltaY, scrollY, scrollRangeY, getHeight(),
                    getResources().getDisplayMetrics().density, touchEvent);
            applyOffset();
            if (!touchEvent) release();
        }
        // The max overscroll is passed as 0 so the view itself never scrolls past its range; the
        // elastic effect is only the child's translation.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                0, 0, touchEvent);
    }

    void applyOffset() {
        if (getChildCount() > 0) getChildAt(0).setTranslationY(edge.offset());
    }

    void cancelReturn() {
        ValueAnimator animator = returning;
        // The field is cleared before cancelling, because cancel triggers `onAnimationEnd`. That
        // callback then sees a different animator and skips its reset, so the current pull is
        // kept.
        returning = null;
        if (animator != null) animator.cancel();
    }

    void release() {
        // Nothing to animate when already at rest.
        if (edge.pull == 0f) return;
        // With the view not shown or animators disabled, the pull jumps straight to zero.
        if (!ValueAnimator.areAnimatorsEnabled() || !isShown()) {
            finishEdge();
            return;
        }
        cancelReturn();
        ValueAnimator animator = ValueAnimator.ofFloat(edge.pull, 0f);
        returning = animator;
        animator.setDuration(360L);
        animator.setInterpolator(ScrollElasticity::returnFraction);
        animator.addUpdateListener(animation -> {
            // The identity check ignores updates from an animator that has been superseded or
            // cancelled.
            if (returning == animator) {
                edge.setPull((Float) animation.getAnimatedValue());
                applyOffset();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (returning == animator) {
                    returning = null;
                    edge.reset();
                    applyOffset();
                }
            }
        });
        animator.start();
    }

    void finishEdge() {
        // `edge` can be null only when this runs from the superclass constructor, before field
        // initializers.
        if (edge == null) return;
        cancelReturn();
        edge.reset();
        applyOffset();
    }

    @Override
    public void scrollTo(int x, int y) {
        // A programmatic scroll discards any pull first.
        finishEdge();
        super.scrollTo(x, y);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width != oldWidth || height != oldHeight) finishEdge();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) finishEdge();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) finishEdge();
    }

    @Override
    public void onViewRemoved(View child) {
        // The removed child is reset directly, since `applyOffset` afterwards only touches
        // whichever child is first.
        child.setTranslationY(0f);
        finishEdge();
        super.onViewRemoved(child);
    }

    @Override
    protected void onDetachedFromWindow() {
        finishEdge();
        super.onDetachedFromWindow();
    }
}

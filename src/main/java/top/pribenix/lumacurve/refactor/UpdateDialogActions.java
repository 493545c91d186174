/*
 * Measures in two passes: each visible child is first measured at the cell width with free height
 * to find each row's tallest child, then re-measured to exactly that height so both cells in a row
 * match. onLayout places children by index using the row heights saved during measuring.
 */
package top.pribenix.lumacurve.refactor;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

// Lays out its children as a two-column grid of equal-width cells, two rows at most.
final class UpdateDialogActions extends LinearLayout {
    final int[] rowHeight = new int[2];
    final int gap = dp(8), bottomSpace = dp(4);
    UpdateDialogActions(Context context) { super(context); setOrientation(VERTICAL); setBaselineAligned(false); setTag("update-footer"); }
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), inner = width - getPaddingLeft() - getPaddingRight();
        // The inner width is split around one gap, e.g. 400 px inner at density 2 (gap 16) gives
        // (400 - 16) / 2 = 192 px per cell.
        int cell = Math.max(0, (Math.max(0, inner) - gap) / 2);
        rowHeight[0] = rowHeight[1] = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i); if (child.getVisibility() == GONE) continue;
            child.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight[i / 2] = Math.max(rowHeight[i / 2], child.getMeasuredHeight());
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i); if (child.getVisibility() == GONE) continue;
            child.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight[i / 2], MeasureSpec.EXACTLY));
        }
        // The row gap counts only when the second row has height, so a single row ends with just
        // bottomSpace and padding.
        setMeasuredDimension(width, getPaddingTop() + rowHeight[0] + (rowHeight[1] > 0 ? gap : 0) + rowHeight[1] + bottomSpace + getPaddingBottom());
    }
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int cell = Math.max(0, (right - left - getPaddingLeft() - getPaddingRight() - gap) / 2);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i); if (child.getVisibility() == GONE) continue;
            // Column and row come from the child index, so a GONE child leaves its cell empty
            // rather than shifting later children.
            int x = getPaddingLeft() + (i % 2) * (cell + gap);
            // Uses rowHeight from the last onMeasure; the second row starts below the first plus
            // the gap.
            int y = getPaddingTop() + (i / 2 == 0 ? 0 : rowHeight[0] + gap);
            child.layout(x, y, x + cell, y + rowHeight[i / 2]);
        }
    }
}

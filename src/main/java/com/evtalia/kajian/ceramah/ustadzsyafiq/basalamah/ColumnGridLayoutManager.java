/*
 * A grid layout manager that can change its column count to suit the RecyclerView's real width. On
 * attach, it recomputes the span from the column count it was built with. If the view has no width
 * yet, the recomputation waits for a one-shot global layout listener. The count changes only when
 * DisplayUtils.useAdaptiveColumns allows it, and otherwise stays as given.
 */
package com.evtalia.kajian.ceramah.ustadzsyafiq.basalamah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not keep a detached view alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The count the grid is made with, right for the reference width. It is the starting point for
     * recalculation, so a recalculated count does not feed the next one.
     */
    protected final int columns;
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        this.columns = columns;
    }

    /**
     * Tries up to 9 span counts, starting from the one given and going up, and never goes below
     * it. The loop stops once the difference starts to grow. Example: reference width 1080 with 3
     * columns gives an expected width of 360. At a width of 1600, the differences are 3→173, 4→40,
     * 5→40 (a tie, so the loop goes on), then 6→94, which stops it; the result is 4.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Width is 0 before the first layout, so the recomputation waits until the view has been
        // laid out.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        int width;
        int expectedItemWidth;

        if (DisplayUtils.useAdaptiveColumns(context)) {
            width = recyclerView.getWidth();
            expectedItemWidth = DisplayUtils.getReferenceWidth(context) / spanCount;

            // pick the span count whose item width is closest to the expected one
            int leastDifference = Integer.MAX_VALUE;
            int currentDifference;
            int bestSpanCount = spanCount;
            for (int i = 0; i < 9; i++, spanCount++) {
                int itemWidth = width / spanCount;
                currentDifference = Math.abs(itemWidth - expectedItemWidth);
                if (currentDifference < leastDifference) {
                    leastDifference = currentDifference;
                    bestSpanCount = spanCount;
                } else if (currentDifference > leastDifference) {
                    break;
                }
            }

            return bestSpanCount;
        }

        return spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once. Before Jelly Bean, the
            // removal method had the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(columns));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}

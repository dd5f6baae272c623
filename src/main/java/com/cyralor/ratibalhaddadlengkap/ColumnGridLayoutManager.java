/*
 * Grid layout manager that, in landscape, may raise the column count above the requested span
 * count so that columns stay close to the width they would have if the screen width were split
 * into that count. The requested count lives in the spanCount field, which setSpanCount keeps in
 * step; attaching to a RecyclerView recomputes the count, and if the view has no width yet, a
 * one-shot layout listener recomputes it after the first layout. The RecyclerView is held through
 * a weak reference that is dropped on detach.
 */
package com.cyralor.ratibalhaddadlengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * No initializer, so the value the super constructor passes through the overridden
     * setSpanCount is kept.
     */
    protected int spanCount;

    /**
     *
     * @return the number of spans to switch to, or spanCountTarget if it cannot be determined.
     */
    protected final int computeSpanCount(final int spanCountTarget) {
        // Without an attached view there is no width to measure, so the requested count stands.
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCountTarget;
        }
        final int spanCountMin = spanCountTarget;
        // Searches at most eight more columns than requested.
        final int spanCountMax = spanCountMin + 8;

        if (recyclerView.getWidth() == 0) {
            // View not yet rendered, get actual width
            final SpanCountUpdater spanCountUpdater =
                    new SpanCountUpdater(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(spanCountUpdater);
            return spanCountTarget;
        }

        final Context context = recyclerView.getContext();
        if (!ScreenUtils.isLandscape(context)) {
            return spanCountTarget;
        } else {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int screenWidth = ScreenUtils.getScreenWidth(context);
            // With screenWidth 1200 and a target of 2, desired is 600; with a view width of 1920,
            // s=2 gives 960 (diff 360), s=3 gives 640 (diff 40) and s=4 gives 480 (diff 120),
            // which stops the loop, so the result is 3.
            final int desiredColumnWidth = screenWidth / spanCountTarget;
            int columnWidth;
            int widthDiff;
            int spanCount = spanCountTarget;
            int widthDiffPrev = Integer.MAX_VALUE;
            int widthDiffMin = Integer.MAX_VALUE;

            // Column width falls as s rises, so once the difference starts growing, later counts
            // cannot be closer.
            for (int s = spanCountMin; s <= spanCountMax; s++) {
                columnWidth = recyclerViewWidth / s;
                widthDiff = Math.abs(columnWidth - desiredColumnWidth);

                if (widthDiff < widthDiffMin) {
                    widthDiffMin = widthDiff;
                    spanCount = s;
                } else if (widthDiff > widthDiffPrev) {
                    break;
                }
                
                widthDiffPrev = widthDiff;
            }

            return spanCount;
        }
    }

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // setSpanCount stores the computed count, so a later recompute uses it as the new minimum.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView,
            final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Drops the view so computeSpanCount falls back to the requested count until the next
        // attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        // Keeps the field matching the superclass value for computeSpanCount and SpanCountUpdater.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    
    /**
     * One-shot listener that recomputes the count once the view has a real width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Layout has happened, remove this listener
            final RecyclerView recyclerView = this.recyclerView;
            // Before API 16 the removal method has the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recomputes from the current field and applies the result through the view's layout
            // manager, which the cast requires to be a GridLayoutManager.
            final int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }
}

package com.torvevio.chebakil;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Simple extension of a GridLayoutManager to adjust the column number
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // Recyclerview & resources for adjusting the number of columns
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;
    protected final int defaultSpanCount;

    /**
     * Simply wrap GridLayoutManager
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    /**
     * Calculate an appropriate number of columns for the (not yet filled) recyclerView
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        // The weak reference is empty when the manager is not attached, and onDetachedFromWindow
        // clears it.
        RecyclerView list = recyclerView.get();
        if (list == null) {
            return defaultSpanCount; // Nothing to check against
        }

        if (list.getWidth() == 0) {
            // Not laid out yet, so need to wait for the layout to be in place
            list.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(list));
            return defaultSpanCount;
        }

        Context context = list.getContext();
        if (ScreenUtils.isLandscape(context)) {
            /**
             *recalculate span based on ideal width for column
             */
            int fullWidth = list.getWidth();
            // This is the target column width, meaning each column in landscape should be about as
            // wide as it would be in portrait.
            int spanWidthPortrait = ScreenUtils.getPortraitWidth(context) / defaultSpanCount;

            int spanCountCandidate = defaultSpanCount;
            int spanWidthCandidateDiff;
            int spanWidthCandidateDiffPrevious = Integer.MAX_VALUE;
            int spanWidthCandidateDiffMin = Integer.MAX_VALUE;

            // The loop tries defaultSpanCount up to defaultSpanCount plus 8 and keeps the count
            // whose column width is closest to the target. For example, with a full width of 1920,
            // a target of 360 and a default of 3, a count of 5 gives 384 (diff 24) and 6 gives 320
            // (diff 40), so the loop stops and returns 5.
            for (int step = 0; step < 9; step++) { // try up to 8 extra columns
                int spanCountCandidateNext = defaultSpanCount + step;
                spanWidthCandidateDiff = Math.abs(fullWidth / spanCountCandidateNext - spanWidthPortrait);

                if (spanWidthCandidateDiff < spanWidthCandidateDiffMin) {
                    spanCountCandidate = spanCountCandidateNext;
                    spanWidthCandidateDiffMin = spanWidthCandidateDiff;
                } else if (spanWidthCandidateDiff > spanWidthCandidateDiffPrevious) {
                    // Not any better than the previous one, and moving further away, so stop
                    break;
                }

                spanWidthCandidateDiffPrevious = spanWidthCandidateDiff;
            }

            return spanCountCandidate;

        } else {
            /**
             * else do nothing
             */
            return defaultSpanCount;
        }
    }

    /**
     * Action to take upon the view (in this case the list) this manager is managing being attached to a window
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view); // hierarchy requirement

        recyclerView = new WeakReference<>(view);
        // The count given at construction is the default, so reattaching or rotating back to
        // portrait starts from it again.
        setSpanCount(calculateSpanCount(defaultSpanCount));
    }

    /**
     * Action to take upon the view that this manager is attached to being detached
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler); // hierarchy requirement

        recyclerView = new WeakReference<>(null);
    }

    /**
     * Exposing the span
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount; // store locally
    }

    /**
     * Custom class allowing for execution of appropriate actions after the layout is complete
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView; // this is the list associated with the ColumnGridLayoutManager
        }

        /**
         * Actions to perform after the layout is complete
         */
        @Override
        public final void onGlobalLayout() {
            // remove this listener so it only runs once
            // Before Jelly Bean only the deprecated removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // update grid adjust the column number for the (not yet filled) recycler view
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.defaultSpanCount));
        }
    }
}

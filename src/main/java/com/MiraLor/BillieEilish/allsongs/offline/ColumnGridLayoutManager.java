/*
 * A GridLayoutManager that, when adaptive columns are enabled for the context, widens the
 * requested span count so that each column's width stays close to a base width. The requested
 * count is kept in spanCount through the overridden setSpanCount. The adapted count is applied
 * with super.setSpanCount when the view is attached, or after its first layout if it has no width
 * yet.
 */
package com.MiraLor.BillieEilish.allsongs.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The count asked for, from which the adapted count is computed. No initializer here: one
     * would run after the super constructor and overwrite any value setSpanCount stored there.
     */
    protected int spanCount;

    /**
     * Weak so the manager does not keep a detached RecyclerView reachable. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries count through count+8 columns and keeps the one whose column width is nearest
     * getBaseWidth/count, stopping once the difference grows past the best so far. Example: count
     * 2 with base 720 gives a target of 360; in a 1080-wide view, 2 columns give a difference of
     * 180, 3 give 0, and 4 give 90, so the loop breaks and returns 3.
     */
    protected final int computeSpanCount(int count) {
        final RecyclerView recycler = recyclerRef.get();
        if (recycler == null)
            return count;
        // A zero width means the view is not laid out yet, so the listener recomputes after layout
        // and the requested count is used for now.
        if (recycler.getWidth() == 0) {
            ViewTreeObserver treeObserver = recycler.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(new SpanCountListener(recycler));
            return count;
        } else {
            final Context context = recycler.getContext();
            if (ScreenUtils.isAdaptiveColumns(context)) {
                final int recyclerWidth = recycler.getWidth();
                int mostEvenSpanCount = count;
                final int colWidthPx = ScreenUtils.getBaseWidth(context) / count;
                int leastDifference = Integer.MAX_VALUE;
                int prevDifference = Integer.MAX_VALUE;
                for (int i = 0; i < 9; i++) {
                    int colCount = count + i;
                    int colWidth = recyclerWidth / colCount;
                    int difference = Math.abs(colWidth - colWidthPx);
                    if (difference < leastDifference) {
                        leastDifference = difference;
                        mostEvenSpanCount = colCount;
                        prevDifference = difference;
                    } else if (difference > prevDifference) {
                        break;
                    }
                }
                return mostEvenSpanCount;
            } else {
                return count;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        int updatedCount = computeSpanCount(spanCount);
        // Calls super directly so spanCount keeps the requested count. Going through the override
        // would store the adapted count, and the next computation would start from it.
        super.setSpanCount(updatedCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        spanCount = count;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removes itself first so the count is recomputed once per registration. Versions
                // before Jelly Bean only have the older method name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}

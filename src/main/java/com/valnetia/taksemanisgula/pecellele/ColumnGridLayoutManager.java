/*
 * Keeps a grid's column count matched to the width of the RecyclerView it is attached to. On
 * attach, the view is held through a weak reference and computeSpanCount runs starting from the
 * constructor's count. If the view has no width yet, a one-shot layout listener reruns the
 * computation once layout is done and sets the result on the view's layout manager.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that will change its spanCount automatically
 * according to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager{

    /**
     * Reset to an empty reference on detach, and computeSpanCount then just returns the count it
     * is given.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The count given to the constructor. It is the starting count for every recomputation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Removes itself before recomputing, so each registration fires only once; if the width is
     * still zero, computeSpanCount registers a fresh listener.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applies the result to whatever layout manager the view holds at that moment, so that
            // manager must be a GridLayoutManager or the cast throws.
            final GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            lm.setSpanCount(computeSpanCount(spanCount));
        }

    }

    protected final int computeSpanCount(int initSpanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return initSpanCount;
        }

        final int width = recyclerView.getWidth();
        if (width == 0) {
            // A width of zero means the view is not laid out yet, so the initial count is used
            // until the listener recomputes it.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return initSpanCount;
        }

        Context context = recyclerView.getContext();

        //we need a certain treshold to limit the options
        final int TRESHOLD = 9;
        int optimalDifference = Integer.MAX_VALUE;
        int optimalSpanCount = initSpanCount;
        int currentDifference;
        int previousDifference = Integer.MAX_VALUE;

        // Only on large screens does the count change. It tries counts from the initial one up to
        // eight more and keeps the one whose column width is closest to the screen width divided
        // by the initial count, stopping once the difference grows. Example: screen 1200 and
        // initial count 2 give a target of 600; for a view width of 1800, 2 columns give 900 (diff
        // 300), 3 give 600 (diff 0), and 4 give 450 (diff 150, larger, so the loop stops), so the
        // result is 3.
        if (ScreenUtils.isLargeScreen(context)) {
            int optimalChunkSize = ScreenUtils.getScreenWidth(context)/initSpanCount;
            for (int i=0; i<TRESHOLD; i++){
                currentDifference = Math.abs(width/(initSpanCount+i) - optimalChunkSize);
                if (currentDifference < optimalDifference) {
                    optimalDifference = currentDifference;
                    optimalSpanCount = initSpanCount+i;
                } else if (currentDifference > previousDifference) {
                    // the difference grows again, so the best match was already found
                    break;
                }
                previousDifference = currentDifference;
            }
        }

        return optimalSpanCount;

    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Recomputes on every attach, starting from the count given to the constructor.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }


}

/*
 * Drops its adapter once the view leaves the window, so the list no longer stays bound to data or
 * views after it is detached.
 */
package com.valnetia.taksemanisgula.pecellele;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the base detach; passing true also removes and recycles the views already
        // shown.
        swapAdapter(null, true);
    }
}

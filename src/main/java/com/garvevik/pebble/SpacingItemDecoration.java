/*
 * Every cell gets the same inset on all four sides, so the cells at the grid's outer edges also
 * get half a gap there.
 */
package com.garvevik.pebble;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Puts spacingDp between neighbouring cells: half of it on each side of every cell. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration
{
    private final int halfSpacing;

    public SpacingItemDecoration(Context context, float spacingDp) {
        // Rounded once, here: 3 dp at density 1 is 1.5, which rounds to 2 px per side, so
        // neighbouring cells end up 4 px apart.
        halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}

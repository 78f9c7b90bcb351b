/*
 * A grid item decoration that spreads a fixed spacing across the columns so that every cell in a
 * row gets the same total horizontal padding.
 */
package com.quavilor.music.componentui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public SpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        // With spanCount 3 and spacing 12, the columns get left/right 12/4, 8/8 and 4/12, so the
        // outer edges are 12 and the inner gaps are 4 + 8 = 12. Only the first row gets top
        // spacing, and every row gets bottom spacing.
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if(position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // The same case without edges gives 0/8, 4/4 and 8/0, so the inner gaps are 8. Every
            // row except the first gets top spacing, and no row gets bottom spacing.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}

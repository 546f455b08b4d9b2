/*
 * Adds gaps between the cells of a RecyclerView grid. Only gaps between columns are applied, never
 * outer horizontal margins, and each single-column cell gets a bottom gap equal to spacing. Items
 * spanning several columns get no offsets.
 */
package com.zennovia.gallery;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Requires a GridLayoutManager, because the cast fails for any other layout manager.
        GridLayoutManager layoutManager = ((GridLayoutManager) parent.getLayoutManager());
        int spanCount = layoutManager.getSpanCount();
        int span = layoutManager.getSpanSizeLookup().getSpanSize(position);
        int col = layoutManager.getSpanSizeLookup().getSpanIndex(position, spanCount);
        // The total gap across a row is spread evenly over all columns. For example, spacing 12
        // with 3 columns gives s = 24 and spaceForOne = 8, so the first column gets right 8 and
        // the last gets left 8.
        int s = spacing * (spanCount - 1);
        float spaceForOne = (float)s / spanCount;
        if (span >= 2) { // Item spanning several columns
            outRect.top = 0;
            outRect.bottom = 0;
            outRect.right = 0;
            outRect.left = 0;
        }else if (col == 0) {
            outRect.left = 0;
            outRect.right = Math.round(spaceForOne);
            outRect.top = 0;
            outRect.bottom = spacing;
        } else if (col == (spanCount - 1)) {
            outRect.left = Math.round(spaceForOne);
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = spacing;
        } else {
            // The middle column in that example gets left round(4) = 4 and right 12 − round(8) =
            // 4. Every column then loses 8 pixels, keeping cell widths equal.
            outRect.left = Math.round(col * spacing / (float) spanCount);
            outRect.right = spacing - Math.round((col + 1) * spacing / (float) spanCount);
            outRect.top = 0;
            outRect.bottom = spacing;
        }
    }
}

package com.dratedex.android.decorator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing of a horizontal strip: outerSpacing left of the first item and right of the last, and
 * itemSpacing as the left offset of every other item; a negative itemSpacing makes neighbours
 * overlap, e.g. the attendee avatars.
 */
public class DividerItemDecorator extends RecyclerView.ItemDecoration {
    private final int outerSpacing;
    private final int itemSpacing;

    public DividerItemDecorator(Context context, int outerSpacing, int itemSpacing) {
        this.outerSpacing = outerSpacing;
        this.itemSpacing = itemSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int itemCount = state.getItemCount();
        outRect.left = position == 0 ? outerSpacing : itemSpacing;
        if (position == itemCount - 1) {
            outRect.right = outerSpacing;
        }
    }
}

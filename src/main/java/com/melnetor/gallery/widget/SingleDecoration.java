/*
 * Insets every RecyclerView item by the same fixed pixel amount on its left and right, leaving top
 * and bottom untouched.
 */
package com.melnetor.gallery.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SingleDecoration extends RecyclerView.ItemDecoration {
    private int space;
    public SingleDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The same space is applied to every item, including the first and last.
        outRect.left = space;
        outRect.right = space;
    }
}

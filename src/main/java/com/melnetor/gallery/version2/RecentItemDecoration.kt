package com.melnetor.gallery.version2

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Gaps of the recent strip: before the first cell and after each cell. */
class RecentItemDecoration(private val margin: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the first cell gets a left gap and every cell a right one, so each gap between
        // cells is one margin, not two.
        outRect.left = if (parent.getChildAdapterPosition(view) == 0) margin else 0
        outRect.right = margin
    }
}

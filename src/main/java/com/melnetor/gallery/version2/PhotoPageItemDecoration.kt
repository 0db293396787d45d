/*
 * Spaces grid items by putting ROWMARGIN to the right of and below each one, and fills the list
 * background with the page adapter's bgColor before items are drawn.
 */
package com.melnetor.gallery.version2

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melnetor.gallery.GalleryProperty

class PhotoPageItemDecoration constructor(private val pageAdapter: PhotoPageAdapter) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // Only right and bottom are set; the left edge gap comes from the tab's start spacer.
        outRect.right = GalleryProperty.ROWMARGIN
        outRect.bottom = GalleryProperty.ROWMARGIN
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        c.drawColor(pageAdapter.bgColor)
    }

}

package com.melnetor.gallery.version2

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.melnetor.gallery.GalleryConstant
import com.melnetor.gallery.Property

/** The strip of recently chosen items: a one-row list of cells of the given width. */
class RecentLayoutAdapter(recyclerView: RecyclerView, activity: Activity, property: Property, width: Int) :
    LayoutAdapterEx(activity, recyclerView, property, GalleryConstant.ADAPTER_TYPE_RECENT, width) {

    // The strip is a horizontal list, not a grid: no span sizes to set.
    override fun initLayoutManagerParam(recyclerView: RecyclerView) {
    }
}

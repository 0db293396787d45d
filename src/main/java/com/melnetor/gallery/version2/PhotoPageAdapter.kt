/*
 * Feeds the gallery's ViewPager one page per tab: each page gets a TabViewHolder with a grid
 * RecyclerView, is registered in the layout's mMapRecyclerViews under its tab's media type, and is
 * then filled by layout.updateMediaData. Page count and titles come from layout.mTabCnt and
 * layout.getTabViewType.
 */
package com.melnetor.gallery.version2

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.melnetor.gallery.GalleryProperty
import com.melnetor.gallery.Property
import com.cydelor.gallery.R

/** The gallery's tab pages: one grid per media type (all, video, photo), all kept alive. */
class PhotoPageAdapter(private val layout: GalleryLayoutEx, viewPager: ViewPager) : PagerAdapter() {
    var bgColor: Int = Color.WHITE

    init {
        // With the limit equal to the page count, every page stays created while swiping between
        // tabs.
        viewPager.offscreenPageLimit = layout.mTabCnt
    }

    override fun getCount(): Int = layout.mTabCnt

    /**
     * Each page object is the inflated view that instantiateItem returns.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun getPageTitle(position: Int): CharSequence = layout.context.getString(
        when (layout.getTabViewType(position)) {
            Property.ALL -> R.string.gallery_category_all
            Property.ONLY_VIDEOS -> R.string.gallery_category_video
            else -> R.string.gallery_category_photo
        })

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.gallery_page_layout, container, false)
        val holder = GalleryLayoutEx.TabViewHolder(view)
        holder.recyclerView.layoutManager = GridLayoutManager(container.context, GalleryProperty.COLUMN_COUNT)
        holder.recyclerView.addItemDecoration(PhotoPageItemDecoration(this))
        val type = layout.getTabViewType(position)
        // Registered before updateMediaData is called for the same type.
        layout.mMapRecyclerViews[type] = holder
        container.addView(view)
        layout.updateMediaData(type)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        // Removes the same key instantiateItem added, found again from the position.
        layout.mMapRecyclerViews.remove(layout.getTabViewType(position))
    }
}

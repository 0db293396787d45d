/*
 * Lets a callback veto tab selection, and adds an extension that narrows the selected-tab
 * indicator to a fixed width, centred on the tab and shifted down by an optional margin.
 */
package com.melnetor.gallery.version2

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.graphics.drawable.DrawableWrapper
import com.google.android.material.tabs.TabLayout

open class InterceptTabLayout : TabLayout {

    private var tabCallBack: TabCallBack? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Selection goes ahead when no callback is set, the tab is null, or onTabClick returns true; a
     * false result skips super.selectTab, so the selection is not changed.
     */
    override fun selectTab(tab: Tab?, updateIndicator: Boolean) {
        // 执行自定义的 tab 选中监听回调
        if (tabCallBack == null || tab == null || tabCallBack!!.onTabClick(tab.view, tab.position)) {
            super.selectTab(tab, updateIndicator)
        }
    }

    fun setTabCallBack(tabCallBack: TabCallBack?) {
        this.tabCallBack = tabCallBack
    }
}

/**
 * 限制 tab 选中下划线的宽度
 */
fun InterceptTabLayout.setSelectedTabIndicatorFixWidth(width: Float, topMargin: Float = 0f) {
    val wrapperDrawable = object : DrawableWrapper(tabSelectedIndicator) {
        override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
            var rectLeft = left
            var rectRight = right
            // With width 40 and bounds 100 to 200 the centre is 150, giving 130 to 170; topMargin
            // moves both top and bottom, so the height is unchanged.
            if ((right - left).toFloat() != width) {
                val centerX = left + (right - left) / 2f
                rectLeft = (centerX - width / 2).toInt()
                rectRight = (centerX + width / 2).toInt()
            }
            super.setBounds(
                rectLeft,
                top + topMargin.toInt(),
                rectRight,
                bottom + topMargin.toInt()
            )
        }
    }
    setSelectedTabIndicator(wrapperDrawable)
}

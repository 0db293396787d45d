package com.melnetor.gallery.version2

import android.content.Context
import android.util.AttributeSet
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
     * The callback can veto a selection: if it returns false, the current tab stays selected. With
     * no callback or a null tab, selection proceeds as normal.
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

@file:JvmName("InterceptTabLayoutKt")

package com.melnetor.gallery.version2

import androidx.appcompat.graphics.drawable.DrawableWrapper

/**
 * 限制 tab 选中下划线的宽度
 */
fun InterceptTabLayout.setSelectedTabIndicatorFixWidth(width: Float, topMargin: Float = 0f) {
    val wrapperDrawable = object : DrawableWrapper(tabSelectedIndicator) {
        override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
            var rectLeft = left
            var rectRight = right
            // Keeps the indicator centred at a fixed width. For example, bounds 100..300 with
            // width 80 become 160..240. Truncation to Int can shift it by one pixel.
            if ((right - left).toFloat() != width) {
                val centerX = left + (right - left) / 2f
                rectLeft = (centerX - width / 2).toInt()
                rectRight = (centerX + width / 2).toInt()
            }
            // topMargin moves top and bottom by the same amount, so the height is unchanged.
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

/*
 * Source-only annotation holding the tab values 0, 1 and 2; unlike the Property modes, these are
 * sequential values rather than bit flags.
 */
package com.melnetor.gallery

@Retention(AnnotationRetention.SOURCE)
annotation class TabMode {

    companion object {
        /**
         * 只显示图片
         */
        const val TAB_PHOTO = 0x0

        /**
         * 只显示视频
         */
        const val TAB_VIDEO = 0x1

        const val TAB_PORTRAIT = 0x2
    }
}

/*
 * Holds the settings for one gallery launch, along with the media-mode bit constants that
 * GalleryDataServer tests with bitwise and.
 */
package com.melnetor.gallery

import android.content.Intent
import androidx.annotation.IntDef
import com.melnetor.gallery.version2.AbstractTypeItem

class Property {
    @JvmField
    var enableCamera: Boolean = false
    @JvmField
    var preferVideo: Boolean = false
    @JvmField
    var type: Int = 0
    @JvmField
    var typeItemList: MutableList<AbstractTypeItem> = ArrayList()
    var intent: Intent? = null
    @JvmField
    var enableRecentLayout: Boolean = true

    /**
     * Copies into a new typeItemList, so adding to one list leaves the other unchanged; the items
     * and the intent stay shared references.
     */
    fun clone(): Property {
        val property = Property()
        property.enableCamera = enableCamera
        property.preferVideo = preferVideo
        property.type = type
        property.typeItemList.addAll(typeItemList)
        property.intent = intent
        property.enableRecentLayout = enableRecentLayout
        return property
    }

    companion object {

        /**
         * Intent extra name under which Gallery.exec stores this Property's map key.
         */
        const val KEY = "uniquekey"

        const val NONE = 0x0

        /**
         * 只显示图片
         */
        const val ONLY_PHOTO = 0x1

        /**
         * Equals 0x9, the photo bit plus 0x8, so any test for ONLY_PHOTO also matches this mode.
         */
        const val ONLY_PORTRAIT = ONLY_PHOTO or 0x8

        /**
         * 只显示视频
         */
        const val ONLY_VIDEOS = 0x10

        /**
         * 只显示所有
         */
        const val ALL = ONLY_PHOTO or 0x10
    }


    /**
     * Source-only IntDef that limits annotated ints to these four values for lint checks.
     */
    @IntDef(value = [ONLY_PHOTO, ONLY_PORTRAIT, ONLY_VIDEOS, ALL])
    @Retention(AnnotationRetention.SOURCE)
    annotation class MediaMode
}

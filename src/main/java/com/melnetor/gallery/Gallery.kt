/*
 * Builds a gallery launch request through chained setters and starts an activity with it. build
 * creates a Property that holds the type, and the setters fill it in. exec stores that Property in
 * a process-wide map, keyed by the intent's hash code, and writes the key into the intent under
 * Property.KEY so the started screen can look it up with getProperty. Entries stay in the map
 * until clearProperty or clear removes them.
 */
package com.melnetor.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.melnetor.gallery.version2.AbstractTypeItem
import com.melnetor.gallery.version2.GalleryActivity

class Gallery private constructor(val property: Property) {

    companion object {
        private val mMapProperty = HashMap<Int, Property>()

        @JvmStatic
        fun build(type: Int): Gallery {
            return Gallery(Property().apply {
                this.type = type
            })
        }

        @JvmStatic
        fun getProperty(key: Int): Property? = mMapProperty[key]

        fun putProperty(key: Int, property: Property) {
            mMapProperty[key] = property
        }

        fun clear() = mMapProperty.clear()

        @JvmStatic
        fun clearProperty(key: Int) = mMapProperty.remove(key) != null

    }

    fun preferVideo(preferVideo: Boolean): Gallery {
        property.preferVideo = preferVideo
        return this
    }

    fun add(abstractTypeItem: AbstractTypeItem): Gallery {
        // Uses the item's equals to skip one that is already in the list.
        if (!property.typeItemList.contains(abstractTypeItem)) {
            property.typeItemList.add(abstractTypeItem)
        }
        return this
    }

    fun addExtra(any: Any): Gallery {
        // Sets a static field on GalleryActivity, so the extra is shared by all launches and is
        // not kept in this Property.
        GalleryActivity.mExtraData = any
        return this
    }

    /**
     * Unlike the single-item add, this keeps duplicates.
     */
    fun add(typeItemList: List<AbstractTypeItem>): Gallery {
        property.typeItemList.addAll(typeItemList)
        return this
    }

    fun addIntent(intent: Intent): Gallery {
        property.intent = intent
        return this
    }

    fun exec(context: Context, requestCode: Int, activityClass: Class<*>) {
        // startActivityForResult needs an Activity, so any other context throws
        // IllegalArgumentException here.
        require(context is Activity) { "context must be Activity instance !" }
        if (property.intent == null) {
            property.intent = Intent(context, activityClass)
        } else {
            property.intent!!.setClass(context, activityClass)
        }
        // The key is computed after the intent's class is set; a later launch whose intent has the
        // same hash replaces this entry.
        val unique = property.intent.hashCode()
        putProperty(unique,property)
        property.intent!!.putExtra(Property.KEY,unique)
        // A negative request code starts the activity without asking for a result.
        if (requestCode < 0) {
            context.startActivity(property.intent)
        } else {
            context.startActivityForResult(property.intent, requestCode)
        }
    }

}

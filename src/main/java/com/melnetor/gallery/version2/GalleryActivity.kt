package com.melnetor.gallery.version2

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import com.melnetor.gallery.Gallery
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryDataServer
import com.melnetor.gallery.Property
import com.melnetor.gallery.callback.Callback
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.data.VideoInfo
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.melnetor.gallery.messageevent.ToCameraEvent
import com.melnetor.gallery.util.RecentLruCache
import com.cydelor.gallery.R

/**
 * The gallery screen started by Gallery.exec: it reads its Property by the intent's key, lists the
 * device's media of that mode in a GalleryLayoutEx and hands a chosen item to onPhotoChoose or
 * onVideoChoose.
 */
open class GalleryActivity : Activity(), Callback {
    private var mGalleryLayout: GalleryLayoutEx? = null
    /**
     * Each update from the data server shows its custom bucket again.
     */
    private val mMediaListener = GalleryDataServer.MediaUpdateListener { server ->
        mGalleryLayout?.showMedia(server.getCustomBucket())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The property must be registered under the intent's key before start. The !! throws if it
        // is missing, and onDestroy clears it.
        val property = Gallery.getProperty(intent.getIntExtra(Property.KEY, 0))!!
        val layout = GalleryLayoutEx(this, property)
        mGalleryLayout = layout
        setContentView(layout)
        layout.findViewById<View>(R.id.tvPhotos).setOnClickListener {
            layout.showFolder(GalleryDataServer.getInstance(this).dataBuckets)
        }
        // The newest gallery screen takes the static callback. onDestroy clears it only if it is
        // still this screen, so a newer screen keeps its own.
        GalleryCallback.callback = this
        val dataServer = GalleryDataServer.getInstance(this)
        dataServer.setMediaMode(property.type)
        dataServer.addClientListener(mMediaListener)
        // The listener is added before the refresh so the first data reaches this screen.
        dataServer.refreshData()
    }

    override fun onDestroy() {
        // The listener is removed so the shared data server keeps no reference to this activity.
        GalleryDataServer.getInstance(this).removeClient(mMediaListener)
        if (GalleryCallback.callback === this) {
            GalleryCallback.callback = null
        }
        Gallery.clearProperty(intent.getIntExtra(Property.KEY, 0))
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The first back closes an open folder panel.
        if (mGalleryLayout?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    open fun onPhotoChoose(photoInfo: PhotoInfo) {
    }

    open fun onVideoChoose(videoInfo: VideoInfo) {
    }

    override fun onPhotoEvent(event: PhotoEvent) {
        val info = event.photoInfo
        // The pick is recorded before the subclass hook, so getRecentList already includes it.
        mRecentCache.putAll(listOf(info))
        if (info is VideoInfo) onVideoChoose(info) else onPhotoChoose(info)
    }

    override fun onTabPageShowEvent(event: TabInfoEvent) {
    }

    // Pages do not swipe while the folder panel is open.
    override fun onFolderAttach(attached: Boolean) {
        mGalleryLayout?.setSwipeEnabled(!attached)
    }

    override fun onToCameraEvent(event: ToCameraEvent) {
    }

    companion object {
        @JvmField
        var mExtraData: Any? = null

        /** Chosen item ids, by selection order; a single pick keeps none. */
        @JvmField
        val mSelectPhotoMap: MutableMap<Int, Int> = HashMap()

        @JvmField
        var mMaxSelectCount: Int = 1

        /**
         * It lives in the companion, so every gallery screen in the process shares it.
         */
        private val mRecentCache = RecentLruCache(10)

        /** The items chosen lately, newest first, without videos when the mode lists none. */
        @JvmStatic
        fun getRecentList(context: Context, property: Property): List<PhotoInfo> {
            // A clear ONLY_VIDEOS bit means the mode lists no videos. For example ONLY_PHOTO gives
            // 1 and 16 = 0, so videos are left out.
            return mRecentCache.getAll(property.type and Property.ONLY_VIDEOS == 0)
        }
    }
}

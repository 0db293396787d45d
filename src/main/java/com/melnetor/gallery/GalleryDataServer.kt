/*
 * Loads the device's photo and video buckets on a background executor and hands them to registered
 * listeners. refreshData runs loadData, which fills an all-media bucket and one bucket per folder
 * according to the media-mode bits. onSuccess copies the result into the shared list and then
 * calls every listener. getBucket and getCustomBucket read that list, so they return data only
 * after a refresh has succeeded. One instance is kept per process.
 */
package com.melnetor.gallery

import android.content.Context
import com.melnetor.gallery.GalleryUtil.BucketInfo
import com.cydelor.common.utils.LogUtils
import com.cydelor.executors.threadpool.ExecutorsCoreManager
import com.cydelor.executors.threadpool.task.ReturningTask

class GalleryDataServer private constructor(val mContext: Context) {

    companion object {
        /**
         * The bucket id that getCustomBucket searches for.
         */
        const val ALL_PHOTO_BUCKET_ID: Int = -4097
        private var mGalleryDataServer: GalleryDataServer? = null

        @JvmStatic
        fun getInstance(context: Context): GalleryDataServer {
            if (mGalleryDataServer == null) {
                // Keeps the application context rather than the caller's, since the instance
                // outlives any single screen.
                mGalleryDataServer = GalleryDataServer(context.applicationContext)
            }
            return mGalleryDataServer!!
        }
    }

    private var mDataBuckets: MutableList<BucketInfo>? = null
    private val mClients = ArrayList<MediaUpdateListener>()
    @Property.MediaMode
    private var mMediaMode = Property.ALL

    val dataBuckets: MutableList<BucketInfo>?
        get() {
            return mDataBuckets
        }

    fun setMediaMode(mediaMode: Int) {
        this.mMediaMode = mediaMode
    }

    /**
     * Runs on the executor thread. Each item goes into allBucket and into its folder's entry in
     * map. Every bucket is then sorted, and its first item becomes the cover.
     */
    private fun loadData(): MutableList<BucketInfo> {
        LogUtils.startTimer("bug")
        val list = ArrayList<BucketInfo>()
        val map = HashMap<Int, BucketInfo>()
        val allBucket = BucketInfo()

        // Bit tests: ALL (0x11) passes both checks. ONLY_PORTRAIT (0x9) passes only this photo
        // check, because 0x9 and 0x1 gives 1 while 0x9 and 0x10 gives 0.
        if (mMediaMode and Property.ONLY_PHOTO != 0) {
            // A failed photo query is printed and skipped, so videos can still load; the video
            // query below has no such guard.
            try {
                GalleryUtil.getPhotos(mContext, map, allBucket)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (mMediaMode and Property.ONLY_VIDEOS != 0) {
            GalleryUtil.getVideos(mContext, mContext.contentResolver, map, allBucket)
        }

        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true")
        allBucket.innerItem.sort()
        // Only the combined bucket gets a thumb_uri; the folder buckets below set only cover and
        // thumb_data.
        if (allBucket.innerItem.isNotEmpty()) {
            allBucket.innerItem[0]?.let { data ->
                allBucket.cover = data
                allBucket.thumb_data = data._data
                allBucket.thumb_uri = data.uri
            }
        }

        // The combined bucket always comes first, followed by the folders in HashMap iteration
        // order.
        list.add(allBucket)
        for ((_, value) in map) {
            value.innerItem.sort()
            value.innerItem[0]?.let {
                value.cover = it
                value.thumb_data = it._data
            }
            list.add(value)
        }
        LogUtils.stopTimer("bug")
        return list
    }

    fun addClientListener(listener: MediaUpdateListener) {
        if (mClients.contains(listener)) return
        mClients.add(listener)
    }

    fun getBucket(bucketID: Int): BucketInfo? {
        // Throws NullPointerException before any refresh has succeeded, while getCustomBucket
        // returns null in that case.
        return mDataBuckets!!.firstOrNull { it.bucket_id == bucketID }
    }

    fun getCustomBucket(): BucketInfo? {
        return mDataBuckets?.firstOrNull { it.bucket_id == ALL_PHOTO_BUCKET_ID }
    }

    /**
     * Set on the caller's thread and cleared in the executor callbacks, so it is marked volatile.
     */
    @Volatile
    var isRefreshData = false

    fun refreshData() {
        // Drops overlapping calls; the flag is cleared in onSuccess, onFailed and onCanceled.
        if (isRefreshData) return
        isRefreshData = true
        ExecutorsCoreManager.init()
        ExecutorsCoreManager.submit(object : ReturningTask<List<BucketInfo>>("refreshData") {

            override fun run(): List<BucketInfo> {
                return loadData()
            }

            override fun onSuccess(result: List<BucketInfo>) {
                isRefreshData = false
                // Refills the existing list in place, so anyone holding the list from dataBuckets
                // sees the new buckets.
                mDataBuckets?.let {
                    it.clear()
                    it.addAll(result)
                } ?: run {
                    mDataBuckets = ArrayList<BucketInfo>().apply { addAll(result) }
                }
                // Listeners are notified only after the list has been replaced.
                mClients.forEach {
                    it.onMediaDataAttached(this@GalleryDataServer)
                }
            }

            override fun onFailed(e: Error?) {
                isRefreshData = false
            }

            override fun onCanceled() {
                isRefreshData = false
            }

        })
    }

    fun removeAllClients() = mClients.clear()

    fun removeClient(listener: MediaUpdateListener?) {
        mClients.remove(listener)
        // Cancels the task tagged refreshData even while other clients are still registered.
        ExecutorsCoreManager.cancelByTag("refreshData")
    }

    fun interface MediaUpdateListener {
        fun onMediaDataAttached(dataServer: GalleryDataServer)
    }

}

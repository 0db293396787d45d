/*
 * Shows a gallery's photos and videos as a RecyclerView grid, with an optional camera cell and
 * other item types built by ViewHolderBuilder. Items come in through updateDataImageList, which
 * drops names ending in .gif or .GIF and refreshes the layout manager's span lookup. Binding loads
 * 120-pixel rounded thumbnails with Glide and remembers URIs that failed, so later binds skip
 * straight to the failure image. A tap first checks on a coroutine that the media is usable: for
 * videos it uses the flags set by the Glide listener, and for photos it decodes only the image
 * bounds on the IO dispatcher. It then posts a PhotoEvent through GalleryCallback, and the
 * selected state is read from GalleryActivity.mSelectPhotoMap.
 */
package com.melnetor.gallery.version2

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryProperty
import com.melnetor.gallery.Property
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.data.Type
import com.melnetor.gallery.data.VideoInfo
import com.melnetor.gallery.messageevent.PhotoEvent
import com.melnetor.gallery.util.ClickBehaviorUtils
import com.melnetor.gallery.viewholder.BaseViewHolder
import com.melnetor.gallery.viewholder.CameraViewHolder
import com.melnetor.gallery.viewholder.DateViewHolder
import com.melnetor.gallery.viewholder.PhotoViewHolder
import com.melnetor.gallery.viewholder.ViewHolderBuilder
import com.cydelor.common.utils.LogUtils
import com.cydelor.gallery.R
import java.text.DecimalFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 列表布局
 */
open class LayoutAdapterEx(
    val activity: Activity,
    val recyclerView: RecyclerView,
    val property: Property,
    val typeFrom: String = "content",
    /**
     * 布局item的宽度
     */
    var mPhotoItemWidth: Int = 0,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for every position. It only ever holds entries whose mName is non-null and not
     * a GIF, because both fill paths apply the same filter.
     */
    private val mData: MutableList<PhotoInfo> = ArrayList()


    override fun getItemCount(): Int {
        // With the camera enabled and no media, one extra slot is reported. getItemViewType maps
        // it to the camera type 8, whose holder needs no PhotoInfo.
        return if (mEnableCameraView && mData.isEmpty()) 1 else mData.size
    }

    override fun getItemViewType(position: Int): Int {
        // A position outside mData is the lone empty-list slot of the camera entry (type 8).
        return if (position in 0..<mData.size) {
            mData[position].type
        } else {
            8
        }
    }

    /**
     * Installs a span lookup only when the RecyclerView already has a GridLayoutManager; otherwise
     * it returns silently. Each item's span comes from its PhotoInfo, and the empty-list camera
     * slot gets span 1.
     */
    protected open fun initLayoutManagerParam(recyclerView: RecyclerView) {
        val gridManager = recyclerView.layoutManager as GridLayoutManager? ?: return
        gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                var spanSize = 1
                if (position in 0..<mData.size) {
                    val info = mData[position]
                    spanSize = info.getSpanSize()
                }
                return spanSize
            }
        }
    }


    /**
     * Non-typical types go to their own BaseViewHolder. Typical types are bound here only when the
     * holder is a camera or photo holder. info is null for the empty-list camera slot.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var info: PhotoInfo? = null
        if (position in 0..<mData.size) {
            info = mData[position]
        }

        val viewType = getItemViewType(position)
        if (!Type.isTypicalType(viewType)) {
            (holder as BaseViewHolder).onBindViewHolder(info, position)
        } else {
            if (holder is CameraViewHolder) {
                holder.onBindViewHolder(info, position)
            } else if (holder is PhotoViewHolder) {
                holder.photoView.visibility = View.VISIBLE
                onBindViewHolder(holder,info)
            }
        }
    }



    /**
     * Non-typical types are built by ViewHolderBuilder. Typical types 1 and 2, and any other
     * typical type not handled here, get a photo cell sized by mPhotoItemWidth.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {

        var vh: RecyclerView.ViewHolder
        if (!Type.isTypicalType(viewType)) {
            vh = ViewHolderBuilder.builder(
                property, activity, parent,
                viewType
            )
        } else {
            // 8: 相机，4: 日期分隔，其余为图片/视频
            when (viewType) {
                1, 2 -> vh = PhotoViewHolder(
                    LayoutInflater.from(activity)
                        .inflate(R.layout.gallery_photo_view, parent, false), mPhotoItemWidth,activity
                )
                8 -> {
                    vh = CameraViewHolder(
                        LayoutInflater.from(activity)
                            .inflate(R.layout.gallery_camera_view, parent, false),
                        mPhotoItemWidth,activity
                    )
                }
                4 -> vh = DateViewHolder(
                    LayoutInflater.from(activity)
                        .inflate(R.layout.gallery_item_gallery_date_text, parent, false),activity
                )
                else -> vh = PhotoViewHolder(
                    LayoutInflater.from(activity)
                        .inflate(R.layout.gallery_photo_view, parent, false), mPhotoItemWidth,activity
                )
            }
        }
        return vh
    }

    /**
     * Cancels the scope shared by every tap handler, so click checks still running stop once the
     * adapter leaves the list.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        uiScope.cancel()
    }

    companion object{
        const val TAG = "LayoutAdapterEx"
    }



    /**
     * Linear scan over the map's values, comparing each to info._id. A photo counts as selected if
     * any selection entry holds its id.
     */
    private fun isPhotoSelected(info: PhotoInfo): Boolean {
        val map = GalleryActivity.mSelectPhotoMap
        if (map != null) {
            for (number in map.values) {
                if (number == info._id) {
                    return true
                }
            }
        }
        return false
    }



    /**
     * Replaces the whole list, then calls initData. initData sees that its argument is mData
     * itself, so it only sends notifications and resets the span lookup.
     */
    fun updateDataImageList(photoInfos: List<PhotoInfo>) {
        mData.clear()
        for (info in photoInfos) {
            if (info.mName != null && !info.mName.endsWith(".gif") && !info.mName.endsWith(".GIF")) {
                mData.add(info)
            }
        }
        initData()

        notifyDataSetChanged()
    }


    private var mEnableCameraView = false

    /**
     * Runs after mData and the false default of mEnableCameraView are set, but before uiScope,
     * errorUris and FORMAT. For an empty list with the camera enabled, itemCount is 1, so addData
     * sends a remove and a change for position 0.
     */
    init {
        mData.clear()
        mEnableCameraView = property.enableCamera
        initData()
    }

    /**
     * SupervisorJob keeps a failing tap coroutine from cancelling the others. Main lets handlers
     * touch views directly.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * URIs whose thumbnail load failed. Photo loads add to it through mRequestListener. While a
     * URI is in the set, later binds show the failure drawable without starting Glide.
     */
    private val errorUris = mutableSetOf<Uri>()
    private val mRequestListener: RequestListener<Bitmap?> = object : RequestListener<Bitmap?> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap?>,
            isFirstResource: Boolean,
        ): Boolean {

            if (model is Uri) {
                errorUris.add(model)
            }
            // Returning false lets Glide still apply the error drawable from the request options.
            return false
        }

        override fun onResourceReady(
            resource: Bitmap?,
            model: Any?,
            target: Target<Bitmap?>?,
            dataSource: DataSource,
            isFirstResource: Boolean,
        ): Boolean {
            return false
        }
    }


    /**
     * Binds one photo or video cell. A null item leaves the holder untouched.
     */
    fun onBindViewHolder(
        viewholder: PhotoViewHolder,
        @SuppressLint("RecyclerView") photoInfo: PhotoInfo?,
    ) {

        if (photoInfo == null){
            return
        }
        val imageView = viewholder.photoView
        val imgSelect = viewholder.tvSelect
        // The click handler reads the item back from this tag, so the handler always sees the item
        // most recently bound to this view.
        imageView.setTag(R.id.data, photoInfo)
        if (photoInfo is VideoInfo) {
            viewholder.mVideoLayout.visibility = View.VISIBLE
            viewholder.mTvDuration.text = formatDuration(photoInfo.duration)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Marks the video disabled so a tap shows the invalid-video toast instead of opening
            // it.
            if (errorUris.contains(photoInfo.uri)) {  //视频文件损坏，glide加载失败
                LogUtils.w(TAG, "This is damaged video file, failed directly!")
                photoInfo.isEnable = false
                viewholder.mTvDuration.visibility = View.GONE
                imageView.setImageResource(R.drawable.gallery_img_picture_failed)
            } else {
                viewholder.mTvDuration.visibility = View.VISIBLE
                // Set before the load and cleared by either listener callback. Until then a tap on
                // this video is ignored.
                photoInfo.isLoading = true
                Glide.with(activity)
                    .asBitmap()
                    .load(photoInfo.uri)
                    .apply(applyGlideRequestOptions(120))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Bitmap>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // On failure the video stays disabled. A later tap shows the
                            // invalid-video toast.
                            photoInfo.isLoading = false
                            photoInfo.isEnable = false
                            return false
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: Target<Bitmap>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            photoInfo.isLoading = false
                            photoInfo.isEnable = true
                            return false
                        }
                    })
                    .into(imageView)
            }
        } else {
            viewholder.mVideoLayout.visibility = View.GONE
            try {
                if(errorUris.contains(photoInfo.uri)){  //图片文件损坏，glide加载失败
                    LogUtils.w(TAG, "This is damaged photo file, failed directly!")
                    imageView.setImageResource(R.drawable.gallery_img_picture_failed)
                }else {
                    // Photos are never marked as loading. Their tap check reads the file directly
                    // instead.
                    photoInfo.isLoading = false
                    Glide.with(activity)
                        .asBitmap()
                        .load(photoInfo.uri)
                        .addListener(mRequestListener)
                        .apply(applyGlideRequestOptions(120))
                        .into(imageView)
                }
            }catch (e : NullPointerException){
                // 忽略
            }
        }
        imageView.setSelect(false)
        // Selection is recomputed on every bind, so recycled cells never keep a stale marker or
        // isSelected flag.
        if (isPhotoSelected(photoInfo)) {
            imgSelect.visibility = View.VISIBLE
            photoInfo.isSelected = true
        } else {
            imgSelect.visibility = View.GONE
            photoInfo.isSelected = false
        }

        imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                //点击过快重入问题
                val info: PhotoInfo = clickedView.getTag(R.id.data) as PhotoInfo? ?: return
                // Repeated taps on the same _id are dropped, so one fast double tap does not post
                // two events.
                if (ClickBehaviorUtils.isDoubleClick(info._id)) {
                    return
                }
                // The check runs as a coroutine. Validation can move the file read to IO while the
                // toast and view updates stay on Main.
                uiScope.launch {
                    if (info.isVideo) {
                        if (!info.isEnable) {
                            showToast(activity, R.string.gallery_invalid_video_file)
                            return@launch
                        }
                        if (info.isLoading) {
                            Log.e(
                                TAG,
                                "info.path=${info.path},isLoading=${info.isLoading}"
                            )
                            return@launch
                        }
                    } else {
                        // 只解码尺寸，验证图片文件是否可读
                        val optionsPhoto = BitmapFactory.Options()
                        // With only bounds requested, no pixels are allocated. outWidth is filled
                        // only when the header decodes, and it stays 0 or becomes -1 otherwise.
                        optionsPhoto.inJustDecodeBounds = true
                        withContext(Dispatchers.IO) {
                            // On API 30 and above the file is opened through the ContentResolver
                            // by URI. Any exception is printed and leaves outWidth unset, so the
                            // file is treated as invalid.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                try {
                                    val parcelFileDescriptor =
                                        clickedView.context.contentResolver
                                            .openFileDescriptor(photoInfo.uri, "r")
                                    if (parcelFileDescriptor != null) {
                                        val fd = parcelFileDescriptor.fileDescriptor
                                        if (fd != null) {
                                            BitmapFactory.decodeFileDescriptor(
                                                fd,
                                                null,
                                                optionsPhoto
                                            )
                                        }
                                        parcelFileDescriptor.close()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else {
                                // Below API 30 the raw file path in _data is decoded instead.
                                BitmapFactory.decodeFile(photoInfo._data, optionsPhoto)
                            }
                        }
                        // A zero or negative width means the header could not be read, so the tap
                        // ends with a toast and no event.
                        if (optionsPhoto.outWidth <= 0) {
                            showToast(activity, R.string.gallery_invalid_file)
                            return@launch
                        }
                    }

                    // The selection marker is refreshed only while fewer than mMaxSelectCount items are
                    // selected. The event is posted in either case.
                    if (GalleryActivity.mSelectPhotoMap.size < GalleryActivity.mMaxSelectCount) {
                        if (isPhotoSelected(photoInfo)) {
                            imgSelect.visibility = View.VISIBLE
                        } else {
                            imgSelect.visibility = View.GONE
                            photoInfo.isSelected = false
                        }
                    }
                    // The event carries typeFrom so the receiver knows which screen the tap came
                    // from. It does nothing when no callback is registered.
                    GalleryCallback.callback?.onPhotoEvent(PhotoEvent(photoInfo, typeFrom))
                }
            }

        })
    }

    /**
     * Turns milliseconds into a two-digit mm:ss clock, or hh:mm:ss when at least one hour. For
     * example, 65,400 ms gives 01:05 and 3,725,000 ms gives 01:02:05.
     */
    private fun formatDuration(duration: Long): String? {
        val s = (duration / 1000 % 60).toInt()
        val m = (duration / 1000 / 60 % 60).toInt()
        val h = (duration / 1000 / 3600).toInt()
        // A zero seconds field is shown as 1, so 500 ms reads 00:01 rather than 00:00.
        val secondsText: String = FORMAT.format((if (s < 1) 1 else s).toLong())
        val minutesText: String = FORMAT.format(m.toLong()) + ":"
        return if (h > 0) {
            FORMAT.format(h.toLong()) + ":" + minutesText + secondsText
        } else minutesText + secondsText
    }

    /**
     * Decodes at size by size pixels, centre-crops, then rounds the corners. It skips the fade and
     * shows placeholder and failure drawables. Subclasses can override it to change thumbnail
     * styling.
     */
    protected open fun applyGlideRequestOptions(size: Int = 120): RequestOptions {
        return RequestOptions()
            .override(size, size)
            .transform(
                CenterCrop(),
                RoundedCorners(GalleryProperty.ROUNDCORNERRADIUS)
            )
            .dontAnimate()
            .error(R.drawable.gallery_img_picture_failed)
            .placeholder(R.drawable.gallery_image_loding_cover)
    }


    /**
     * Reruns the add and notify step on mData, then reinstalls the span lookup so it reads the
     * current list.
     */
    private fun initData() {
        addData(mData)
        initLayoutManagerParam(recyclerView)
    }

    /**
     * Reports every current position as removed, appends the filtered list, then reports the new
     * count as changed. Both reports are skipped when the count is 0.
     */
    private fun addData(list: List<PhotoInfo>) {
        if (itemCount != 0) {
            notifyItemRangeRemoved(0, itemCount)
        }
        // Identity check: passing mData itself appends nothing, which keeps items from being
        // duplicated into their own list.
        if (mData !== list) {
            for (info in list) {
                //动图过滤掉
                if (info.mName != null && !info.mName.endsWith(".gif") && !info.mName.endsWith(".GIF")) {
                    mData.add(info)
                }
            }
        }
        if (itemCount != 0) {
            notifyItemRangeChanged(0, itemCount)
        }
    }

    /**
     * Used only from formatDuration during binding, so it is initialized after the init block has run.
     */
    private val FORMAT = DecimalFormat("00")


}

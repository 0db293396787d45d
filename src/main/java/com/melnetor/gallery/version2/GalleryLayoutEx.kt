/*
 * Hosts the gallery screen: it inflates one content layout, then sets up a recent-media strip, a
 * paged set of one or three media tabs, and a folder overlay that slides down from the top.
 * showMedia splits a chosen bucket into all, image and video lists, and updateMediaData pushes
 * each list into the RecyclerView registered for that tab type in mMapRecyclerViews. When the
 * pager settles, the current tab is reloaded from those lists. Opening and closing the folder
 * overlay is animated and reported through GalleryCallback.
 */
package com.melnetor.gallery.version2

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.melnetor.gallery.GalleryCallback
import com.melnetor.gallery.GalleryProperty
import com.melnetor.gallery.GalleryUtil
import com.melnetor.gallery.Property
import com.melnetor.gallery.adapter.PhotoFolderAdapter
import com.melnetor.gallery.data.PhotoInfo
import com.melnetor.gallery.messageevent.TabInfoEvent
import com.cydelor.gallery.R

class GalleryLayoutEx constructor(val mContext: Activity, private val mProperty: Property)
    : FrameLayout(mContext, null, 0, 0){
    companion object {
        val TAG = GalleryLayoutEx::class.java.name

        var mPhotoItemWidth: Int = 0
    }
    /**
     * Slides the folder overlay down from one full own height above its place (-1.0 of self) to
     * its place over 200 ms.
     */
    protected val mAnimIn: Animation by lazy {
        val a = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        )
        a.duration = 200
        a
    }
    /**
     * The reverse slide up and out; the overlay stays VISIBLE during the 200 ms and only goes GONE
     * at the end.
     */
    protected val mAnimOut: Animation by lazy {
        val a = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f
        )
        a.duration = 200
        a.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {
            }
            // Hiding only here means hideFolder must leave visibility alone, or the slide would
            // not be seen.
            override fun onAnimationEnd(p0: Animation?) {
                findViewById<View>(R.id.folderLayout).visibility = View.GONE
            }
            override fun onAnimationStart(p0: Animation?) {
            }

        })
        a
    }

    //当前的Tab页数，仅一个或者三个
    var mTabCnt = if (mProperty.type == Property.ALL) 3 else 1
    //标记当前显示的文件夹
    private var mBucketInfo: GalleryUtil.BucketInfo? = null
    /**
     * Notified first on each tab click; null means clicks are only passed on to the pager.
     */
    private var mInterceptTabCallback:TabCallBack? = null
    /**
     * Keyed by tab type (Property.ALL, ONLY_PHOTO, ONLY_VIDEOS), not by page index; a type with no
     * entry is skipped by updateMediaData and notifyDataSetChanged.
     */
    internal val mMapRecyclerViews: MutableMap<Int, TabViewHolder> by lazy {
        HashMap<Int, TabViewHolder>(mTabCnt)
    }

    //各个type的数据list
    private val mListImageData: MutableList<PhotoInfo> = ArrayList()
    /**
     * Filled only by showMedia and kept between calls, so tabs reloaded after a page swipe reuse
     * the last bucket's data.
     */
    private val mListVideoData: MutableList<PhotoInfo> = ArrayList()
    private val mListAllData: MutableList<PhotoInfo> = ArrayList()

    init {
        // Inflating into this view must come first, since every init step below looks up children
        // by id.
        LayoutInflater.from(context).inflate(R.layout.gallery_single_content_layout, this)
        initRecentLayout()
        initPhotoLayout()
        initFolderLayout()
        // Shared by every instance and read when adapters are built below. With COLUMN_COUNT columns
        // there are COLUMN_COUNT + 1 margins. For example, a 1080 px screen with 4 columns and a margin
        // of 4 gives (1080 - 5 * 4) / 4 = 265 px per item.
        mPhotoItemWidth = (resources.displayMetrics.widthPixels - (GalleryProperty.COLUMN_COUNT + 1) * GalleryProperty.ROWMARGIN) / GalleryProperty.COLUMN_COUNT
    }

    /**
     * The overlay starts GONE so showFolder's visibility check runs its slide-in on the first
     * call.
     */
    private fun initFolderLayout() {

        findViewById<ConstraintLayout>(R.id.folderLayout).visibility = View.GONE

        //对文件夹点击背景区域进行消失处理
        findViewById<View>(R.id.viewFolderBg).setOnClickListener {
            hideFolder()
        }

    }

    //初始化照片显示
    private fun initPhotoLayout(){
        //初始化头部
        findViewById<SwipeViewPager>(R.id.viewPager).adapter = PhotoPageAdapter(this@GalleryLayoutEx, findViewById(R.id.viewPager))
        findViewById<SwipeViewPager>(R.id.viewPager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager.SCROLL_STATE_IDLE-> {
                        Log.d(TAG, "xbbo::onPageScrollStateChanged. IDLE========")
                        // Reloads the settled page's list; getTabViewType turns the page index
                        // into the tab type used as map key.
                        updateMediaData(getTabViewType(findViewById<SwipeViewPager>(R.id.viewPager).currentItem))
                    }
                    ViewPager.SCROLL_STATE_SETTLING-> {
                        Log.d(TAG, "xbbo::onPageScrollStateChanged. SETTLING========")
                    }
                    ViewPager.SCROLL_STATE_DRAGGING-> {
                        Log.d(TAG, "xbbo::onPageScrollStateChanged. DRAGGING========")
                    }
                }
            }

            private var mSelectedPage = 0;
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(page: Int) {
                val t = System.currentTimeMillis()
                Log.d(TAG, "xbbo::onPageSelected. begin========" + page)
                mSelectedPage = page
                Log.d(TAG, "xbbo::onPageSelected. end========" + (System.currentTimeMillis() - t) + "ms.")
                GalleryCallback.callback?.onTabPageShowEvent(TabInfoEvent(mTabCnt, page))
            }
        })
        // The lambda's value handed back to InterceptTabLayout is the pager's paging flag, so tab
        // clicks follow the same enabled state that setSwipeEnabled sets for swiping.
        findViewById<InterceptTabLayout>(R.id.tabLayout).setTabCallBack { view, position ->
            mInterceptTabCallback?.onTabClick(view, position)
            findViewById<SwipeViewPager>(R.id.viewPager).isPagingEnabled
        }
        findViewById<InterceptTabLayout>(R.id.tabLayout).setSelectedTabIndicatorFixWidth(
            context.resources.getDimension(R.dimen.dp_3),
            context.resources.getDimension(R.dimen.dp_9))
        findViewById<InterceptTabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))

        // With a single tab, both the tab bar and its title are hidden and page 0 shows every
        // media type.
        if (mTabCnt == 1){
            findViewById<InterceptTabLayout>(R.id.tabLayout).visibility = View.GONE
            findViewById<TextView>(R.id.tvPhotos).visibility = View.GONE
        }

        // Moving from page 0 to 1 makes the ViewPager call onPageSelected, which sends the show
        // event. Setting page 0 changes nothing and fires no callback, so the event is sent by
        // hand.
        if (mProperty.preferVideo){
            findViewById<SwipeViewPager>(R.id.viewPager).currentItem = 1
        } else {
            findViewById<SwipeViewPager>(R.id.viewPager).currentItem = 0
            GalleryCallback.callback?.onTabPageShowEvent(TabInfoEvent(mTabCnt, 0))
        }
    }

    private fun initRecentLayout(){
        //初始化底部的recentlist
        //最近view初始化
        val recentList = GalleryActivity.getRecentList(getContext(), mProperty)
        //监听到最近的媒体列表显示规则
        if(!(mProperty.enableRecentLayout && recentList.isNotEmpty())){//不显示的话直接返回
            // Hidden when the feature is off or there is nothing recent; notifyDataSetChanged
            // checks this GONE state to skip the strip.
            findViewById<LinearLayoutCompat>(R.id.layoutRecent).visibility = GONE
            return
        }
        val recentView = findViewById<RecyclerView>(R.id.rvRecent)
        val margin  = recentView.context.resources.getDimension(R.dimen.dp_8).toInt()
        val layoutManager = LinearLayoutManager(recentView.context,LinearLayoutManager.HORIZONTAL,false)
        //recycleview设置layoutManager，并加上左右间隙
        recentView.layoutManager = layoutManager
        recentView.addItemDecoration(RecentItemDecoration(margin))
        // The strip always uses type ALL, whatever type this gallery was opened with.
        val property = Property().also {
            it.type = Property.ALL
        }
        val recentItemWidth = recentView.context.resources.getDimension(R.dimen.dp_72).toInt()
        val recentAdapter = RecentLayoutAdapter(recentView, mContext, property, recentItemWidth)
        recentAdapter.updateDataImageList(recentList)
        recentView.adapter = recentAdapter
    }

    //更新加载指定的展示
    internal fun updateMediaData(tabType: Int, isReLoad: Boolean = false) {
        // Picks the list matching the tab type; for example ONLY_VIDEOS uses mListVideoData and
        // any other type not named here falls to mListAllData.
        mMapRecyclerViews[tabType]?.apply {
            val isVideoList = tabType == Property.ONLY_VIDEOS
            val listData = when(tabType){
                Property.ONLY_PHOTO->{
                    mListImageData
                }
                Property.ONLY_VIDEOS->{
                    mListVideoData
                }
                else-> mListAllData
            }
            recyclerView?.let { recyclerView ->
                var recyclerViewAdapter = recyclerView.adapter as LayoutAdapterEx?
                if (recyclerViewAdapter == null) {
                    // Each tab's adapter is made once, on first load, and later loads only swap
                    // its list.
                    recyclerViewAdapter = LayoutAdapterEx(mContext, recyclerView, mProperty, mPhotoItemWidth = mPhotoItemWidth)
                    recyclerView.adapter = recyclerViewAdapter
                }
                recyclerViewAdapter.updateDataImageList(listData)
            }
            // A reload leaves the empty-state view as it was; a normal load shows it only for an
            // empty list, with video or photo text by tab type.
            if (!isReLoad){
                nullAlterView.visibility = if (listData.isNotEmpty()) View.GONE else View.VISIBLE
                if (listData.isEmpty()){
                    nullDataText.text = mContext.getString(if (isVideoList) R.string.gallery_null_video_data else R.string.gallery_null_photo_data)
                }
            }
        }
    }

    //跟底部tab对应，提供索引号
    fun changeToTab(tabIndex: Int){
        // Only a three-tab gallery can switch; index 0 goes to page 0 and any other index to page
        // 1.
        if (mProperty.type == Property.ALL) {
            findViewById<SwipeViewPager>(R.id.viewPager).currentItem = if (tabIndex == 0) 0 else 1
        }
    }

    //返回当前选中的tab页, type 和 index
    fun getTabInfo(): TabInfoEvent {
        return TabInfoEvent(mTabCnt, findViewById<SwipeViewPager>(R.id.viewPager).currentItem)
    }

    //关闭文件夹对话框
    fun hideFolder() {
        // Checking against GONE rather than VISIBLE means a second call during the slide-out
        // restarts it and sends onFolderAttach(false) again.
        if (findViewById<ConstraintLayout>(R.id.folderLayout).visibility != View.GONE){
            findViewById<ConstraintLayout>(R.id.folderLayout).startAnimation(mAnimOut)
            GalleryCallback.callback?.onFolderAttach(false)
        }
    }

    //标注当前是否处于显示文件夹状态, 若隐藏则返回false
    fun isFolderShowing(): Boolean {
        // Stays true while the slide-out runs, until mAnimOut's end sets GONE.
        return findViewById<ConstraintLayout>(R.id.folderLayout).visibility == View.VISIBLE
    }

    fun notifyDataSetChanged(){
        val tabIndex =  getTabInfo()
        // Only the current tab is refreshed; its adapter is told to redraw without being given a
        // new list, and the empty-state view is reset from that tab's list.
        mMapRecyclerViews[tabIndex.tabType]?.apply {
            val isVideoList = tabIndex.tabType == Property.ONLY_VIDEOS
            // Each tab is judged from the list updateMediaData shows in it.
            val listData = if (isVideoList) mListVideoData else if (tabIndex.tabType == Property.ONLY_PHOTO) mListImageData else mListAllData
            recyclerView?.let { recyclerView ->
                val recyclerViewAdapter = recyclerView.adapter as LayoutAdapterEx?
                recyclerViewAdapter?.apply {
                    notifyDataSetChanged()
                }
            }
            nullAlterView.visibility = if (listData.isNotEmpty()) View.GONE else View.VISIBLE
            if (listData.isEmpty()){
                nullDataText.text = mContext.getString(if (isVideoList) R.string.gallery_null_video_data else R.string.gallery_null_photo_data)
            }
        }
        //更新recentlayout
        if (findViewById<LinearLayoutCompat>(R.id.layoutRecent).visibility == GONE){
            return
        }
        // Refreshed only if the strip's adapter is a LayoutAdapterEx; otherwise the safe cast
        // skips it.
        val layoutRecent = findViewById<RecyclerView>(R.id.rvRecent)
        (layoutRecent.adapter as? LayoutAdapterEx)?.notifyDataSetChanged()
    }

    fun onDetach() {
    }

    //点击返回键的处理，如果文件夹弹框显示则返回true，隐藏弹框
    fun onBackPressed(): Boolean{
        // Returns true when the back press was used to close the overlay, so the caller should not
        // handle it further.
        if (findViewById<ConstraintLayout>(R.id.folderLayout).visibility == View.VISIBLE){
            hideFolder()
            return true
        }
        return false
    }

    //设置左右滑动的可拦截性
    fun setSwipeEnabled(isSwipe: Boolean) {
        // Ignored for single-tab galleries, where there is nothing to swipe to.
        if (mProperty.type == Property.ALL) {
            findViewById<SwipeViewPager>(R.id.viewPager).setPagingEnabled(isSwipe)
        }
    }

    //设置tab切换的拦截回调
    fun setTabCallback(tabCallback: TabCallBack?) {
        mInterceptTabCallback = tabCallback
    }

    //整体布局不可见时，将弹框设为GONE
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Sets GONE at once, without animation or an onFolderAttach call, when the whole layout
        // stops being visible.
        if (visibility != View.VISIBLE && findViewById<ConstraintLayout>(R.id.folderLayout).visibility != View.GONE){
            findViewById<ConstraintLayout>(R.id.folderLayout).visibility = View.GONE
        }
    }

    //显示文件夹dialog
    fun showFolder(listDir: List<GalleryUtil.BucketInfo>?){
        // A null list leaves the folder list as it was, but the overlay is still shown below.
        listDir?.let {
            val folderAdapter = findViewById<RecyclerView>(R.id.rvFolder).adapter
            if(folderAdapter is PhotoFolderAdapter){
                folderAdapter.updateData(it)
            } else{
                // Folder thumbnails are three quarters of a grid item; for example 265 * 3 / 4 =
                // 198 px with integer division.
                findViewById<RecyclerView>(R.id.rvFolder).adapter = PhotoFolderAdapter(mContext, listDir, mPhotoItemWidth * 3 / 4)//宽度为0.75
            }
        }

        // Already visible means no restart of the slide-in and no repeated callback.
        if (findViewById<ConstraintLayout>(R.id.folderLayout).visibility != View.VISIBLE){
            findViewById<ConstraintLayout>(R.id.folderLayout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.folderLayout).startAnimation(mAnimIn)
            GalleryCallback.callback?.onFolderAttach(true)
        }
    }

    //显示文件夹下的图片，视频
    fun showMedia(bucketInfo: GalleryUtil.BucketInfo?) {
        // A null bucket keeps the current lists and only closes the overlay.
        bucketInfo?.apply {
            mBucketInfo = this
            mListImageData.clear()
            mListVideoData.clear()
            mListAllData.clear()
            mListAllData.addAll(innerItem)
            // mListAllData takes every item from innerItem, while the image and video lists come
            // from the filtered result. For example types 1, 2, 3 give images [1, 3] and videos
            // [2, 3]. A null result leaves both lists empty.
            GalleryUtil.collectPhotoInfos(mProperty, innerItem)?.forEach {
                //既非图片也非视频，则同时录入图片和视频列表
                if (it.type != 1 && it.type != 2) {
                    mListImageData.add(it)
                    mListVideoData.add(it)
                }
                //图片，则录入图片列表
                if (it.type == 1) {
                    mListImageData.add(it)
                }
                //视频，则录入视频列表
                if (it.type == 2) {
                    mListVideoData.add(it)
                }
            }

            // All three tabs are loaded, not just the visible one, so a later swipe already finds
            // data.
            updateMediaData(Property.ONLY_PHOTO)
            updateMediaData(Property.ONLY_VIDEOS)
            updateMediaData(Property.ALL)
        }
        hideFolder()
    }

    //页索引转换为对应的媒体类型
    internal fun getTabViewType(page : Int): Int{
        // Page 1 maps to videos, matching preferVideo and changeToTab; page 0 is ALL, which also
        // covers the one-tab layout.
        return when (page){
            0-> Property.ALL
            2-> Property.ONLY_PHOTO
            else -> Property.ONLY_VIDEOS
        }
    }

    /**
     * Holds the views of one tab page: its grid, the empty-state view and that view's text.
     */
    class TabViewHolder(mViewRoot: View){
        //根view
        val rootView = mViewRoot
        //空数据播报
        val nullAlterView = mViewRoot.findViewById<View>(R.id.rl_nullimage_alter)
        val nullDataText = nullAlterView.findViewById<TextView>(R.id.null_data_text)
        /**
         * The spacer's width is set to ROWMARGIN so the grid's left edge has the same gap that
         * PhotoPageItemDecoration puts right of each item, giving the COLUMN_COUNT + 1 gaps used
         * for the item width.
         */
        init {
            //recyclerview的marginstart view
            mViewRoot.findViewById<View>(R.id.v_marginStart).layoutParams = RelativeLayout.LayoutParams(GalleryProperty.ROWMARGIN, RelativeLayout.LayoutParams.MATCH_PARENT)
        }
        //recyclerview
        val recyclerView = mViewRoot.findViewById<RecyclerView>(R.id.recyclerview)
    }
}

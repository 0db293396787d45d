package com.melnetor.gallery.messageevent;

import com.melnetor.gallery.Property;

/**
 * The tab shown: its page index and media type (page 0 all = 17, page 1 video = 16, page 2 photo = 1,
 * as GalleryLayoutEx.getTabViewType maps them).
 */
public class TabInfoEvent {
    public final int tabCnt;
    public final int page;
    public final int tabType;

    public TabInfoEvent(int tabCnt, int page) {
        this.tabCnt = tabCnt;
        this.page = page;
        // Page 1, and any page other than 0 or 2, maps to ONLY_VIDEOS.
        this.tabType = page == 0 ? Property.ALL : page == 2 ? Property.ONLY_PHOTO : Property.ONLY_VIDEOS;
    }
}

package com.melnetor.gallery.version2;

import android.view.View;

/**
 * Tab callback for some external custom need.
 */
public interface TabCallBack {
    /**
     * It can be used to transfer control between external call and gallery.
     * @param tabBarFoldersBtnLayout View displayed the Tab icon and text.
     * @param pos Selected Tab.
     * @return Controller transfer state.
     */
    public boolean onTabClick(View tabBarFoldersBtnLayout, int pos);
}

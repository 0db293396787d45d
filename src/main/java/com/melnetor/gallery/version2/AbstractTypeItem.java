package com.melnetor.gallery.version2;

import android.app.Activity;
import android.view.ViewGroup;

import com.melnetor.gallery.GalleryProperty;
import com.melnetor.gallery.data.PhotoInfo;
import com.melnetor.gallery.viewholder.BaseViewHolder;

/**
 * A grid entry type. By default it spans the whole row of GalleryProperty.COLUMN_COUNT columns, as for
 * headers.
 */
public abstract class AbstractTypeItem {
    public int getSpanSize() {
        return GalleryProperty.COLUMN_COUNT;
    }
    public abstract PhotoInfo createPhotoInfo();
    public abstract int getViewType();
    public abstract int getPosition();

    public abstract BaseViewHolder createViewHolder(Activity activity, ViewGroup parent, int viewType);

}

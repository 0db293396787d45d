package com.melnetor.gallery.viewholder;

import android.app.Activity;
import android.view.ViewGroup;

import com.melnetor.gallery.Property;
import com.melnetor.gallery.version2.AbstractTypeItem;

/** Builds the holder of a custom grid entry through the type item that declares its view type. */
public final class ViewHolderBuilder {
    private ViewHolderBuilder() {
    }

    /**
     * The first type item whose view type matches wins, so duplicate view types in typeItemList
     * shadow later items.
     */
    public static BaseViewHolder builder(Property property, Activity activity, ViewGroup parent, int viewType) {
        for (AbstractTypeItem item : property.typeItemList) {
            if (item.getViewType() == viewType) {
                return item.createViewHolder(activity, parent, viewType);
            }
        }
        // No item declares this view type: callers get null and must handle it.
        return null;
    }
}

package com.melnetor.gallery.callback;

import com.melnetor.gallery.messageevent.PhotoEvent;
import com.melnetor.gallery.messageevent.TabInfoEvent;
import com.melnetor.gallery.messageevent.ToCameraEvent;

/** What the gallery layout reports to its host (set in GalleryCallback.callback). */
public interface Callback {
    void onTabPageShowEvent(TabInfoEvent event);

    /**
     * attached is true while the folder panel is shown and false once it is gone.
     */
    void onFolderAttach(boolean attached);

    void onPhotoEvent(PhotoEvent event);

    void onToCameraEvent(ToCameraEvent event);
}

/*
 * Event that carries a PhotoInfo and a source type string, with the type defaulting to "content"
 * when none is given, and that works out a Uri for the photo on demand.
 */
package com.melnetor.gallery.messageevent;

import android.net.Uri;
import android.text.TextUtils;

import com.melnetor.gallery.data.PhotoInfo;

import java.io.File;

public class PhotoEvent {

    String type;
    PhotoInfo photoInfo = null;
    Uri mUri = null;

    private PhotoEvent(){

    }

    public PhotoEvent(PhotoInfo photoInfo) {
        this(photoInfo, "content");
    }

    public PhotoEvent(PhotoInfo photoInfo, String type) {
        this.photoInfo = photoInfo;
        this.type = type;
    }

    public String fromType(){
        return type;
    }

    public PhotoInfo getPhotoInfo(){
        return photoInfo;
    }

    /**
     * Prefers a file Uri built from the _data path and falls back to photoInfo.getUri() when that
     * path is null or empty. A non-null result is cached in mUri, while a null result is worked
     * out again on the next call. photoInfo must be non-null.
     */
    public Uri getUri() {
        if (mUri == null) {
            mUri = TextUtils.isEmpty(photoInfo._data) ? null : Uri.fromFile(new File(photoInfo._data));
        }
        if (mUri == null) {
            mUri = photoInfo.getUri();
        }

        return mUri;
    }
}

package com.melnetor.gallery.data;

import android.net.Uri;

import java.io.Serializable;
import java.util.Objects;

/**
 * One grid entry: a media store picture (type 1), video (2), date row (4), camera cell (8) or a
 * custom item. Newest first when sorted; two entries are equal when they name the same file.
 */
public class PhotoInfo implements Serializable, Comparable<PhotoInfo> {
    public String _data;
    public long date_added;
    public int _id;
    public String uriStr;
    public int _bucket_id;
    public String mName;
    public int width;
    public int height;
    public int type = 1;
    public boolean isEnable = true;
    public boolean isLoading = false;
    public boolean isSelected = false;

    public boolean isVideo() {
        return type == 2;
    }

    public String getPath() {
        return _data;
    }

    public Uri getUri() {
        return uriStr == null ? null : Uri.parse(uriStr);
    }

    public int getSpanSize() {
        return 1;
    }

    @Override
    public int compareTo(PhotoInfo o) {
        // The arguments are reversed so a larger date_added sorts first, newest first.
        return Long.compare(o.date_added, date_added);
    }

    @Override
    public boolean equals(Object o) {
        // Only _data counts: entries with the same path are equal whatever their type, and two
        // null paths are equal.
        return o instanceof PhotoInfo && Objects.equals(_data, ((PhotoInfo) o)._data);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_data);
    }
}

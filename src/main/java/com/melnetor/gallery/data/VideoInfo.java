package com.melnetor.gallery.data;

/** A media store video: a grid entry with its size in bytes and its duration in ms. */
public class VideoInfo extends PhotoInfo {
    private long size;
    private long duration;

    public VideoInfo() {
        type = 2;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Width and height are stored in the PhotoInfo fields, so grid code reads videos like
     * pictures.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}

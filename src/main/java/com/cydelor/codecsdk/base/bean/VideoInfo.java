/*
 * Video description of type 2. It adds dimensions, rotation, frame rate and a float size to
 * MediaInfo, and toString prints all of these except path and size.
 */
package com.cydelor.codecsdk.base.bean;

public final class VideoInfo extends MediaInfo {
    public int width;
    public int height;

    public int rotation;
    public float frameRate;
    public float size;


    public VideoInfo() {
        super(2);
    }

    @Override
    public String toString() {
        return "VideoInfo{" +
                "w=" + width +
                ", h=" + height +
                ", duration=" + duration +
                ", b=" + bitrate +
                ", fr=" + frameRate +
                ", r=" + rotation +
                '}';
    }
}

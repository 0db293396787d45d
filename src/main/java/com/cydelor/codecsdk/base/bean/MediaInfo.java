/*
 * Serializable description of a media source: bitrate, duration and path, plus a fixed type that
 * picks the concrete subclass.
 */
package com.cydelor.codecsdk.base.bean;

import java.io.Serializable;

public class MediaInfo implements Serializable {
    public int bitrate;
    public long duration;
    public String path;

    protected final int type;

    /**
     * Package-private, so subclasses must live in this package, as VideoInfo does.
     */
    MediaInfo(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }

    // type 2 is video, type 1 is audio
    public static MediaInfo create(int type) {
        // Any other type, such as 0, falls through to null, so callers must check the result.
        if (type == 2) {
            return new VideoInfo();
        } else if (type == 1) {
            return new AudioInfo();
        }
        return null;
    }
}

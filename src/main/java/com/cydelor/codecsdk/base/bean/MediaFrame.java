/*
 * Base class for media frames. It holds the frame type, which each subclass fixes in its
 * constructor (AudioFrame passes 1, VideoFrame passes 2), plus a timestamp, a key-frame flag, an
 * end-of-stream flag and a byte size.
 */
package com.cydelor.codecsdk.base.bean;

public abstract class MediaFrame {
    protected final int type;
    protected long timestamp;
    protected boolean keyFrame;
    protected boolean eof;
    /**
     * Byte count of the frame's data. Only subclasses write it; VideoFrame computes it from width,
     * height and format. No getter is declared here.
     */
    protected int size;

    public MediaFrame(int type) {
        this.timestamp = 0;
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public boolean isEof() {
        return eof;
    }

    public void setKeyFrame(boolean keyFrame) {
        this.keyFrame = keyFrame;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEof(boolean eof) {
        this.eof = eof;
    }
}

package com.cydelor.codecsdk.base.bean;

import java.nio.ByteBuffer;

/**
 * One output track as the encoders describe it to the muxer; type 2 is video, 1 is audio. Native
 * code reads these fields by name.
 */
public final class TrackInfo {
    /**
     * Field names and types must stay as they are, since native code looks them up by name.
     */
    public int type;
    public int width;
    public int height;
    public int bitrate;
    public int sampleRate;
    public int channels;
    public int encoderType;
    public float frameRate;
    public byte[] extraData;
    public ByteBuffer csd0;

    public TrackInfo(int type) {
        this.type = type;
    }
}

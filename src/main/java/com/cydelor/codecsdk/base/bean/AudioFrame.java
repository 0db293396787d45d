package com.cydelor.codecsdk.base.bean;

/**
 * Audio frame with type 1; the data array is assigned by the caller, never allocated here.
 */
public final class AudioFrame extends MediaFrame {
    public byte[] data;

    public AudioFrame() {
        super(1);
    }
}

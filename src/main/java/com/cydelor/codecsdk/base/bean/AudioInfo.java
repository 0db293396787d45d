package com.cydelor.codecsdk.base.bean;

/**
 * Audio metadata; always carries type 1, matching MediaInfo.create.
 */
public final class AudioInfo extends MediaInfo {
    public int sampleRate;
    public int channels;

    /**
     * Type 1 marks audio, the same code TrackInfo uses.
     */
    public AudioInfo() {
        super(1);
    }
}

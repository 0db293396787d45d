/*
 * An audio frame with type 1 that exposes its bytes as a public array and has a valid flag that
 * can be set but is never read here.
 */
package com.cydelor.codecsdk.base.bean;

public final class AudioFrame extends MediaFrame {
    public byte[] data;
    private boolean valid;

    public AudioFrame() {
        super(1);
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}

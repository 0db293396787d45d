/*
 * Mutable record for one CodecPool entry. It holds the requested config, the MediaCodec created
 * from it, the state code (IDLE, INITIALIZED or END, as defined in CodecPool), and how many
 * lookups have passed it over while idle.
 */
package com.cydelor.codecsdk.base.pool;

import android.media.MediaCodec;

public class PooledCodec {
    private int missCount;
    private int state;
    private CodecConfig config;
    private MediaCodec codec;

    public CodecConfig getConfig() {
        return config;
    }

    public MediaCodec getCodec() {
        return codec;
    }

    public int getMissCount() {
        return missCount;
    }

    public int getState() {
        return state;
    }

    public void setConfig(CodecConfig config) {
        this.config = config;
    }

    public void setCodec(MediaCodec codec) {
        this.codec = codec;
    }

    public void setMissCount(int missCount) {
        this.missCount = missCount;
    }

    public void setState(int state) {
        this.state = state;
    }
}

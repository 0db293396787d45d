package com.cydelor.codecsdk.base.pool;

/**
 * Describes a requested codec; CodecPool creates codecs from its MIME type, type and direction,
 * and matches reusable pooled codecs on all three.
 */
public class CodecConfig {
    private String mimeType;

    public CodecConfig(int type, int direction) {
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getType() {
        return 0;
    }

    public int getDirection() {
        return 0;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}

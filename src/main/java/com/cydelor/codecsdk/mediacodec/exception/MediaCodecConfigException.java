package com.cydelor.codecsdk.mediacodec.exception;

/**
 * Thrown when a MediaCodec cannot be configured or started.
 */
public class MediaCodecConfigException extends Exception {
    /**
     * Carries only a message, with no cause attached.
     */
    public MediaCodecConfigException(String message) {
        super(message);
    }
}

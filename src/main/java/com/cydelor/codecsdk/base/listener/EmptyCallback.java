/*
 * Provides a VideoDecoderCallback whose four callbacks do nothing, for callers that need a
 * non-null callback but ignore completion, progress, errors and pts changes.
 */
package com.cydelor.codecsdk.base.listener;

import com.cydelor.codecsdk.base.codec.VideoDecoder;
import com.cydelor.codecsdk.base.errors.CodecError;

/**
 * {@link VideoDecoder.VideoDecoderCallback}的空实现
 */
public class EmptyCallback implements VideoDecoder.VideoDecoderCallback {

    @Override
    public void onComplete(VideoDecoder decoder) {

    }

    @Override
    public void onProgress(VideoDecoder decoder, float progress) {

    }

    @Override
    public void onError(VideoDecoder decoder, CodecError error) {

    }

    @Override
    public void onPtsChanged(VideoDecoder decoder, long pts) {

    }

}

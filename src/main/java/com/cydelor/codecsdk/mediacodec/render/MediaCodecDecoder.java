package com.cydelor.codecsdk.mediacodec.render;

import android.content.Context;

import com.cydelor.codecsdk.base.codec.BaseCodec;

/**
 * MediaCodec audio render codec offered by CodecFactoryMC.createAudioRender.
 */
public final class MediaCodecDecoder extends BaseCodec {
    /**
     * Adds nothing to BaseCodec and only passes the context on.
     */
    public MediaCodecDecoder(Context context) {
        super(context);
    }
}

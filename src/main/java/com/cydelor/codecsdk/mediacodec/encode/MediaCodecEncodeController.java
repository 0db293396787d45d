/*
 * Selects the MediaCodec encoder and muxer; every other part of encoding is inherited from
 * EncodeController.
 */
package com.cydelor.codecsdk.mediacodec.encode;

import android.content.Context;

import com.cydelor.codecsdk.base.codec.EncodeController;

public final class MediaCodecEncodeController extends EncodeController {

    public MediaCodecEncodeController(Context context) {
        super(context);
        // Type 1 selects the MediaCodec encoder and muxer.
        encoderType = 1;
    }

}

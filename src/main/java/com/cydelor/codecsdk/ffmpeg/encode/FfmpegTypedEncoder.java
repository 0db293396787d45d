package com.cydelor.codecsdk.ffmpeg.encode;

import android.content.Context;

import com.cydelor.codecsdk.base.codec.EncodeController;

public final class FfmpegTypedEncoder extends EncodeController {

    public FfmpegTypedEncoder(Context context) {
        super(context);
        // Type 2 selects the FFmpeg encoder and muxer.
        encoderType = 2;
    }

}

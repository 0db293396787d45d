package com.cydelor.codecsdk.ffmpeg.encode;

import android.content.Context;

import com.cydelor.codecsdk.base.codec.EncodeController;

public final class FfmpegTypedEncoder extends EncodeController {

    public FfmpegTypedEncoder(Context context) {
        super(context);
        // State 2 selects the FFmpeg encoder and muxer.
        state = 2;
    }

}

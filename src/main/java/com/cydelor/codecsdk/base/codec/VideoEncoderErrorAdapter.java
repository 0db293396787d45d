/*
 * Routes a video encoder's error to its EncodeController. The controller is marked failed, so it
 * stops accepting frames and packets, and the error is passed to its listeners.
 */
package com.cydelor.codecsdk.base.codec;

import com.cydelor.codecsdk.base.errors.CodecError;

class VideoEncoderErrorAdapter implements BaseVideoEncoder.ErrorListener {
    final EncodeController controller;

    VideoEncoderErrorAdapter(EncodeController controller) {
        this.controller = controller;
    }

    @Override
    public void onError(BaseVideoEncoder encode, CodecError error) {
        controller.failed = true;
        controller.notifyError(error);
    }

}

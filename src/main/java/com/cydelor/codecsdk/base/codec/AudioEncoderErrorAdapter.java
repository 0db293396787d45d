/*
 * Routes an audio encoder's error to its EncodeController, which is marked failed and then passes
 * the error on.
 */
package com.cydelor.codecsdk.base.codec;

import com.cydelor.codecsdk.base.errors.CodecError;

class AudioEncoderErrorAdapter implements BaseEncoder.EncoderListener {
    final EncodeController controller;

    AudioEncoderErrorAdapter(EncodeController controller) {
        this.controller = controller;
    }

    @Override
    public void onError(BaseEncoder encode, CodecError error) {
        // Set before notifying, so from here on isStopped is true and later frames and packets are
        // dropped.
        controller.failed = true;
        controller.notifyError(error);
    }

}

/*
 * Marks its EncodeController failed when the muxer reports an error, then passes the error to the
 * controller's error listener and callback.
 */
package com.cydelor.codecsdk.base.codec;

import com.cydelor.codecsdk.base.errors.CodecError;

class MuxerErrorAdapter implements Muxer.MuxerListener {
    final EncodeController controller;

    MuxerErrorAdapter(EncodeController controller) {
        this.controller = controller;
    }

    @Override
    public void onError(Muxer muxer, CodecError error) {
        controller.failed = true;
        controller.notifyError(error);
    }

}

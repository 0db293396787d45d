/*
 * Passes each decoder error, without the decoder, to MediaTranscodeTask.notifyError for the task
 * it was built with.
 */
package com.cydelor.codecsdk.base.transcode;

import com.cydelor.codecsdk.base.codec.BaseVideoDecoder;
import com.cydelor.codecsdk.base.errors.CodecError;

class DecodeErrorCallback implements BaseVideoDecoder.ErrorListener {
    final MediaTranscodeTask task;

    DecodeErrorCallback(MediaTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void onError(BaseVideoDecoder decoder, CodecError result) {
        MediaTranscodeTask.notifyError(this.task, result);
    }
}

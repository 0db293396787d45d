package com.cydelor.codecsdk.base.transcode;

import com.cydelor.codecsdk.base.errors.CodecError;

/**
 * Posted to hand the listener the final result; the CodecError is passed on unchanged and may
 * describe a failure.
 */
class SuccessCallback implements Runnable {
    final MediaTranscodeTask task;
    final CodecError result;

    SuccessCallback(MediaTranscodeTask task, CodecError result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        TranscodeTask.TaskListener listener = this.task.listener;
        if (listener != null) {
            listener.onError(this.result);
        }

    }
}

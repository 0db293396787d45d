package com.cydelor.codecsdk.base.transcode;

import com.cydelor.codecsdk.base.errors.CodecError;

/**
 * Posted to hand the listener an error; the CodecError is passed on unchanged.
 */
class ErrorCallback implements Runnable {
    final MediaTranscodeTask task;
    final CodecError error;

    ErrorCallback(MediaTranscodeTask task, CodecError error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        // The listener is read when this runs, not when it was posted, so a listener cleared in
        // between receives nothing.
        TranscodeTask.TaskListener listener = this.task.listener;
        if (listener != null) {
            listener.onError(this.error);
        }

    }
}

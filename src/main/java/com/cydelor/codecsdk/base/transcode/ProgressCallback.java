/*
 * Posted to pass an encoder time value to the listener's onProgress. The long is widened to float,
 * and a null listener is skipped.
 */
package com.cydelor.codecsdk.base.transcode;

class ProgressCallback implements Runnable {
    final MediaTranscodeTask task;
    final long progress;

    ProgressCallback(MediaTranscodeTask task, long progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public void run() {
        TranscodeTask.TaskListener listener = this.task.listener;
        if (listener != null) {
            listener.onProgress(this.progress);
        }

    }
}

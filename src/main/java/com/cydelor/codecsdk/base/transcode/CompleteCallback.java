/*
 * Posted to tell the task's listener that the task completed. The listener is read at run time and
 * skipped when null.
 */
package com.cydelor.codecsdk.base.transcode;

class CompleteCallback implements Runnable {
    final MediaTranscodeTask task;

    CompleteCallback(MediaTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        TranscodeTask.TaskListener listener = this.task.listener;
        if (listener != null) {
            listener.onComplete();
        }

    }
}

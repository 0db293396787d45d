/*
 * Posted to tell the task's listener that the task was cancelled. The listener is read at run time
 * and skipped when null.
 */
package com.cydelor.codecsdk.base.transcode;

class CancelCallback implements Runnable {
    final MediaTranscodeTask task;

    CancelCallback(MediaTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        TranscodeTask.TaskListener listener = this.task.listener;
        if (listener != null) {
            listener.onCancel();
        }

    }
}

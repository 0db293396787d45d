/*
 * Posted to tell the task's listener that the task started. The listener is read at run time and
 * skipped when null.
 */
package com.cydelor.codecsdk.base.transcode;

class StartCallback implements Runnable {
    final MediaTranscodeTask task;

    StartCallback(MediaTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        TranscodeTask.TaskListener listener = this.task.listener;
        if (listener != null) {
            listener.onStart();
        }

    }
}

/*
 * Frees the task's renderer, audio source and encoder in that order, skipping any that is null.
 */
package com.cydelor.codecsdk.base.transcode;

class ReleaseTask implements Runnable {
    final MediaTranscodeTask task;

    ReleaseTask(MediaTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (this.task.renderer != null) {
            this.task.renderer.release();
        }

        if (this.task.audioSource != null) {
            this.task.audioSource.destroy();
        }

        if (this.task.encoder != null) {
            this.task.encoder.release();
        }

    }
}

package com.cydelor.codecsdk.base.transcode;

/**
 * Starts the audio source on the transcode window: the start time up to the end time, which
 * CodecParam carries in its duration field.
 */
class StartTask implements Runnable {
    final MediaTranscodeTask task;

    StartTask(MediaTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.audioSource.setTrimRange(this.task.param.startTime, this.task.param.duration, -1L);
    }
}

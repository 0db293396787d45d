package com.cydelor.codecsdk.base.transcode;

/**
 * Limits decoding to the start and end times from the transcode parameters.
 */
class StartTask implements Runnable {
    final MediaTranscodeTask task;

    StartTask(MediaTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.videoDecoder.setTrimRange(this.task.transcodeParam.startTime, this.task.transcodeParam.endTime, -1L);
    }
}

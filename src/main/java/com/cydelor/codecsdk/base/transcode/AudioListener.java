/*
 * Forwards each audio frame from the extractor to the task's encoder. A frame flagged as a key
 * frame is not written, and it stops the encoder's audio instead.
 */
package com.cydelor.codecsdk.base.transcode;

import com.cydelor.codecsdk.base.bean.AudioFrame;
import com.cydelor.codecsdk.base.codec.AudioExtractor;

class AudioListener implements AudioExtractor.ExtractListener {
    final MediaTranscodeTask task;

    AudioListener(MediaTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void onData(AudioExtractor extractor, AudioFrame frame) {
        if (!frame.isKeyFrame()) {
            this.task.encoder.writeFrame(frame);
        } else {
            this.task.encoder.stopAudio();
        }
    }
}

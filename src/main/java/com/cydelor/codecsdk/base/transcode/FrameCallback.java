/*
 * Handles each decoded video frame by updating the task's transform from the frame's matrix, then
 * rendering and encoding the frame, in that order. A null frame is logged and skipped.
 */
package com.cydelor.codecsdk.base.transcode;

import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.codec.BaseVideoDecoder;
import com.cydelor.common.utils.LogUtils;

class FrameCallback implements BaseVideoDecoder.LoadListener {
    final MediaTranscodeTask task;

    FrameCallback(MediaTranscodeTask task) {
        this.task = task;
    }

    @Override
    public void deliver(BaseVideoDecoder source, VideoFrame frame) {
        if (frame == null) {
            LogUtils.e("MediaTranscodeTask", "transcode video frame is null");
        } else {
            this.task.updateTransform(frame.getTransformMatrix());
            this.task.renderFrame(frame);
            this.task.encodeFrame(frame);
        }
    }
}

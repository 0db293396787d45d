/*
 * Copies a CodecParam into a fresh one and checks that the input has the tracks the requested
 * encode type needs. A combined request is narrowed to the tracks actually present. A
 * MediaTranscodeTask then runs on the copy, and its callbacks become ProcessorListener calls, with
 * progress turned into a percentage of the task's duration. cancel releases the task made by the
 * last valid process call.
 */
package com.cydelor.codecsdk.base.auto;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;

import com.cydelor.codecsdk.base.codec.Processor;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.errors.CommonErrors;
import com.cydelor.codecsdk.base.param.CodecParam;
import com.cydelor.codecsdk.base.transcode.MediaTranscodeTask;
import com.cydelor.codecsdk.base.transcode.TranscodeTask;
import com.cydelor.common.utils.LogUtils;

/**
 * Auto model
 */
class MediaTranscoderAuto extends Processor {

    private MediaTranscodeTask transcoder;

    /**
     * Keeps only the application context; encoderType goes into the inherited field and is later
     * handed to MediaTranscodeTask.
     */
    public MediaTranscoderAuto(Context context, int encoderType) {
        super(context.getApplicationContext());
        this.encoderType = encoderType;
    }

    @Override
    public void process(CodecParam param, ProcessorListener listener) {
        // Works on a copy so that narrowing encodeType below never changes the caller's param; the
        // crop and target rectangles get their own RectF, while maskBitmap is the same object the
        // caller holds.
        CodecParam info = new CodecParam();
        info.tmpFileDir = param.tmpFileDir;
        info.encodeType = param.encodeType;
        info.inputPath = param.inputPath;
        info.outputPath = param.outputPath;
        info.startTime = param.startTime;
        info.duration = param.duration;
        // 视频编码参数
        info.video.width = param.video.width;
        info.video.height = param.video.height;
        info.video.frameRate = param.video.frameRate;
        info.video.rotate = param.video.rotate;
        info.video.bitrate = param.video.bitrate;
        info.video.bitRateMode = param.video.bitRateMode;
        if (param.video.cropArea != null) {
            info.video.cropArea = new RectF(param.video.cropArea);
        }
        info.video.maskBitmap = param.video.maskBitmap;
        if (param.video.targetArea != null) {
            info.video.targetArea = new RectF(param.video.targetArea);
        }

        // 音频编码参数
        info.audio.sampleRate = param.audio.sampleRate;
        info.audio.channels = param.audio.channels;
        info.audio.bitrate = param.audio.bitrate;

        // Type 2 needs valid video params and a video track, and type 1 needs an audio track. Type
        // 3 is narrowed: both tracks with valid video stay 3, video alone with valid params
        // becomes 2, and audio becomes 1 (even when video exists but its params are invalid).
        // Nothing at all is rejected, as is any other type; for example, type 3 on an audio-only
        // file becomes 1.
        boolean isValid = true;
        if (TextUtils.isEmpty(info.inputPath) || TextUtils.isEmpty(info.outputPath)) {
            LogUtils.w("MediaTranscoderAuto", "srcPath or dstPath can not null");
            isValid = false;
        } else {
            if ((info.encodeType == 2 && info.video.isValid() && app.helpers.AppHelpers.hasVideo(
                info.inputPath)) || (info.encodeType == 1 && app.helpers.AppHelpers.hasAudio(
                info.inputPath))) {
                // OK
            } else if (info.encodeType == 3) {
                boolean hasVideo = app.helpers.AppHelpers.hasVideo(info.inputPath);
                boolean hasAudio = app.helpers.AppHelpers.hasAudio(info.inputPath);
                if (hasVideo && hasAudio && info.video.isValid()) {
                    // OK
                } else if (hasVideo && info.video.isValid()) {
                    info.encodeType = 2;
                } else if (hasAudio) {
                    info.encodeType = 1;
                } else {
                    isValid = false;
                }
            } else {
                isValid = false;
            }
        }

        // On invalid input no task is created, and only onError with invalidParam is reported.
        if (!isValid) {
            listener.onError(this, CommonErrors.invalidParam);

        } else {
            transcoder = new MediaTranscodeTask(context, encoderType, info);
            // Duration is read once, before the listener is set, and is used for every progress
            // update.
            final long duration = transcoder.getDuration();
            transcoder.setListener(new TranscodeTask.TaskListener() {
                @Override
                public void onStart() {
                    listener.onReady(MediaTranscoderAuto.this);
                }

                @Override
                public void onProgress(float time) {
                    // Ratio of elapsed time to duration in percent, capped at 100: time 5000 of
                    // 10000 gives 50, and time 12000 gives ratio 1.2 and so 100.
                    float progress = time / duration > 1 ? 100 : time / duration * 100;
                    listener.onProgress(MediaTranscoderAuto.this, progress);
                }

                @Override
                public void onCancel() {
                    listener.onCancel(MediaTranscoderAuto.this);
                }

                @Override
                public void onComplete() {
                    listener.onFinish(MediaTranscoderAuto.this);
                }

                @Override
                public void onError(CodecError error) {
                    listener.onError(MediaTranscoderAuto.this, error);
                }
            });
            transcoder.run();
        }
    }

    @Override
    public void cancel() {
        // Before any valid process call there is no task, so cancel does nothing.
        if (transcoder != null) {
            transcoder.release();
        }
    }
}

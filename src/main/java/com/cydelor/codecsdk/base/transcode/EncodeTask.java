/*
 * Builds the task's encoder from the app context and the encoder type. It routes the encoder's
 * progress, error, cancel, finish and start callbacks to the task's matching notify methods, then
 * starts it with the stored EncodeParam. Status reports from the error listener are received and
 * dropped. The encoder is stored on the task before anything else, so other task code can reach it
 * once this runs.
 */
package com.cydelor.codecsdk.base.transcode;

import com.cydelor.codecsdk.base.auto.CodecFactory;
import com.cydelor.codecsdk.base.codec.EncodeController;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.param.EncodeParam;

class EncodeTask implements Runnable {
    final MediaTranscodeTask task;
    final EncodeParam encodeParam;

    EncodeTask(MediaTranscodeTask task, EncodeParam encodeParam) {
        this.task = task;
        this.encodeParam = encodeParam;
    }

    @Override
    public void run() {
        this.task.encoder = CodecFactory.createEncoder(this.task.appContext, this.task.encoderType);
        this.task.encoder.setCallback(new EncodeController.EncodeCallback() {
            @Override
            public void onProgress(EncodeController encoder, long time) {
                MediaTranscodeTask.notifyProgress(EncodeTask.this.task, time);
            }

            @Override
            public void onError(EncodeController encoder, CodecError error) {
                MediaTranscodeTask.notifyError(EncodeTask.this.task, error);
            }

            @Override
            public void onCancel(EncodeController encoder) {
                MediaTranscodeTask.notifyCancel(EncodeTask.this.task);
            }

            @Override
            public void onFinish(EncodeController encoder) {
                MediaTranscodeTask.notifyFinish(EncodeTask.this.task);
            }

            @Override
            public void onStart(EncodeController encoder) {
                MediaTranscodeTask.notifyStart(EncodeTask.this.task);
            }
        });
        this.task.encoder.setErrorListener(new EncodeController.EncodeErrorListener() {
            @Override
            public void onStatus(Object source, CodecError error) {
            }
        });
        this.task.encoder.start(this.encodeParam);
        // A pause requested before the encoder existed is applied here, after start.
        if (this.task.paused) {
            this.task.encoder.pause();
        }

    }
}

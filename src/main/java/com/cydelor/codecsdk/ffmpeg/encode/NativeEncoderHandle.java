/*
 * Owns one native encoder handle and forwards calls to NativeEncoder's static methods while the
 * handle is non-zero. After release, or if create returned 0, calls do nothing and return false or
 * -1. The owning encoders call registerReceiver, then prepare, then encode, and finally stop and
 * release.
 */
package com.cydelor.codecsdk.ffmpeg.encode;

import android.content.Context;

import com.cydelor.codecsdk.base.param.EncodeParam;
import com.cydelor.nativecodec.NativeEncoder;

class NativeEncoderHandle {

    /**
     * 0 means no native encoder exists.
     */
    private long nativeHandle;

    NativeEncoderHandle(Context context, int type) {
        nativeHandle = NativeEncoder.create(context.getApplicationContext(), type);
    }

    private boolean isValid() {
        return nativeHandle != 0;
    }

    void release() {
        if (isValid()) {
            NativeEncoder.destroy(nativeHandle);
            // The handle is cleared so a second release does nothing.
            nativeHandle = 0;
        }
    }

    boolean encode(byte[] data) {
        if (isValid()) {
            return NativeEncoder.encode(nativeHandle, data);
        }
        return false;
    }

    int getExtraData(byte[] data) {
        if (isValid()) {
            NativeEncoder.getExtraData(nativeHandle, data);
        }
        return -1;
    }

    int getExtraDataSize() {
        if (isValid()) {
            return NativeEncoder.getExtraDataSize(nativeHandle);
        }
        return -1;
    }

    boolean prepare(EncodeParam param) {
        if (isValid()) {
            // Copies the video and audio settings into the native Param. The same fields are sent
            // for audio and video encoders.
            Param nativeParam = new Param();
            nativeParam.videoBitrate = param.video.bitrate;
            nativeParam.videoBitrateMode = param.video.bitRateMode;
            nativeParam.frameRate = param.video.frameRate;
            nativeParam.srcWidth = param.video.width;
            nativeParam.srcHeight = param.video.height;
            nativeParam.audioBitrate = param.audio.bitrate;
            nativeParam.sampleRate = param.audio.sampleRate;
            nativeParam.channels = param.audio.channels;
            return NativeEncoder.prepare(nativeHandle, nativeParam);
        }
        return false;
    }

    void registerReceiver(PacketReceiver receiver) {
        if (isValid()) {
            NativeEncoder.registerUploader(nativeHandle, receiver);
        }
    }

    void stop() {
        if (isValid()) {
            NativeEncoder.stop(nativeHandle);
        }
    }

}

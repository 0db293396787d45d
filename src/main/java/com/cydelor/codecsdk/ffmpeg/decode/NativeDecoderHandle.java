/*
 * Wraps a native decoder instance identified by a long handle and forwards each call to the static
 * NativeDecoder methods. A handle of 0 means there is no native instance; every method checks for
 * it and returns false, 0 or -1 instead of calling native code. release frees the instance and
 * resets the handle to 0, so repeated release calls and any later calls do nothing.
 */
package com.cydelor.codecsdk.ffmpeg.decode;

import android.content.Context;

import com.cydelor.nativecodec.NativeDecoder;

class NativeDecoderHandle {

    /**
     * Set by the constructor from NativeDecoder.create and reset to 0 by release.
     */
    private long handle = 0;

    NativeDecoderHandle(Context context, int type) {
        // Passes the application context and the type through unchanged to the native create call.
        handle = NativeDecoder.create(context.getApplicationContext(), type);
    }

    boolean dequeueFrame() {
        if (0 != handle) {
            return NativeDecoder.dequeueFrame(handle);
        }
        return false;
    }

    void release() {
        if (0 != handle) {
            NativeDecoder.destroy(handle);
            handle = 0;
        }
    }

    boolean findFrame(long pts, long tolerance) {
        if (handle != 0) {
            return NativeDecoder.findFrame(handle, pts, tolerance);
        }
        return false;
    }

    void flush() {
        if (0 != handle) {
            NativeDecoder.flush(handle);
        }
    }

    long getAudioDuration() {
        return handle != 0 ? NativeDecoder.getAudioDuration(handle) : 0;
    }

    int getBitRate() {
        // The native bit rate is narrowed to int by the cast.
        return handle != 0 ? (int) NativeDecoder.getBitRate(handle) : 0;
    }

    public int getChannelCount() {
        return handle != 0 ? NativeDecoder.getChannelCount(handle) : 0;
    }

    int getColorSpace() {
        return handle != 0 ? NativeDecoder.getColorSpace(handle) : 0;
    }

    long getCurrentPos() {
        return handle != 0 ? NativeDecoder.getCurrentPos(handle) : 0;
    }

    public float getFrameRate() {
        return handle != 0 ? NativeDecoder.getFrameRate(handle) : 0F;
    }

    public int getHeight() {
        return handle != 0 ? NativeDecoder.getHeight(handle) : 0;
    }

    int getPtsLeft() {
        return handle != 0 ? NativeDecoder.getPtsLeft(handle) : 0;
    }

    int getPtsRight() {
        return handle != 0 ? NativeDecoder.getPtsRight(handle) : 0;
    }

    public int getSampleRate() {
        return handle != 0 ? NativeDecoder.getSampleRate(handle) : 0;
    }

    long getVideoDuration() {
        return handle != 0 ? NativeDecoder.getVideoDuration(handle) : 0;
    }

    public int getWidth() {
        return handle != 0 ? NativeDecoder.getWidth(handle) : 0;
    }

    boolean isEnd() {
        // Short-circuits to false without a handle, so a released decoder never reports end of
        // stream.
        return handle != 0 && NativeDecoder.isEnd(handle);
    }

    boolean loadRes(String path) {
        // Success means the native call returned 0; a missing handle is mapped to -1, so it counts
        // as failure.
        return (handle != 0 ? NativeDecoder.loadRes(handle, path) : -1) == 0;
    }

    void registerFrameUploader(FrameReceiver receiver) {
        if (handle != 0) {
            NativeDecoder.registerFrameUploader(handle, receiver);
        }
    }

    void seek(float time) {
        if (handle != 0) {
            NativeDecoder.seek(handle, time);
        }
    }

    void setFrameCacheCount(int count) {
        if (handle != 0) {
            NativeDecoder.setFrameCacheCount(handle, count);
        }
    }

    void setThreadCount(int count) {
        if (handle != 0) {
            NativeDecoder.setThreadCount(handle, count);
        }
    }

    /**
     * A missing handle maps to -1, the native failure value.
     */
    int startDecode() {
        return handle != 0 ? NativeDecoder.startDecode(handle) : -1;
    }

}

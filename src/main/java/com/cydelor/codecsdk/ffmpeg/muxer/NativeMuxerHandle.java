/*
 * Owns a native muxer handle created from the application context and forwards calls to
 * NativeMuxer. isCreated guards every call: with handle 0, addStream returns -1, prepare, start
 * and writePacket return false, and release does nothing. release zeroes the handle, so the
 * wrapper can be released more than once.
 */
package com.cydelor.codecsdk.ffmpeg.muxer;

import android.content.Context;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.TrackInfo;
import com.cydelor.nativecodec.NativeMuxer;

class NativeMuxerHandle {

    private long handle = 0;

    NativeMuxerHandle(Context context) {
        handle = NativeMuxer.create(context.getApplicationContext());
    }

    int addStream(TrackInfo info) {
        return isCreated() ? NativeMuxer.addStream(handle, info) : -1;
    }

    void release() {
        if (isCreated()) {
            NativeMuxer.destroy(handle);
            handle = 0;
        }
    }

    boolean isCreated() {
        return handle != 0;
    }

    boolean prepare(String path) {
        return isCreated() && NativeMuxer.prepare(handle, path);
    }

    boolean start() {
        return isCreated() && NativeMuxer.startMuxer(handle);
    }

    boolean writePacket(int trackIndex, Packet packet) {
        return isCreated() ? NativeMuxer.writePacket(handle, trackIndex, packet) : false;
    }

}

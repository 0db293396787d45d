/*
 * Holds a native demuxer handle and forwards open, read, seek and release to NativeDemuxer. init
 * must run first; before init, and after release, the handle is 0 and every call returns false or
 * does nothing.
 */
package com.cydelor.codecsdk.ffmpeg.demuxer;

import android.content.Context;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.nativecodec.NativeDemuxer;

class NativeDemuxerHandle {

    private long handle = 0;

    void release() {
        if (handle != 0) {
            NativeDemuxer.destroy(handle);
            handle = 0;
        }
    }

    void init(Context context) {
        handle = NativeDemuxer.init(context.getApplicationContext());
    }

    boolean open(String path) {
        if (handle != 0) {
            return NativeDemuxer.openFile(handle, path);
        }
        return false;
    }

    boolean readSample(Packet packet) {
        if (handle != 0) {
            return NativeDemuxer.readSampleData(handle, packet);
        }
        return false;
    }

    void seek(long time) {
        if (handle != 0) {
            NativeDemuxer.seekTo(handle, time);
        }
    }

}

/*
 * Holds one Packet that is reused for every encoded output. receivePacket sets its timestamps,
 * size and flag and returns its buffer for writing; receivePacketPtr stores a native pointer
 * instead. notifyUpload then passes that same Packet to the callback. Consumers must use or copy
 * its data before the next packet overwrites it. After destroy the callback is cleared and uploads
 * are dropped.
 */
package com.cydelor.codecsdk.ffmpeg.encode;

import com.cydelor.codecsdk.base.bean.Packet;

import java.nio.ByteBuffer;

class PacketReceiver {

    private Callback mCallback;
    private final Packet mPacket;
    private final boolean isUsePtr;

    PacketReceiver(int type, int capacity, boolean usePtr, Callback callback) {
        mPacket = new Packet(type, capacity);
        isUsePtr = usePtr;
        mCallback = callback;
    }

    void destroy() {
        mPacket.destroy();
        mCallback = null;
    }

    public boolean isUsePtr() {
        return isUsePtr;
    }

    void notifyUpload() {
        if (mCallback != null) {
            mCallback.onPacket(mPacket);
        }
    }

    /**
     * @param pts     presentation time stamp
     * @param dts     decode time stamp
     * @param size    buffer size
     * @param flag    packet flag
     * @return ByteBuffer
     */
    ByteBuffer receivePacket(long pts, long dts, int size, int flag) {
        mPacket.setPts(pts);
        mPacket.setDts(dts);
        mPacket.setSize(size);
        mPacket.setFlag(flag);
        return mPacket.getBuffer();
    }

    void receivePacketPtr(long ptr) {
        mPacket.setInternalPtr(ptr);
    }

    void setEOF(boolean eof) {
        mPacket.setEof(eof);
    }

    interface Callback {

        void onPacket(Packet packet);

    }

}

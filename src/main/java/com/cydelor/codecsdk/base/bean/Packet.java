/*
 * Holds a ByteBuffer of media bytes together with dts and pts values, a time, an eof flag, a type,
 * a flag, an offset and size, and an internalPtr value. The buffer is either allocated by the
 * packet itself or borrowed from the caller through lockBuffer.
 */
package com.cydelor.codecsdk.base.bean;

import java.nio.ByteBuffer;

public final class Packet {
    /**
     * Null after the no-arg constructor, unLockBuffer or destroy, and in each of those states
     * getBuffer returns null.
     */
    ByteBuffer buffer;
    long dts;
    long pts;
    long time;
    boolean eof;
    int type;
    int flag;
    int offset;
    int size;
    long internalPtr;

    public Packet() {}

    public Packet(int type, int capacity) {
        this.type = type;
        // The direct buffer lives outside the Java heap. A negative capacity makes allocateDirect
        // throw IllegalArgumentException.
        buffer = ByteBuffer.allocateDirect(capacity);
    }

    /**
     * Replaces the current buffer reference, dropping any buffer from the constructor. Size is not
     * touched, so the caller sets it separately with setSize.
     */
    public void lockBuffer(ByteBuffer target, int offset) {
        buffer = target;
        this.offset = offset;
    }

    /**
     * Only drops the buffer reference. Offset, size and the timestamps keep their values.
     */
    public void unLockBuffer() {
        buffer = null;
    }

    public void destroy() {
        buffer = null;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public long getDts() {
        return dts;
    }

    public long getPts() {
        return pts;
    }

    public long getTime() {
        return time;
    }

    public boolean isEof() {
        return eof;
    }

    public int getType() {
        return type;
    }

    public int getFlag() {
        return flag;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public long getInternalPtr() {
        return internalPtr;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDts(long dts) {
        this.dts = dts;
    }

    public void setPts(long pts) {
        this.pts = pts;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setInternalPtr(long internalPtr) {
        this.internalPtr = internalPtr;
    }

    public void setEof(boolean eof) {
        this.eof = eof;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        // Leaves out time, the buffer and internalPtr.
        return "Packet{" +
                "dts=" + dts +
                ", pts=" + pts +
                ", eof=" + eof +
                ", type=" + type +
                ", flag=" + flag +
                ", offset=" + offset +
                ", size=" + size +
                '}';
    }
}

/*
 * Contract for a sample reader opened by path: seek, read samples into a ByteBuffer, report track
 * count and duration, destroy.
 */
package com.cydelor.codecsdk.base.codec;

import java.nio.ByteBuffer;

public interface MediaReader {
    boolean open(String path);

    void seekTo(long timeUS);

    int readSample(ByteBuffer buffer, int offset);

    int getTrackCount();

    long getDuration();

    void destroy();
}

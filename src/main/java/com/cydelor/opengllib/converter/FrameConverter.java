package com.cydelor.opengllib.converter;

import com.cydelor.opengllib.capture.YuvPixelReader;

/**
 * Reads a 2D texture back as I420 (Y, U, V planes) for a software encoder, through the GPU packing
 * of YuvPixelReader.
 */
public class FrameConverter extends YuvPixelReader {

    public byte[] convert(int texture, int width, int height) {
        return readYuv420(texture, width, height);
    }
}

package com.cydelor.opengllib.converter;

import com.cydelor.opengllib.capture.YuvPixelReader;

/**
 * Reads a 2D texture back as I420 (Y, U, V planes) for a software encoder, through the GPU packing
 * of YuvPixelReader, whose planes come as Y, V, U.
 */
public class FrameConverter extends YuvPixelReader {

    public byte[] convert(int texture, int width, int height) {
        byte[] yvu = readYuv420(texture, width, height);
        int area = width / 8 * 8 * (height / 8 * 8);
        byte[] v = new byte[area / 4];
        System.arraycopy(yvu, area, v, 0, v.length);
        System.arraycopy(yvu, area * 5 / 4, yvu, area, v.length);
        System.arraycopy(v, 0, yvu, area * 5 / 4, v.length);
        return yvu;
    }
}

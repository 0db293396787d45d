/*
 * Renders an external (OES) texture into an offscreen frame buffer, reads the pixels back as RGBA,
 * and converts them to a Y plane followed by interleaved chroma pairs at 4:2:0 resolution. The
 * frame buffer and shader program are made on the first readFrame call and kept until release. The
 * read buffers are kept until clearBuffers, so the two methods free different things. Every GLES20
 * call needs a current GL context on the calling thread.
 */
package com.cydelor.codecsdk.base.render;

import android.opengl.GLES20;

import com.cydelor.colorspacelib.ColorSpaceMatrix;
import com.cydelor.opengllib.framebuffer.GLFrameBuffer;
import com.cydelor.opengllib.render2.OesRenderer;
import com.cydelor.opengllib.texture.GlTexture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FrameExtractor {

    /**
     * Created at the first readFrame with that call's width and height, and reused for later
     * calls.
     */
    private GLFrameBuffer frameBuffer;
    private OesRenderer filter;
    private PixelBuffer pixelBuffer;

    /**
     * Drops only the readback buffers, and the next readFrame allocates them again; GL objects are
     * freed by release.
     */
    public void clearBuffers() {
        if (pixelBuffer != null) {
            pixelBuffer.buffer = null;
            pixelBuffer.pixels = null;
            pixelBuffer = null;
        }
    }

    /**
     * Returns null when texId is not positive. Otherwise the result has w*h*3/2 bytes, where w and
     * h are width and height rounded down to multiples of 8. For 1282x722 that is 1280x720, a
     * 3,686,400-byte RGBA read and a 1,382,400-byte result.
     */
    public byte[] readFrame(int texId, int width, int height) {
        int[] pixels = null;
        if (texId > 0) {
            if (frameBuffer == null) {
                frameBuffer = new GLFrameBuffer();
                frameBuffer.create(width, height, false);
            }

            if (filter == null) {
                filter = new OesRenderer();
                filter.createProgram();
            }

            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, width, height);

            frameBuffer.bind();
            GlTexture texture = new GlTexture(texId, true);
            filter.setTexture(texture);
            filter.draw();

            if (pixelBuffer == null) {
                pixelBuffer = new PixelBuffer();
            }

            // the read region is rounded down to multiples of 8 on both sides
            int readWidth = width / 8 * 8;
            int readHeight = height / 8 * 8;
            // Buffers are sized on first use and grown when a later frame needs more.
            if (pixelBuffer.buffer == null || pixelBuffer.buffer.capacity() < readWidth * readHeight * 4) {
                pixelBuffer.buffer = ByteBuffer.allocateDirect(readWidth * readHeight * 4);
                pixelBuffer.buffer.order(ByteOrder.LITTLE_ENDIAN);
            }

            if (pixelBuffer.pixels == null || pixelBuffer.pixels.length < readWidth * readHeight) {
                pixelBuffer.pixels = new int[readWidth * readHeight];
            }

            ((Buffer) pixelBuffer.buffer).rewind();
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
            GLES20.glReadPixels(0, 0, readWidth, readHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer.buffer);
            ((Buffer) pixelBuffer.buffer).rewind();
            // With little-endian order each RGBA pixel becomes one int, with R in the low byte, G
            // next and B in bits 16 to 23, which the masks below unpack.
            pixelBuffer.buffer.asIntBuffer().get(pixelBuffer.pixels);
            pixels = pixelBuffer.pixels;
        }

        if (pixels != null) {
            int w = width / 8 * 8;
            int h = height / 8 * 8;
            float[] colorMatrix = ColorSpaceMatrix.toYCrCbMatrix(0);
            // Y plane first, then interleaved chroma samples
            int uPos = w * h;
            int dataSize = uPos * 3 / 2;
            byte[] data = new byte[dataSize];
            int yPos = 0;
            int pixelIndex = 0;

            for (int i = 0; i < h; ++i) {
                for (int j = 0; j < w; ++j) {
                    if (j >= w) {
                        ++pixelIndex;
                    } else {
                        int temp = pixels[pixelIndex];
                        int r = pixels[pixelIndex] & 255;
                        int g = (pixels[pixelIndex] & 0xff00) >> 8;
                        int b = (pixels[pixelIndex] & 0xff0000) >> 16;
                        // Each output row of colorMatrix has three coefficients for r, g and b
                        // plus a fourth entry that is scaled by 255 as an offset, and every result
                        // is clamped to 0..255.
                        temp = (int) (colorMatrix[3] * 255.0F + colorMatrix[0] * (float) r + colorMatrix[1] * (float) g + colorMatrix[2] * (float) b);
                        data[yPos++] = (byte) Math.max(0, Math.min(temp, 255));
                        // Chroma is written only on even rows and at even pixel indices, one pair
                        // per 2x2 block; the bound keeps both bytes in range.
                        if (i % 2 == 0 && pixelIndex % 2 == 0 && uPos <= dataSize - 2) {
                            // Entries 8 to 11 give the first byte of each pair and entries 4 to 7
                            // the second. Because w is a multiple of 8, pixelIndex parity equals
                            // column parity, and w*h/4 pairs fill the chroma area exactly.
                            temp = (int) (colorMatrix[11] * 255.0F + colorMatrix[8] * (float) r + colorMatrix[9] * (float) g + colorMatrix[10] * (float) b);
                            data[uPos++] = (byte) Math.max(0, Math.min(temp, 255));
                            temp = (int) (colorMatrix[7] * 255.0F + colorMatrix[4] * (float) r + colorMatrix[5] * (float) g + colorMatrix[6] * (float) b);
                            data[uPos++] = (byte) Math.max(0, Math.min(temp, 255));
                        }

                        ++pixelIndex;
                    }
                }
            }

            return data;
        } else {
            return null;
        }
    }

    public void release() {
        if (filter != null) {
            filter.release();
            filter = null;
        }

        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }

    }

    private class PixelBuffer {
        ByteBuffer buffer;
        int[] pixels;
    }
}

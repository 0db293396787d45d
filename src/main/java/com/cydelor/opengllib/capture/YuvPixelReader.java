/*
 * Converts a texture to one YUV byte array by drawing YuvPlaneRenderer's packed output into a
 * private framebuffer and reading back three regions with glReadPixels. The framebuffer, renderer,
 * direct read buffer and scratch array are created on first use and reused across calls. Only the
 * returned array is new each time. Call readYuv420 as often as needed on the GL thread, then
 * release once.
 */
package com.cydelor.opengllib.capture;

import android.opengl.GLES20;

import com.cydelor.common.utils.LogUtils;
import com.cydelor.opengllib.framebuffer.GLFrameBuffer;
import com.cydelor.opengllib.render2.YuvPlaneRenderer;
import com.cydelor.opengllib.texture.GlTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns a 2D texture into YUV420 planar bytes: Y, then U, then V. It draws packed planes into an
 * RGBA framebuffer and reads them back, so a GL context must be current on the calling thread.
 */
public class YuvPixelReader {

    /**
     * Each of these fields is kept between calls and rebuilt only when the rounded size changes.
     */
    private YuvPlaneRenderer renderer;
    private GLFrameBuffer framebuffer;
    private ByteBuffer pixelBuffer;
    private byte[] planeBytes;
    private int fbWidth;
    private int fbHeight;

    public byte[] readYuv420(int filterTex, int srcWidth, int srcHeight) {
        // Rounded down to a multiple of 8, since each chroma output pixel covers 8 source columns;
        // this keeps width/4, width/8 and height/2 exact. For example, 1083 becomes 1080, and any
        // size under 8 becomes 0.
        int width = srcWidth / 8 * 8;
        int height = srcHeight / 8 * 8;
        // The framebuffer is made again whenever the size differs from the last call's.
        if (framebuffer != null && (width != fbWidth || height != fbHeight)) {
            framebuffer.release();
            framebuffer = null;
        }
        if (framebuffer == null) {
            framebuffer = new GLFrameBuffer();
            framebuffer.create(width, height, false);
            fbWidth = width;
            fbHeight = height;
        }

        // The renderer is built lazily, so its program is compiled in whatever context is current
        // on the first call.
        if (renderer == null) {
            renderer = new YuvPlaneRenderer();
            renderer.createProgram();
        }

        framebuffer.bind();
        // Wraps the caller's texture id with the full, unrounded source size, which the renderer
        // sends as u_width and u_height.
        final GlTexture texture = new GlTexture(filterTex, false, srcWidth, srcHeight);

        renderer.setInputTexture(texture);
        GLES20.glViewport(0, 0, width, height);
        // Blending would mix the packed values with what the framebuffer already holds, so it is
        // switched off for the draw and switched back on later only if it was on before.
        boolean enableBlend = GLES20.glIsEnabled(GLES20.GL_BLEND);
        if (enableBlend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        renderer.draw();

        // RGBA rows are whole multiples of 4 bytes, so this alignment adds no row padding to the
        // read data.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);

        // For 1920x1080, area is 2073600 and len is 3110400. Y fills [0, area), U starts at area,
        // and V starts at area*5/4 = 2592000.
        int area = width * height;
        int len = area * 3 / 2;
        // Sized for the largest read, the Y region: width/4 RGBA pixels times height rows is
        // exactly area bytes.
        if (pixelBuffer == null || pixelBuffer.capacity() != area) {
            pixelBuffer = ByteBuffer.allocateDirect(area);
            pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        if (planeBytes == null || planeBytes.length != area) {
            planeBytes = new byte[area];
        }

        byte[] outputBytes = new byte[len];

        // read Y plane
        pixelBuffer.clear();
        pixelBuffer.position(0);
        // The left quarter of the framebuffer holds four Y bytes per RGBA pixel.
        GLES20.glReadPixels(0, 0, width / 4, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        pixelBuffer.position(0);
        pixelBuffer.get(planeBytes);
        System.arraycopy(planeBytes, 0, outputBytes, 0, area);

        // read U plane: the renderer's flipped quad puts it in the bottom rows
        pixelBuffer.clear();
        pixelBuffer.position(0);
        GLES20.glReadPixels(width / 4, 0, width / 8, height / 2, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        pixelBuffer.position(0);
        pixelBuffer.get(planeBytes);
        // A chroma read fills only area/4 bytes, so only that many are copied out of planeBytes.
        for (int i = 0; i < area / 4; i++) {
            outputBytes[area + i] = planeBytes[i];
        }

        // read V plane
        pixelBuffer.clear();
        pixelBuffer.position(0);
        GLES20.glReadPixels(width / 4, height / 2, width / 8, height / 2, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        pixelBuffer.position(0);
        pixelBuffer.get(planeBytes);
        for (int i = 0; i < area / 4; i++) {
            outputBytes[area * 5 / 4 + i] = planeBytes[i];
        }

        int errorCode;
        // Drains every pending GL error and logs each one, so later error checks start clean.
        while ((errorCode = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            LogUtils.e("TextureUtils", "gl pixel read: " + String.format("glError: 0x%X", errorCode));
        }

        if (enableBlend) {
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        framebuffer.unbind();
        return outputBytes;
    }

    /**
     * Frees the renderer's program and the framebuffer, so it needs the same GL context to be
     * current.
     */
    public void release() {
        if (renderer != null) {
            renderer.release();
        }
        if (framebuffer != null) {
            framebuffer.release();
        }
    }

}

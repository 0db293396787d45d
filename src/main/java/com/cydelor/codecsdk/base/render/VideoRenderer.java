/*
 * Draws one VideoFrame per render call into an offscreen frame buffer, and getTextureId exposes
 * that buffer's texture. Frames flagged I420 are split into a full-size luminance plane and a
 * half-size two-byte chroma plane, uploaded as textures and converted with a color matrix taken
 * from the frame. Frames flagged as external textures go through the OES shader with the stored
 * texture and vertex matrices. An optional bitmap overlay is then blended into a normalized
 * rectangle of the output. setSize must come before the first render, because the frame buffer is
 * sized then.
 */
package com.cydelor.codecsdk.base.render;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.colorspacelib.ColorSpaceMatrix;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.opengllib.framebuffer.GLFrameBuffer;
import com.cydelor.opengllib.render2.Texture2dRenderer;
import com.cydelor.opengllib.render2.OesRenderer;
import com.cydelor.opengllib.render2.Nv21Renderer;
import com.cydelor.opengllib.loader.GlesLoader;
import com.cydelor.opengllib.texture.GlTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class VideoRenderer implements Renderer {

    private OesRenderer textureFilter;
    private Nv21Renderer yuvFilter;
    private GLFrameBuffer frameBuffer;
    private int width;
    private int height;
    private ByteBuffer yBuffer;
    private ByteBuffer uvBuffer;
    private GlTexture yTexture;
    private GlTexture uvTexture;
    /**
     * Both matrices start as 4x4 identity. The setters replace the arrays, and a null one is
     * skipped on the external-texture path.
     */
    private float[] vertexMatrix = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    private float[] textureMatrix = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
    private boolean overlayEnabled;
    private Bitmap overlayBitmap;
    private RectF overlayRect;
    /**
     * Zero means the overlay bitmap has not been uploaded yet.
     */
    private int overlayTextureId;
    private Texture2dRenderer overlayFilter;

    /**
     * Returns 0 before the first render and after release.
     */
    public int getTextureId() {
        return frameBuffer != null ? frameBuffer.getTexture().getTextureId() : 0;
    }

    public void render(VideoFrame frame) {
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Blending stays on for the whole pass so the overlay's alpha mixes over the video, and it
        // is turned off after unbinding.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glViewport(0, 0, width, height);
        if (frameBuffer == null) {
            frameBuffer = new GLFrameBuffer();
            // A failed create is only logged, and the call still binds and draws.
            if (!frameBuffer.create(width, height, false)) {
                LogUtils.e("VideoRender", "frame buffer crate fail");
            }
        }

        frameBuffer.bind();
        if (frame.isI420()) {
            if (yuvFilter == null) {
                yuvFilter = new Nv21Renderer();
                yuvFilter.createProgram();
            }

            int w = frame.getWidth();
            int h = frame.getHeight();
            byte[] data = frame.getData();
            // The plane buffers grow and the textures are made again when a frame's size needs it.
            if (yBuffer == null || yBuffer.capacity() < w * h) {
                yBuffer = ByteBuffer.allocateDirect(w * h).order(ByteOrder.nativeOrder());
            }

            if (uvBuffer == null || uvBuffer.capacity() < w * h / 2) {
                uvBuffer = ByteBuffer.allocateDirect(w * h / 2).order(ByteOrder.nativeOrder());
            }

            yBuffer.put(data, 0, w * h);
            uvBuffer.put(data, w * h, w * h / 2);
            // put advances each position, and resetting it to 0 lets the upload read from the
            // start.
            yBuffer.position(0);
            uvBuffer.position(0);
            // Textures are made again on any size change, not only on growth. The chroma texture
            // is w/2 by h/2 with two bytes per texel, which matches the w*h/2 bytes in uvBuffer.
            if (yTexture == null || yTexture.getWidth() != w || yTexture.getHeight() != h) {
                if (yTexture != null) {
                    yTexture.release();
                }
                yTexture = new GlTexture(false, w, h, GLES20.GL_LUMINANCE);
                yTexture.createTexture();
            }

            if (uvTexture == null || uvTexture.getWidth() != w / 2 || uvTexture.getHeight() != h / 2) {
                if (uvTexture != null) {
                    uvTexture.release();
                }
                uvTexture = new GlTexture(false, w / 2, h / 2, GLES20.GL_LUMINANCE_ALPHA);
                uvTexture.createTexture();
            }

            yTexture.upload(w, h, GLES20.GL_LUMINANCE, yBuffer);
            uvTexture.upload(w / 2, h / 2, GLES20.GL_LUMINANCE_ALPHA, uvBuffer);
            yuvFilter.setVertexMatrix(vertexMatrix);
            yuvFilter.setTexY(yTexture);
            yuvFilter.setTexVU(uvTexture);
            yuvFilter.setColorSpace(ColorSpaceMatrix.toRgbMatrix(frame.getColorSpace()));
            yuvFilter.draw();
        } else if (frame.isExternalTexture()) {
            int textureId = frame.getTextureId();
            if (textureFilter == null) {
                textureFilter = new OesRenderer();
                textureFilter.createProgram();
            }

            GlTexture texture = new GlTexture(textureId, true);
            if (textureMatrix != null) {
                textureFilter.setTexMatrix(textureMatrix);
            }

            if (vertexMatrix != null) {
                textureFilter.setVertexMatrix(vertexMatrix);
            }

            textureFilter.setTexture(texture);
            textureFilter.draw();
        }

        if (overlayEnabled && overlayRect != null) {
            // The bitmap is uploaded once. If it is null or recycled, the id stays 0 and the
            // upload is tried again on the next render. A bitmap passed to setOverlay later is not
            // uploaded while an id is held.
            if (overlayTextureId == 0) {
                Bitmap bitmap = overlayBitmap;
                int status = GlesLoader.status;
                int textureId;
                if (bitmap != null && !bitmap.isRecycled()) {
                    int[] textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                    textureId = textures[0];
                } else {
                    textureId = 0;
                }

                overlayTextureId = textureId;
            }

            // The rectangle is given in fractions of the output, with top measured from the top
            // edge, and y is converted to GL's bottom-left origin. For left 0.1, top 0.1 and size
            // 0.2 by 0.1 on 1000x500, x is 100, y is (1-0.1-0.1)*500 = 400, w is 200 and h is 50.
            int x = (int)(overlayRect.left * width);
            int y = (int)((1.0F - overlayRect.top - overlayRect.height()) * height);
            int w = (int)(overlayRect.width() * width);
            int h = (int)(overlayRect.height() * height);
            if (overlayFilter == null) {
                overlayFilter = new Texture2dRenderer();
                overlayFilter.createProgram();
            }

            // The current viewport is saved so it can be restored after the overlay is drawn in
            // its own viewport.
            int[] outViewPort = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, outViewPort, 0);
            GLES20.glViewport(x, y, w, h);
            // flip vertically so the bitmap is drawn upright
            float[] flipMatrix = new float[16];
            Matrix.setIdentityM(flipMatrix, 0);
            Matrix.scaleM(flipMatrix, 0, 1.0F, -1.0F, 1.0F);
            overlayFilter.setVertexMatrix(flipMatrix);
            GlTexture texture = new GlTexture(overlayTextureId, false);
            overlayFilter.setTexture(texture);
            overlayFilter.draw();
            GLES20.glViewport(outViewPort[0], outViewPort[1], outViewPort[2], outViewPort[3]);
        }

        frameBuffer.unbind();
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Frees the shaders, the frame buffer, the plane textures and the overlay texture, and drops
     * the plane buffers. It must run on the GL thread that made them.
     */
    public void release() {
        if (textureFilter != null) {
            textureFilter.release();
            textureFilter = null;
        }

        if (yuvFilter != null) {
            yuvFilter.release();
            yuvFilter = null;
        }

        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }

        if (yTexture != null) {
            yTexture.release();
            yTexture = null;
        }

        if (uvTexture != null) {
            uvTexture.release();
            uvTexture = null;
        }

        if (overlayFilter != null) {
            overlayFilter.release();
        }

        if (overlayTextureId != 0) {
            int status = GlesLoader.status;
            if (overlayTextureId != 0) {
                GLES20.glDeleteTextures(1, new int[]{overlayTextureId}, 0);
            }
        }

        if (yBuffer != null) {
            yBuffer = null;
        }

        if (uvBuffer != null) {
            uvBuffer = null;
        }

    }

    /**
     * The viewport and the overlay placement use these values on every render, but the frame
     * buffer keeps the size of the first render.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVertexMatrix(float[] vertexMatrix) {
        this.vertexMatrix = vertexMatrix;
    }

    public void setTextureMatrix(float[] textureMatrix) {
        this.textureMatrix = textureMatrix;
    }

    /**
     * rect holds fractions of the output size. The overlay is drawn only while rect is non-null
     * and setOverlayEnabled(true) has been called.
     */
    public void setOverlay(Bitmap bitmap, RectF rect) {
        overlayBitmap = bitmap;
        overlayRect = rect;
    }

    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
    }
}

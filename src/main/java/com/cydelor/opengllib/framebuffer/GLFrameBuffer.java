/*
 * Builds an offscreen render target: a framebuffer whose colour attachment is an RGBA texture of
 * the given size, with an optional 16-bit depth renderbuffer. create needs a current GL context
 * and reports whether the framebuffer is complete. bind and unbind switch drawing between this
 * target and the default framebuffer.
 */
package com.cydelor.opengllib.framebuffer;

import android.opengl.GLES20;

import com.cydelor.opengllib.texture.GlTexture;

/**
 * An offscreen RGBA target: a framebuffer object with a 2D colour texture and, on request, a depth
 * buffer. bind makes it the target and sets the viewport to its size.
 */
public class GLFrameBuffer {

    private final int[] frameBufferId = new int[1];
    private final int[] depthBufferId = new int[1];
    private GlTexture texture;
    private int width;
    private int height;

    public boolean create(int width, int height, boolean withDepth) {
        this.width = width;
        this.height = height;
        // The texture is made first so its id can be attached below.
        texture = new GlTexture(false, width, height, GLES20.GL_RGBA);
        texture.createTexture();
        GLES20.glGenFramebuffers(1, frameBufferId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                texture.getTextureId(), 0);
        if (withDepth) {
            GLES20.glGenRenderbuffers(1, depthBufferId, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBufferId[0]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, depthBufferId[0]);
        }
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // The default framebuffer is bound again after the status check; an incomplete result
        // keeps the objects, which release still deletes.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return status == GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    public GlTexture getTexture() {
        return texture;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId[0]);
        // The viewport is not part of framebuffer state, so each bind sets it again.
        GLES20.glViewport(0, 0, width, height);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void release() {
        if (texture != null) {
            texture.release();
            texture = null;
        }
        if (depthBufferId[0] != 0) {
            GLES20.glDeleteRenderbuffers(1, depthBufferId, 0);
            // The ids go back to 0 so a second release skips the deletes.
            depthBufferId[0] = 0;
        }
        if (frameBufferId[0] != 0) {
            GLES20.glDeleteFramebuffers(1, frameBufferId, 0);
            frameBufferId[0] = 0;
        }
    }
}

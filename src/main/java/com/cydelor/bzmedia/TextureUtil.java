package com.cydelor.bzmedia;

import android.opengl.GLES20;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * GPU crop of a 2D texture into a texture of the crop's size, on the caller's GL thread. A handle
 * owns one framebuffer and one output texture, made on the first crop and remade when the crop
 * size changes; each crop copies the region into that same output texture.
 */
public class TextureUtil {
    /** Per handle: framebuffer, output texture, its width and height. */
    private static final Map<Long, int[]> HANDLES = new ConcurrentHashMap<>();
    /**
     * Handles start at 1, so 0 never names a live handle.
     */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    /**
     * No GL call is made here, so this may run off the GL thread. The GL objects are made lazily
     * in cropTexture.
     */
    public static long initCropTexture() {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, new int[4]);
        return handle;
    }

    /** Frees the GL objects; the handle may still crop and then makes new ones (as after a lost context). */
    public static void cropTextureOnPause(long handle) {
        int[] state = HANDLES.get(handle);
        if (state != null) {
            deleteObjects(state);
        }
    }

    /**
     * Must run on the GL thread that made the objects. An unknown or already released handle is
     * ignored.
     */
    public static void releaseCropTexture(long handle) {
        int[] state = HANDLES.remove(handle);
        if (state != null) {
            deleteObjects(state);
        }
    }

    /**
     * Copies the cropWidth x cropHeight region at (x, y) of a width x height texture and returns the
     * texture holding it; an unknown handle returns the input texture.
     */
    public static int cropTexture(long handle, int texture, int width, int height, int x, int y, int cropWidth, int cropHeight) {
        int[] state = HANDLES.get(handle);
        if (state == null) {
            return texture;
        }
        // 0 means the object was never made or was freed by deleteObjects.
        if (state[0] == 0) {
            GLES20.glGenFramebuffers(1, state, 0);
        }
        // Reallocates when the crop size changes: going from 720x1280 to 720x720 deletes and
        // recreates the output texture.
        if (state[1] == 0 || state[2] != cropWidth || state[3] != cropHeight) {
            if (state[1] != 0) {
                GLES20.glDeleteTextures(1, state, 1);
            }
            GLES20.glGenTextures(1, state, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state[1]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Null data allocates storage without uploading pixels; the copy below fills it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, cropWidth, cropHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            state[2] = cropWidth;
            state[3] = cropHeight;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, state[0]);
        // The input texture is attached as the framebuffer's color buffer, so the copy reads from
        // it.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, state[1]);
        // Reads the region at (x, y) of the bound framebuffer, in GL's bottom-left coordinates,
        // into the output's origin.
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, x, y, cropWidth, cropHeight);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The input texture stays attached to this framebuffer until the next crop.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return state[1];
    }

    private static void deleteObjects(int[] state) {
        if (state[0] != 0) {
            GLES20.glDeleteFramebuffers(1, state, 0);
        }
        if (state[1] != 0) {
            GLES20.glDeleteTextures(1, state, 1);
        }
        // Zeroed so the next crop remakes both objects at the current size.
        state[0] = state[1] = state[2] = state[3] = 0;
    }
}

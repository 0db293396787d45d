/*
 * Wraps one GLES texture name, either adopted from elsewhere or generated on demand. The
 * constructors only store fields; createTexture, which needs a current GL context, generates and
 * configures the texture once and sets created, after which it returns at once. upload then fills
 * a 2D texture with pixels and release deletes the name. External textures use the OES target; all
 * others use GL_TEXTURE_2D, and both get linear filtering and edge clamping.
 */
package com.cydelor.opengllib.texture;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.helpers.AppHelpers;

import java.nio.Buffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds one GL texture name; it either wraps an id made elsewhere or creates its own lazily in
 * createTexture on the GL thread.
 */
public class GlTexture {

    /**
     * Stays 0 for parameter-built textures until createTexture runs, and is also set to 0 when
     * generation is skipped or yields no name.
     */
    private int textureId;
    private int width;
    private int height;
    /**
     * Read only by the sized 2D path of createTexture; the wrapping constructors leave it 0.
     */
    private int format;
    private boolean external = false;

    /**
     * Guards both createTexture and release; wrapped ids start with it true, so release deletes
     * them as well.
     */
    private boolean created;

    /**
     * Wraps an existing texture, so created is set and createTexture will not generate a new one;
     * size defaults to 1x1.
     */
    public GlTexture(int textureId, boolean external) {
        this.external = external;
        this.width = 1;
        this.height = 1;
        this.textureId = textureId;
        this.created = true;
    }

    /**
     * Same as the two-argument wrapper but records the real size, which getWidth and getHeight
     * then report.
     */
    public GlTexture(int textureId, boolean external, int width, int height) {
        this.external = external;
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        this.created = true;
    }

    /**
     * Only records the parameters; no GL object exists until createTexture runs, and textureId
     * stays 0 until then.
     */
    public GlTexture(boolean external, int width, int height, int format) {
        this.external = external;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Picks one of three paths: an external OES texture with sampling parameters only; a 2D
     * texture with no storage when width and height are both 0; or a 2D texture with allocated
     * storage otherwise. For example, new GlTexture(false, 0, 0, f) takes the second path, and new
     * GlTexture(false, 640, 480, f) the third.
     */
    public void createTexture() {
        if (created) {
            return;
        }
        // The OES texture is left bound on the active unit after its parameters are set.
        if (external) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                                   GL10.GL_TEXTURE_MIN_FILTER,
                                   GLES20.GL_LINEAR
            );
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                                   GL10.GL_TEXTURE_MAG_FILTER,
                                   GL10.GL_LINEAR
            );
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                                   GL10.GL_TEXTURE_WRAP_S,
                                   GL10.GL_CLAMP_TO_EDGE
            );
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                                   GL10.GL_TEXTURE_WRAP_T,
                                   GL10.GL_CLAMP_TO_EDGE
            );
            textureId = textures[0];
        } else {
            // Both dimensions 0: only the name and its sampling state are created, with no storage
            // allocated.
            if (width == 0 && height == 0) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                // Generated names are positive, so 0 means nothing was generated; the 0 is then
                // stored as textureId without any binding.
                if (textures[0] > 0) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                           GLES20.GL_TEXTURE_MIN_FILTER,
                                           GLES20.GL_LINEAR
                    );
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                           GLES20.GL_TEXTURE_MAG_FILTER,
                                           GLES20.GL_LINEAR
                    );
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                           GLES20.GL_TEXTURE_WRAP_S,
                                           GLES20.GL_CLAMP_TO_EDGE
                    );
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                           GLES20.GL_TEXTURE_WRAP_T,
                                           GLES20.GL_CLAMP_TO_EDGE
                    );
                    // Leaves GL_TEXTURE_2D bound to 0 rather than to this texture.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                }
                textureId = textures[0];
                AppHelpers.checkGlError("GlTexture createTexture()");
            } else {
                int[] textures = new int[1];
                // Only reached when width or height is non-zero; if the product is 0 (e.g. 0x480) no
                // texture is generated and textureId becomes 0.
                if (width * height != 0) {
                    GLES20.glGenTextures(1, textures, 0);
                    if (textures[0] > 0) {
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                               GLES20.GL_TEXTURE_MIN_FILTER,
                                               GLES20.GL_LINEAR
                        );
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                               GLES20.GL_TEXTURE_MAG_FILTER,
                                               GLES20.GL_LINEAR
                        );
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                               GLES20.GL_TEXTURE_WRAP_S,
                                               GLES20.GL_CLAMP_TO_EDGE
                        );
                        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                               GLES20.GL_TEXTURE_WRAP_T,
                                               GLES20.GL_CLAMP_TO_EDGE
                        );
                        // Allocates width*height storage with no pixel data; format is passed as both
                        // internal and pixel format, so it must be one GLES 2 accepts for both.
                        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
                                            0,
                                            format,
                                            width,
                                            height,
                                            0,
                                            format,
                                            GLES20.GL_UNSIGNED_BYTE,
                                            null
                        );
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                    }
                }
                textureId = textures[0];
                AppHelpers.checkGlError("GlTexture createTexture(w,h)");
            }
        }
        // Set on every path, including when no name was generated, so a later call never retries.
        created = true;
    }

    /**
     * Does nothing for a parameter-built texture before createTexture has run; otherwise deletes
     * the name if GL reports it as a texture, wrapped ids included. created and textureId are left
     * unchanged.
     */
    public void release() {
        if (created) {
            int[] textures = {textureId};
            if (GLES20.glIsTexture(textureId)) {
                GLES20.glDeleteTextures(1, textures, 0);
            }
        }
    }

    /**
     * Writes buffer into the region from (0,0) of size width x height at level 0, so storage at
     * least that large must already exist, as made by the sized path of createTexture; the new
     * size is recorded even if GL reports an error, and the texture stays bound.
     */
    public void upload(int width, int height, int glFormat, Buffer buffer) {
        this.width = width;
        this.height = height;
        //上传纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D,
                               0,
                               0,
                               0,
                               this.width,
                               this.height,
                               glFormat,
                               GLES20.GL_UNSIGNED_BYTE,
                               buffer
        );
        AppHelpers.checkGlError("glTexSubImage2D");
    }

}

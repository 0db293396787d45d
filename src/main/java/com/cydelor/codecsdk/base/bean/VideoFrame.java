/*
 * A raw video frame of type 2. The constructor sizes a byte array from width, height and a format
 * number: formats 3, 4 and 7 get 1.5 bytes per pixel, formats 1 and 5 get 4. Any other format,
 * such as 6 (external texture), allocates nothing and leaves data null and size 0. resize
 * reallocates with the same rule, and texture id, colour space, stride and transform matrix are
 * stored alongside.
 */
package com.cydelor.codecsdk.base.bean;

public final class VideoFrame extends MediaFrame {
    private byte[] data;
    private int width;
    private int height;
    private int stride;
    /**
     * Only a default; every constructor call overwrites it.
     */
    private int format = 3;

    private int textureId = 0;
    private int colorSpace = 0;

    private float[] transformMatrix;

    public VideoFrame(int w, int h, int fmt) {
        super(2);

        this.width = w;
        this.height = h;
        this.format = fmt;
        // 12 bits per pixel
        if (fmt == 3 || fmt == 4 || fmt == 7) {
            // 1920x1080 gives 1920*1080*3/2 = 3,110,400 bytes. Integer division rounds odd totals
            // down, so 3x3 gives 27/2 = 13.
            data = new byte[w * h * 3 / 2];
            this.size = w * h * 3 / 2;
        // 4 bytes per pixel
        } else if (fmt == 1 || fmt == 5) {
            // 1920x1080 gives 8,294,400 bytes.
            data = new byte[w * h * 4];
            this.size = w * h * 4;
        }
    }

    public void setColorSpace(int colorSpace) {
        this.colorSpace = colorSpace;
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    public void setTextureId(int texture) {
        textureId = texture;
    }

    public void setTransformMatrix(float[] transformMatrix) {
        this.transformMatrix = transformMatrix;
    }

    /**
     * Replaces the array but leaves size as computed from the dimensions.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isExternalTexture() {
        return format == 6;
    }

    public boolean isI420() {
        // Formats 4 and 7 share the same buffer size but still return false here.
        return format == 3;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColorSpace() {
        return colorSpace;
    }

    public int getStride() {
        return stride;
    }

    public int getTextureId() {
        return textureId;
    }

    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Non-positive or unchanged dimensions return early and keep the existing array. Otherwise a
     * new empty array replaces the old contents. Stride is not updated.
     */
    public void resize(int newWidth, int newHeight) {
        if (newWidth <= 0 || newHeight <= 0) {
            return;
        }
        if (width == newWidth && height == newHeight) {
            return;
        }
        width = newWidth;
        height = newHeight;
        if (format == 3 || format == 4 || format == 7) {
            data = new byte[width * height * 3 / 2];
            size = width * height * 3 / 2;
        } else if (format == 1 || format == 5) {
            // For formats outside both groups only width and height change.
            data = new byte[width * height * 4];
            size = width * height * 4;
        }
    }
}

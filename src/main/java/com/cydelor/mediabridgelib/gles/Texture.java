package com.cydelor.mediabridgelib.gles;

/** A GL texture name with the size it is reported at (which may be a part of its real size). */
public class Texture {
    private final int mTexName;
    private int mWidth;
    private int mHeight;

    public Texture(int texName, int width, int height) {
        mTexName = texName;
        mWidth = width;
        mHeight = height;
    }

    public int getTexName() {
        return mTexName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * This changes only the reported size. The GL texture keeps its storage, so the size may cover
     * just part of it.
     */
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}

/*
 * Holds a SurfaceTexture, its texture id and a frame-available listener.
 */
package com.cydelor.codecsdk.mediacodec.decode;

import android.graphics.SurfaceTexture;

class DecodeSurface {
    public SurfaceTexture surfaceTexture;
    public int textureId;

    SurfaceTexture.OnFrameAvailableListener frameListener;
}

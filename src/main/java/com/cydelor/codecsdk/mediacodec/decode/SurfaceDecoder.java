package com.cydelor.codecsdk.mediacodec.decode;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.observable.CodecObservable;
import com.cydelor.codecsdk.mediacodec.buffer.OutputBuffer;
import com.cydelor.opengllib.texture.GlTexture;

/**
 * Decodes into a SurfaceTexture and hands frames out as its external texture (format 6). The
 * SurfaceTexture starts detached, so it can exist before any GL context: open() attaches it to the
 * calling GL thread's context, close() detaches it.
 */
final class SurfaceDecoder extends AbstractMediaCodecDecoder {

    private final Object frameLock = new Object();
    private boolean frameAvailable;
    /**
     * -100 means nothing has been rendered yet, and readFrame returns null while the value is
     * negative. It is volatile because the codec thread writes it and the GL thread reads it.
     */
    private volatile long renderedPts = -100L;
    private GlTexture texture;
    private VideoFrame frame;

    SurfaceDecoder(Context context) {
        super(context);
        surfaceHolder = new DecodeSurface();
        // This constructor makes the SurfaceTexture detached; false turns off single-buffer mode.
        surfaceHolder.surfaceTexture = new SurfaceTexture(false);
        surfaceHolder.frameListener = new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // The flag is set under the lock so that readFrame's check and wait cannot miss a
                // frame arriving between them.
                synchronized (frameLock) {
                    frameAvailable = true;
                    frameLock.notifyAll();
                }
            }
        };
        surfaceHolder.surfaceTexture.setOnFrameAvailableListener(surfaceHolder.frameListener);
        observable = CodecObservable.create("Decode-MediaCodec");
        observable.setCodec(this);
    }

    /**
     * Renders the buffer to the surface; the texture takes it in readFrame on the GL thread.
     */
    @Override
    protected void outputFrame(OutputBuffer outputBuffer, boolean safe) {
        // The buffer is rendered to the surface first, then its pts is recorded.
        outputBuffer.release(true);
        renderedPts = outputBuffer.getPts();
        // When safe is false no listener is told, but the frame is still on the surface for
        // readFrame.
        if (safe) {
            notifyFrame(currentFrame());
        }
    }

    /**
     * Decodes the frame for the target time before returning, so that readFrame right after a
     * seek returns it.
     */
    @Override
    public void seek(long timestamp) {
        decodeVideo(timestamp);
    }

    /**
     * Must run on the GL thread after open(): latches the last rendered image into the texture,
     * waiting up to 100 ms for it to arrive.
     */
    @Override
    public VideoFrame readFrame() {
        if (texture == null || renderedPts < 0) {
            return null;
        }
        synchronized (frameLock) {
            // Waits only when no frame signal is pending. After 100 ms it latches whatever the
            // surface holds, and the flag is cleared either way.
            if (!frameAvailable) {
                try {
                    frameLock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            frameAvailable = false;
        }
        // updateTexImage needs the GL context that open attached, which is why this must run on
        // the GL thread.
        surfaceHolder.surfaceTexture.updateTexImage();
        return currentFrame();
    }

    private VideoFrame currentFrame() {
        // One VideoFrame is reused, and each call overwrites its texture id and timestamp. Callers
        // must not hold it across reads.
        if (frame == null) {
            frame = new VideoFrame(videoInfo.width, videoInfo.height, 6);
        }
        frame.setTextureId(surfaceHolder.textureId);
        frame.setTimestamp(renderedPts);
        frame.setEof(true);
        return frame;
    }

    @Override
    public void open() {
        // Only the first open attaches; calling open again without close does nothing.
        if (texture == null) {
            texture = new GlTexture(true, videoInfo.width, videoInfo.height, 0);
            texture.createTexture();
            surfaceHolder.textureId = texture.getTextureId();
            surfaceHolder.surfaceTexture.attachToGLContext(surfaceHolder.textureId);
        }
    }

    @Override
    public void close() {
        if (texture != null) {
            // Detached so a later open can attach the SurfaceTexture to a new texture.
            surfaceHolder.surfaceTexture.detachFromGLContext();
            texture.release();
            texture = null;
        }
    }

    /**
     * The pts of the frame last rendered to the surface, -100 before the first.
     */
    @Override
    protected long getDurationUs() {
        return renderedPts;
    }

    @Override
    public SurfaceTexture getSurfaceTextureHandle() {
        return surfaceHolder.surfaceTexture;
    }

    @Override
    protected void releaseResources() {
        // Only the SurfaceTexture is freed here; the texture is freed by close on the GL thread.
        surfaceHolder.surfaceTexture.release();
    }
}

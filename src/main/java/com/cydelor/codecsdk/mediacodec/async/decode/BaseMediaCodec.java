package com.cydelor.codecsdk.mediacodec.async.decode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.pool.CodecConfig;
import com.cydelor.codecsdk.base.pool.CodecManager;
import com.cydelor.codecsdk.base.pool.PooledCodec;
import com.cydelor.codecsdk.mediacodec.exception.MediaCodecConfigException;
import com.cydelor.common.utils.LogUtils;

import java.io.IOException;

/**
 * Base of the MediaCodec wrappers: callback driven, polling driven and synchronous.
 */
public abstract class BaseMediaCodec {
    protected Context context;

    protected MediaCodec codec;
    protected MediaFormat inputFormat, outputFormat;
    protected CodecListener listener;
    private PooledCodec pooledCodec;
    protected Surface surface;

    BaseMediaCodec(Context context) {
        // Keeps the application context so this object does not hold an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the callback driven instance when asyncSupport is set, otherwise the polling one.
     */
    public static BaseMediaCodec create(Context context, boolean asyncSupport) {
        if (asyncSupport) {
            return new AsyncCallbackCodec(context);
        }
        return new LegacyAsyncCodec(context);
    }

    /**
     * Creates the synchronous instance.
     */
    public static BaseMediaCodec createSynchronous(Context context) {
        return new SyncMediaCodec(context);
    }

    public interface CodecListener {
        /**
         * @param error the error to report
         */
        void onError(CodecError error);

        /**
         * An input buffer can be filled.
         */
        void onInputBufferAvailable(int index);

        /**
         * A decoded output buffer is ready.
         */
        void onOutputBufferAvailable(int index, MediaCodec.BufferInfo info);
    }

    /**
     * Must run before configure. On Samsung devices the width and height are forced to 300x300 and
     * for all devices the frame rate is set to 1, overwriting the caller's format.
     */
    protected void applyDefaults() {
        String manufacturer = Build.MANUFACTURER;
        if ((manufacturer == null ? "" : manufacturer.trim()).toLowerCase().contains("samsung")) {
            inputFormat.setInteger(MediaFormat.KEY_WIDTH, 300);
            inputFormat.setInteger(MediaFormat.KEY_HEIGHT, 300);
        }
        inputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 1);
    }

    protected void findCodec(MediaFormat format) throws IOException {
        // The codec comes from the shared pool keyed only by mime type; the two zeros are passed
        // to the pool unchanged.
        CodecConfig config = new CodecConfig(0, 0);
        String mime = format.getString(MediaFormat.KEY_MIME);
        config.setMimeType(mime);
        pooledCodec = CodecManager.getInstance().acquireCodec(config);
        if (pooledCodec != null) {
            codec = pooledCodec.getCodec();
        } else {
            // A null from the pool becomes an IOException, so codec is never set to null here.
            throw new IOException("codec can't find");
        }
    }

    /**
     * After calling this method, you might expect no previously returned input, or output buffers
     * to be valid.
     */
    public void flush() {
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception ex) {
                LogUtils.w("BufferAvailableCallback", new StringBuilder("flush exception: ").append(ex.getMessage()).toString());
            }
        }
    }

    @Nullable
    public MediaCodec getCodec() {
        return codec;
    }

    /**
     * True once prepare() found a codec, even if it has not been configured or started.
     */
    public boolean isReady() {
        return codec != null;
    }

    public abstract void release();

    /**
     * Looks up a pooled codec for the format's mime type.
     */
    public abstract void prepare(@NonNull MediaFormat format) throws IOException;

    public abstract void start() throws MediaCodecConfigException;

    /**
     * @param runnable task to run on the codec's thread
     */
    public void post(Runnable runnable) {
        // Do nothing
    }

    public abstract void stop();

    /**
     * Resets the codec and returns it to the pool, or destroys it when that fails.
     */
    public void recycle() {
        if (pooledCodec == null) {
            return;
        }
        LogUtils.i("BufferAvailableCallback", new StringBuilder("release: ").append(pooledCodec.getState()).toString());
        try {
            if (pooledCodec.getState() == -2) {
                return;
            }
            long cost = System.currentTimeMillis();
            pooledCodec.getCodec().reset();
            LogUtils.i("BufferAvailableCallback", "codec reset cost : " + (System.currentTimeMillis() - cost));
            CodecManager.getInstance().recycleCodec(pooledCodec);
        } catch (Exception ex) {
            LogUtils.e("BufferAvailableCallback", new StringBuilder("mediaCodecAdapter return to pool fail: ")
                    .append(ex.toString())
                    .toString());
            CodecManager.getInstance().destroyCodec(pooledCodec);
        }
    }

    public void setListener(CodecListener listener) {
        this.listener = listener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }
}

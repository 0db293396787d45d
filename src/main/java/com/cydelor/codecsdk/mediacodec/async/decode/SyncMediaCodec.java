/*
 * Configures and starts a pooled MediaCodec with no callback and no polling thread, so the caller
 * dequeues buffers itself through getCodec. prepare looks up the codec by mime type on the
 * caller's thread, start applies the defaults and then configures with the current surface, and
 * release recycles the codec.
 */
package com.cydelor.codecsdk.mediacodec.async.decode;

import android.content.Context;
import android.media.MediaFormat;

import androidx.annotation.NonNull;

import com.cydelor.codecsdk.mediacodec.exception.MediaCodecConfigException;

import java.io.IOException;

/**
 * Synchronous implementation: configures and starts the codec without any callback or polling thread.
 */
@Deprecated
class SyncMediaCodec extends BaseMediaCodec {

    SyncMediaCodec(Context context) {
        super(context);
    }

    @Override
    public void release() {
        recycle();
    }

    @Override
    public void prepare(@NonNull MediaFormat format) throws IOException {
        this.inputFormat = format;
        format.getString(MediaFormat.KEY_MIME);
        findCodec(inputFormat);
    }

    @Override
    public void start() throws MediaCodecConfigException {
        try {
            applyDefaults();
            codec.configure(inputFormat, surface, null, 0);
            codec.start();
        } catch (Exception e) {
            // A failure in configure or start is rethrown with the original exception's toString
            // text.
            throw new MediaCodecConfigException(e.toString());
        }
    }

    @Override
    public void stop() {

    }
}

/*
 * Abstract base for audio decoders that observers can watch. A subclass takes a source URI,
 * decodes and reads frames, seeks by time and reports end of stream. The base keeps the context
 * and an AudioInfo that getAudioInfo returns.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;
import android.net.Uri;

import com.cydelor.codecsdk.base.bean.AudioFrame;
import com.cydelor.codecsdk.base.bean.AudioInfo;
import com.cydelor.codecsdk.base.observable.ObserverHolder;

public abstract class AudioDecoder extends ObserverHolder {

    protected Context context;
    protected AudioInfo audioInfo = new AudioInfo();

    public AudioDecoder(Context context) {
        // Keeps the application context rather than the caller's, so a short-lived context such as
        // an activity is not held.
        this.context = context.getApplicationContext();
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public abstract boolean decodeFrame();

    public abstract void destroy();

    public abstract void release();

    public abstract AudioFrame readFrame(int vol);

    public abstract boolean isEof();

    public abstract void setDataSource(Uri uri);

    public abstract void seek(long timeMs);
}

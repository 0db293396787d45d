/*
 * Abstract source of audio frames taken from a file. A subclass gets a URI through setSource, can
 * be limited by setTrimRange and restarted by rewind, and passes each frame to the
 * ExtractListener. The base keeps the application context, an AudioInfo, the trim positions and a
 * cancel flag.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;
import android.net.Uri;

import com.cydelor.codecsdk.base.bean.AudioFrame;
import com.cydelor.codecsdk.base.bean.AudioInfo;
import com.cydelor.codecsdk.base.observable.ObserverHolder;

/**
 * A tool class used to extract audio data from an audio file
 */
public abstract class AudioExtractor extends ObserverHolder {

    protected Context context;
    protected AudioInfo audioInfo = new AudioInfo();
    protected ExtractListener listener;

    protected boolean prepared;
    /**
     * All three positions start at -1, before any setTrimRange call.
     */
    protected long startPos = -1, endPos = -1, curPos = -1;

    /**
     * Volatile so a cancel from another thread is seen; nothing here resets it.
     */
    protected volatile boolean cancelled;

    public AudioExtractor(Context context) {
        this.context = context.getApplicationContext();

    }

    public void cancel() {
        this.cancelled = true;
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public void setListener(ExtractListener l) {
        this.listener = l;
    }

    public abstract void destroy();

    public abstract void setSource(Uri uri);

    public abstract void setTrimRange(long start, long end, long cur);

    public abstract void rewind();

    public interface ExtractListener {
        void onData(AudioExtractor extractor, AudioFrame frame);
    }
}

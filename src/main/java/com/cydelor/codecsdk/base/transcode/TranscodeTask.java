/*
 * Base for runnable transcode jobs. It holds the application context taken from the given context,
 * which must be non-null, along with a cancelled flag and the listener that subclass callbacks
 * report to.
 */
package com.cydelor.codecsdk.base.transcode;

import android.content.Context;

import com.cydelor.codecsdk.base.errors.CodecError;

public abstract class TranscodeTask implements Runnable {
    protected Context appContext;
    /**
     * volatile, so a write on one thread is seen by the thread running the job.
     */
    protected volatile boolean cancelled;
    protected TaskListener listener;

    public TranscodeTask(Context context) {
        this.cancelled = false;
        this.appContext = context.getApplicationContext();
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public interface TaskListener {
        void onStart();

        void onProgress(float progress);

        void onError(CodecError error);

        void onCancel();

        void onComplete();
    }
}

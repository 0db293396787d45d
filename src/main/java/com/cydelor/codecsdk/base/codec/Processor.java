/*
 * Abstract long-running job. process starts it with a CodecParam and a ProcessorListener, and
 * cancel stops it. The listener receives ready, float progress, error, finish and cancel events.
 * The base keeps the application context and an encoder type for subclasses.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;

import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.param.CodecParam;

public abstract class Processor {

    protected Context context;
    protected int encoderType;

    public Processor(Context context) {
        this.context = context.getApplicationContext();
    }

    public abstract void process(CodecParam param, ProcessorListener cb);

    public abstract void cancel();

    /**
     * Each event carries the processor that raised it.
     */
    public interface ProcessorListener {
        void onReady(Processor proc);

        void onProgress(Processor proc, float progress);

        void onError(Processor proc, CodecError error);

        void onFinish(Processor proc);

        void onCancel(Processor proc);
    }

}

/*
 * Singleton entry point for pooled codecs and a counter of live MediaCodec instances. Acquiring,
 * recycling and destroying codecs are passed straight to a CodecPool. Separately, holders attached
 * through attachObservable report creation and destruction to codecListener. For the two
 * MediaCodec type labels only, it adjusts the instance count and, when tracking settings allow,
 * records the codec's weak reference in the decoder or encoder list.
 */
package com.cydelor.codecsdk.base.pool;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.cydelor.codecsdk.base.observable.ManagedCodec;
import com.cydelor.codecsdk.base.observable.CodecListener;
import com.cydelor.codecsdk.base.observable.CodecObservable;
import com.cydelor.codecsdk.base.observable.ObserverHolder;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.TrackerSettings;

public final class CodecManager implements ManagedCodec {
    private static final String TAG = "CodecManager";
    private static CodecManager instance;
    private int codecCount = 0;
    CodecPool codecPool = new CodecPool();
    /**
     * Guards the decoders and encoders lists, which registerCodec and unregisterCodec modify.
     */
    private final byte [] lock = new byte[0];
    private final List<WeakReference<ManagedCodec>> decoders =
            new ArrayList<>();
    private final List<WeakReference<ManagedCodec>> encoders =
            new ArrayList<>();

    /**
     * Receives the events of every attached ObserverHolder; types other than Decode-MediaCodec and
     * Encode-MediaCodec are only logged.
     */
    private final CodecListener codecListener = new CodecListener() {
        @Override
        public void onCodecCreated(CodecObservable object) {
            LogUtils.w(TAG, "codec策略：codec created, type: " + object.getCodecType() + ", where: " + object.getLocation());
            if (CodecObservable.isMediaCodec(object.getCodecType())) {
                increaseCount();
                if(TextUtils.equals(object.getCodecType(), "Decode-MediaCodec")) {
                    registerCodec(object.getCodecRef(), 0);
                } else if (TextUtils.equals(object.getCodecType(), "Encode-MediaCodec")) {
                    registerCodec(object.getCodecRef(), 1);
                }
            }
        }

        @Override
        public void onCodecDestroyed(CodecObservable object) {
            LogUtils.w(TAG, "codec策略：codec destroyed, type: " + object.getCodecType() + ", where: " + object.getLocation());
            if (CodecObservable.isMediaCodec(object.getCodecType())) {
                decreaseCount();
                if(TextUtils.equals(object.getCodecType(), "Decode-MediaCodec")) {
                    unregisterCodec(object.getCodecRef(), 0);
                } else if (TextUtils.equals(object.getCodecType(), "Encode-MediaCodec")) {
                    unregisterCodec(object.getCodecRef(), 1);
                }
            }
        }
    };

    public static CodecManager getInstance() {
        if (instance == null) {
            synchronized (CodecManager.class) {
                if (instance == null) {
                    instance = new CodecManager();
                }
            }
        }
        return instance;
    }

    public PooledCodec acquireCodec(CodecConfig codecConfig){
        return codecPool.acquireCodec(codecConfig);
    }

    public void attachObservable(ObserverHolder observer) {
        observer.addListener(codecListener);
    }

    /**
     * Removes the codec from the pool for good and queues its MediaCodec to be stopped and
     * released, whereas recycleCodec keeps it in the pool and marks it idle for reuse.
     */
    public void destroyCodec(PooledCodec codec) {
        codecPool.releaseCodec(codec);
    }

    public void recycleCodec(PooledCodec codec) {
        codecPool.returnToPool(codec);
    }

    void increaseCount() {
        codecCount ++;
        LogUtils.d(TAG, "codec策略：mediaCodec instances increase, count: " + codecCount);
    }

    void decreaseCount() {
        // Clamped at zero, so an extra destroy event with the count at 0 leaves it at 0 instead of
        // going negative.
        codecCount = Math.max(0 , codecCount-1);
        LogUtils.d(TAG, "codec策略：mediaCodec instances reduce, count: " + codecCount);
    }

    /**
     * Position 0 stores into decoders and 1 into encoders. Any other position, a null reference,
     * or one whose codec has already been collected is ignored, and nothing is stored while
     * tracking is disabled.
     */
    void registerCodec(WeakReference<ManagedCodec> codecRef, int position) {
        if (codecRef == null || codecRef.get() == null) {
            return;
        }
        if (TrackerSettings.isEnabled()) {
            synchronized (lock) {
                if (position == 0) {
                    decoders.add(codecRef);
                } else if (position == 1) {
                    encoders.add(codecRef);
                }
            }
        }
    }

    /**
     * WeakReference does not override equals, so removal succeeds only when passed the same
     * reference object that was registered. That holds as long as the observable's setCodec has
     * not been called again.
     */
    void unregisterCodec(WeakReference<ManagedCodec> codecRef, int position) {
        if (TrackerSettings.isEnabled()) {
            synchronized (lock) {
                if (position == 0) {
                    decoders.remove(codecRef);
                } else if (position == 1) {
                    encoders.remove(codecRef);
                }
            }
        }
    }

}

/*
 * Keeps a list of created codecs and reuses idle ones whose MIME type, type and direction match a
 * request. An entry is INITIALIZED when handed out, IDLE after returnToPool and END once released.
 * Released entries leave the list, and CodecReleaseManager stops and releases their MediaCodec
 * later. Each lookup ages non-matching idle entries, so codecs that keep being passed over are
 * released, as are all idle codecs when too many pile up after a reuse. All list changes happen
 * under one lock.
 */
package com.cydelor.codecsdk.base.pool;

import android.media.MediaCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.cydelor.common.utils.LogUtils;

class CodecPool {
    private static final String TAG = "CodecPool";
    private static final int TYPE_MEDIA_CODEC = 0;
    private static final int DIRECTION_DECODER = 0;
    private static final int DIRECTION_ENCODER = 1;
    // codec states: IDLE = free in pool, INITIALIZED = handed out, END = released
    private static final int IDLE = 0;
    private static final int INITIALIZED = -1;
    private static final int END = -2;
    private static final int MAX_FREE_CODEC_POOL_SIZE = 6;
    /**
     * An entry is released once its miss count exceeds this, which is on the seventh lookup that
     * passes it over: six misses raise the count from 0 to 6, and the next check finds 6 > 5.
     */
    private static final int MAX_FREE_CODEC_MISS_COUNT = 5;

    private List<PooledCodec> pool = new ArrayList<>();
    /**
     * The synchronized blocks nest, since findReusableCodec and removeOverCodecs both call
     * releaseCodec; this works because Java monitors are reentrant.
     */
    private final Object lock = new byte[1];

    public PooledCodec acquireCodec(CodecConfig codecConfig) {
        synchronized (lock) {
            if (pool != null) {
                PooledCodec findCodec = findReusableCodec(codecConfig);
                if (findCodec != null) {
                    LogUtils.i(TAG, "findReuseCodec success action: " + describeAction(findCodec) + " codec: " + findCodec);
                    findCodec.setState(INITIALIZED);
                    removeOverCodecs();
                    return findCodec;
                }
            }
        }

        // With no reusable codec, a new one is created outside the lock. An IOException from
        // MediaCodec creation is logged and null is returned, with nothing added to the pool.
        try {
            LogUtils.i(TAG, "createCodec start");
            String mimeType = codecConfig.getMimeType();
            int type = codecConfig.getType();
            int direction = codecConfig.getDirection();
            PooledCodec pooledCodec = new PooledCodec();
            // Every entry keeps its config, which the lookups and describeAction read.
            pooledCodec.setConfig(codecConfig);
            if (type == TYPE_MEDIA_CODEC) {
                MediaCodec codec = null;
                if (direction == DIRECTION_DECODER) {
                    codec = MediaCodec.createDecoderByType(mimeType);
                } else if (direction == DIRECTION_ENCODER) {
                    codec = MediaCodec.createEncoderByType(mimeType);
                }
                pooledCodec.setState(IDLE);
                pooledCodec.setMissCount(0);
                pooledCodec.setCodec(codec);
            }
            LogUtils.i(TAG, "createCodec end");
            // The new entry enters the pool already marked as handed out, so later lookups skip it
            // until the caller returns it with returnToPool.
            pooledCodec.setState(INITIALIZED);
            addToPool(pooledCodec);
            LogUtils.i(TAG, "create new codec mime " + codecConfig.getMimeType() + " action: " + describeAction(pooledCodec) + " codec: " + pooledCodec);
            return pooledCodec;
        } catch (IOException e) {
            LogUtils.w(TAG, "Codec pool get codec fail!");
            return null;
        }
    }

    public void releaseCodec(PooledCodec codec) {
        synchronized (lock) {
            codec.setState(END);
            pool.remove(codec);
            LogUtils.i(TAG, "releaseCodec current pool codec size: " +pool.size());
            CodecReleaseManager.getInstance().enqueueRelease(codec);
        }
    }

    /**
     * Matches by identity; a codec no longer in the list, for example one already released, is
     * left unchanged.
     */
    public void returnToPool(PooledCodec codec) {
        synchronized (lock) {
            for(PooledCodec pooledCodec: pool) {
                if (codec == pooledCodec) {
                    pooledCodec.setState(IDLE);
                    LogUtils.d(TAG, "release codec to pool  " + pooledCodec);
                    break;
                }
            }
        }
    }

    /**
     * Takes the first IDLE entry matching the request and resets its miss count; every other entry
     * goes through checkStatus. For three idle decoders of one MIME type, a request for that type
     * returns the first. The other two each gain a miss, unless already over the limit, in which
     * case they are released.
     */
    private PooledCodec findReusableCodec(CodecConfig codecConfig) {
        synchronized (lock) {
            LogUtils.i(TAG, "findReuseCodec currentSize: " +pool.size());
            boolean find = false;
            PooledCodec findCodec = null;
            // iterate over a copy: checkStatus may remove codecs from the pool
            for (PooledCodec pooledCodec : new ArrayList<>(pool)) {
                if (!find) {
                    String mimeType = codecConfig.getMimeType();
                    int direction = codecConfig.getDirection();
                    int type = codecConfig.getType();
                    boolean condition = mimeType.equals(pooledCodec.getConfig().getMimeType()) &&
                            direction == pooledCodec.getConfig().getDirection() &&
                            type == pooledCodec.getConfig().getType() &&
                            pooledCodec.getState() == IDLE;
                    if (condition) {
                        find = true;
                        pooledCodec.setMissCount(0);
                        findCodec = pooledCodec;
                    } else {
                        checkStatus(pooledCodec);
                    }
                } else {
                    checkStatus(pooledCodec);
                }
            }
            return findCodec;
        }
    }

    /**
     * Counts all idle entries and, if there are more than six, releases every one of them, not
     * only the surplus: seven idle codecs leave none idle.
     */
    private void removeOverCodecs() {
        synchronized (lock) {
            List<PooledCodec> freeList = new ArrayList<>();
            for (int i = 0; i < pool.size(); i++) {
                PooledCodec pooledCodec = pool.get(i);
                if (pooledCodec.getState() == IDLE) {
                    freeList.add(pooledCodec);
                }
            }
            if (freeList.size() > MAX_FREE_CODEC_POOL_SIZE) {
                LogUtils.i(TAG, "removeOverCodec freeListSize: " + freeList.size());
                for (int i = 0; i < freeList.size(); i++) {
                    releaseCodec(freeList.get(i));
                }
            }
        }
    }

    private void addToPool(PooledCodec codec) {
        synchronized (lock) {
            pool.add(codec);
            LogUtils.i(TAG, "addCodec to pool  codecAction: " + describeAction(codec) + " current pool size:  " + getCurrentPoolSize());
        }
    }

    /**
     * Runs only while the caller holds the lock. The miss limit is checked before the state, so an
     * over-limit entry is released whatever its state; otherwise only idle entries gain a miss.
     */
    private void checkStatus(PooledCodec codec) {
        int missCount = codec.getMissCount();
        if (missCount > MAX_FREE_CODEC_MISS_COUNT) {
            LogUtils.i(TAG, "checkCodecStatus missCounts too large release codec: " + missCount + " " + codec);
            // 清除掉
            releaseCodec(codec);
        } else if (codec.getState() == IDLE) {
            // 增加miss
            LogUtils.i(TAG, "checkCodecStatus missCounts : " + missCount + " action: " + describeAction(codec) + " codec: " + codec);
            codec.setMissCount(missCount+1);
        }
    }

    private int getCurrentPoolSize() {
        synchronized (lock) {
            return pool.size();
        }
    }

    private String describeAction(PooledCodec codec) {
        return codec.getConfig().getDirection() == DIRECTION_DECODER ? "decoder" : "encoder";
    }
}

/*
 * Decides, for each requested frame time, whether the decoder can stay idle, must seek, or should
 * wait, by comparing the target against the range of already decoded frames widened by a backward
 * and a forward window. updateKeyPts asks VideoPtsManager for the pair of key frames around a
 * target and stores it, and decideStrategy uses that range to decide whether a target past the
 * buffer is reached by seeking, so updateKeyPts should run first to keep the range current. The
 * buffered range is pushed in through setBufferedPts, and the window sizes follow the mode set
 * with setStrategyMode.
 */
package com.cydelor.codecsdk.base.strategy;

import com.cydelor.common.utils.LogUtils;

/**
 * 解码策略
 * 作用：
 *     1. 计算目标帧间的关键帧；
 *     2. 决策解码策略：idle、seek、wait；
 */
public final class DecodeStrategy {

    private static final String TAG = "DecodeStrategy";

    // 当前的解码模式
    private int strategyMode = 1;
    /**
     * Returned by getKeyPtsStart while the key range start is still negative.
     */
    private volatile long lastTarget = -1000;
    /** 所在pts区间的关键帧pts[start, end] */
    private final PtsRange keyPtsRange = new PtsRange();
    /** 当前已解码的帧pts[start, end] */
    private volatile PtsRange bufferedPts = new PtsRange(0, 0);

    /** 在缓存数据范围前后放宽的范围 */
    private int backwardWindow = 30;
    private int forwardWindow = 100;

    private final VideoPtsManager ptsManager;

    /**
     * applyMode runs here with mode 1, so the windows start at 40 and 40, not at the field
     * initialisers.
     */
    private DecodeStrategy(VideoPtsManager ptsManager) {
        this.ptsManager = ptsManager;
        applyMode();
    }

    public static DecodeStrategy create(VideoPtsManager manager) {
        return new DecodeStrategy(manager);
    }

    /**
     * Any mode other than 1, 2 or 3 leaves both windows at the values they already had.
     */
    private void applyMode() {
        switch (strategyMode) {
            case 2:
                forwardWindow = 5;
                backwardWindow = 15;
                break;
            case 3:
                forwardWindow = 1;
                backwardWindow = 5;
                break;
            case 1:
                forwardWindow = 40;
                backwardWindow = 40;
                break;
            default:
                break;
        }
    }

    public long getKeyPtsStart() {
        // When the key range start is negative, as before the first updateKeyPts or when no key
        // frame was found, the last target is returned instead.
        return keyPtsRange.getStart() < 0 ? lastTarget : keyPtsRange.getStart();
    }

    public int getForwardWindow() {
        return forwardWindow;
    }

    public long getLastTarget() {
        return lastTarget;
    }

    public int getStrategyMode() {
        return strategyMode;
    }

    public void setBufferedPts(PtsRange bufferedPts) {
        // Stores the caller's instance, not a copy, so later changes to that object affect the
        // next decision.
        this.bufferedPts = bufferedPts;
    }

    public void setStrategyMode(int mode) {
        strategyMode = mode;
        applyMode();
    }

    /**
     * Returns 1 for Idle, 2 for Seek, 3 for Wait. Worked example with mode 1 and buffered [1000,
     * 2000]: target 950 is not above 960, so Seek; target 2030 is within 2040, so Idle; target
     * 2100 is past 2040 and becomes Seek only if valid key pts exist and the key range starts
     * after 2000, such as [2500, 3000], otherwise Wait.
     */
    public int decideStrategy(long target) {
        // An invalid buffer, such as a negative start, makes the result Wait before any window
        // check.
        if (!bufferedPts.isValid()) {
            LogUtils.w(TAG, "buffered pts is inValid: " + bufferedPts.toString());
            return 3; // Wait
        }

        int strategy = 3; // Wait
        // Key pts only count once the manager's pts info has been finalised and updateKeyPts has
        // stored a valid range.
        boolean hasKeyPts = ptsManager.hasValidPts() && keyPtsRange.isValid();
        long bufferedStart = bufferedPts.getStart();
        long bufferedEnd = bufferedPts.getEnd();

        /* Idle(1)：target 在 (缓存区域.start - backward, 缓存区域.end + forward] 之间；
         * Seek(2)：target 小于等于 缓存区域.start - backward，
         *          或超出缓存末尾且缓存末尾在关键帧区间起点之前；
         * Wait(3)：其余情况。*/
        if (target > bufferedStart - backwardWindow) {
            if (target <= bufferedEnd + forwardWindow) {
                strategy = 1;
            } else if (hasKeyPts && bufferedEnd < keyPtsRange.getStart()) {
                strategy = 2;
            }
        } else {
            strategy = 2;
        }
        LogUtils.i(TAG, "-----------------------------------------");
        LogUtils.i(TAG, "---- buffered pts: " + bufferedPts.toString());
        LogUtils.i(TAG, "---- target time: " + target);
        LogUtils.i(TAG, "---- keyPts: " + keyPtsRange.toString());
        LogUtils.i(TAG, "---- strategy: " + StrategyNames.nameOf(strategy));
        LogUtils.i(TAG, "-----------------------------------------");
        return strategy;
    }

    /**
     * 更新{@link #keyPtsRange}关键帧的区域
     * @param target 输入目标时间
     */
    public void updateKeyPts(long target) {
        lastTarget = target;
        // 计算关键帧区域
        PtsRange range = ptsManager.findKeyPtsSection(target);
        // Copies the bounds into the final keyPtsRange instead of keeping the returned object.
        keyPtsRange.setRange(range.getStart(), range.getEnd());
    }

    public static class StrategyNames {
        private static final String[] names = new String[] { "None", "Idle", "Seek", "Wait" };

        /**
         * Maps 0 to 3 to None, Idle, Seek and Wait; any other value gives UnKnown.
         */
        static String nameOf(int type) {
            if (type >= 0 && type < names.length) {
                return names[type];
            }
            return "UnKnown";
        }
    }
}

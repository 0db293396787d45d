/*
 * Answers timestamp queries against a VideoPtsInfo: findKeyPtsSection gives the pair of key frames
 * around a target for DecodeStrategy, and findNearestPts snaps a target to the closest stored
 * frame. Both rely on findSection, a linear scan over a sorted array. Two limits shape the
 * answers: limitPts sets how far the range after the last key frame may extend, and limitSection
 * raises any nearest pts below its start up to that start.
 */
package com.cydelor.codecsdk.base.strategy;

import com.cydelor.common.utils.LogUtils;

/**
 * 对VideoPtsInfo提供管理查找能力
 */
public final class VideoPtsManager {

    private static final String TAG = "VideoPtsManager";

    // 视频帧的pts信息
    private VideoPtsInfo ptsInfo = new VideoPtsInfo();
    /** 最后一个关键帧所在区间可扩展到的末尾pts */
    private long limitPts;
    /** 限制的pts区间，查找结果不小于其起点 */
    private volatile PtsRange limitSection = new PtsRange();

    /**
     * Only the lower bound is applied: with a valid limit [300, 900], 120 becomes 300 while 1200
     * is returned unchanged.
     */
    private long clampToLimit(long ptsValue) {
        return limitSection.isValid() && ptsValue < limitSection.start ? limitSection.start : ptsValue;
    }

    /**
     * Pts区域查找
     * @param ptsArr 需要查找的数组 {@link VideoPtsInfo#getPts()}, {@link VideoPtsInfo#getKeyPts()}
     * @param target 输入的pts
     * @return 目标pts在数组中的存在范围
     */
    private PtsRange findSection(long[] ptsArr, long target) {
        // Starts at [-1, -1], which is invalid and is what a null or empty array returns.
        PtsRange section = new PtsRange();
        if (ptsArr == null || ptsArr.length <= 0) {
            return section;
        }

        int len = ptsArr.length;
        // Targets outside the array collapse to a single point at the nearer end: with [0, 33,
        // 66], target -5 gives [0, 0] and target 80 gives [66, 66].
        if (target < ptsArr[0]) {
            section.start = ptsArr[0];
            section.end = section.start;
            return section;
        } else if (target >= ptsArr[len - 1]) {
            section.start = ptsArr[len - 1];
            section.end = section.start;
            return section;
        } else {
            // Finds the first element not below the target; with [0, 33, 66, 100], target 50 stops
            // at index 2 and an exact hit on 33 stops at index 1.
            int index = -1;
            for (int i = 0; i < len; i++) {
                // pts[idx-1] < target <= pts[idx]
                if (target <= ptsArr[i]) {
                    index = i;
                    break;
                }
            }

            if (index < 0) {
                return section;
            } else if (index == 0) {
                section.start = ptsArr[0];
                section.end = ptsArr[Math.min(1, len - 1)];
                return section;
            } else {
                // For target 50 this yields [33, 66], the elements on either side of it.
                section.start = ptsArr[index - 1];
                section.end = ptsArr[index];
                return section;
            }
        }
    }

    /**
     * 查找指定的关键帧区域
     * @param target 输入的起始时间
     * @return 关键帧区域
     */
    public PtsRange findKeyPtsSection(long target) {
        long[] keyPts = ptsInfo.getKeyPts();
        PtsRange section = findSection(keyPts, target);
        // 如果section只包含了最后一个pts, 则允许其扩展到限制末尾
        if (section.isValid()) {
            long lastKeyPts = keyPts[keyPts.length - 1];
            // Only a range collapsed onto the last key frame is widened: keys [0, 1000, 2000] and
            // target 2500 give [2000, 2000] and then [2000, limitPts]. If limitPts is still 0 or
            // below 2000, the range becomes invalid.
            if (section.start == section.end && section.start == lastKeyPts) {
                section.end = limitPts;
            }
        }
        LogUtils.i(TAG, "find keyPtsSection: " + section.toString());
        return section;
    }

    /**
     * 返回目标时间在当前pts中最近的表示时间戳pts
     * @param target 用户指定的时间戳
     * @return 返回最近的帧pts，如果pts中没有保存结果，则返回有效时间
     */
    public long findNearestPts(long target) {
        long[] ptsArr = ptsInfo.getPts();
        // With zero or one stored frame there is nothing to choose between, so the target is only
        // clamped.
        if (ptsArr == null || ptsArr.length <= 1) {
            LogUtils.i(TAG, "mLimitPtsSection: " + limitSection.toString());
            return clampToLimit(target);
        }

        PtsRange section = findSection(ptsArr, target);
        if (!section.isValid()) {
            return target;
        }
        // 返回更近的时间戳
        long start = section.start;
        long end = section.end;
        // Ties go to start: in [0, 34], target 17 is equally far from both ends and gives 0, while
        // 18 gives 34.
        long result = end - target < target - start ? end : start;
        // The clamp runs after the choice, so a chosen frame below the limit start moves up to
        // that start even if no stored frame sits there.
        result = clampToLimit(result);

        LogUtils.i(TAG, "find nearest pts: " + result + ", ori: " + target);
        return result;
    }

    public VideoPtsInfo getPtsInfo() {
        return ptsInfo;
    }

    public boolean hasValidPts() {
        return ptsInfo.isValid();
    }

    public void setLimitPts(long limitPts) {
        this.limitPts = limitPts;
    }

    /**
     * Stores the caller's PtsRange itself, so later changes to it change how results are clamped.
     */
    public void setLimitSection(PtsRange limitSection) {
        this.limitSection = limitSection;
    }

    public void setPtsInfo(VideoPtsInfo ptsInfo) {
        this.ptsInfo = ptsInfo;
    }
}

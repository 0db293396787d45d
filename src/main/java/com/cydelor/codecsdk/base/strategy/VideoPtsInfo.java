/*
 * Holds a video's frame timestamps and key frame timestamps as sorted long arrays. Timestamps are
 * first gathered one at a time into temporary lists by addPtsDts; notifyFinish then moves them
 * into arrays, sorts them and marks the info valid. Until that happens both arrays are empty and
 * isValid is false. VideoPtsManager reads the arrays to find key frame ranges and nearest frames.
 */
package com.cydelor.codecsdk.base.strategy;

import com.cydelor.common.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频帧的pts信息
 */
public final class VideoPtsInfo implements Serializable {

    private static final String TAG = "VideoPtsInfo";

    private long[] keyPts = new long[0];
    private long[] pts = new long[0];
    private long[] dts;
    private final Map<Long, Long> pts2Dts = new HashMap<Long, Long>(); // 可以根据pts来获得dts

    // 存储解析到的pts，结束时提取出来放到数组里，实际有多少个并不清楚
    private final ArrayList<Long> tmpPtsList = new ArrayList<Long>(1);
    private final ArrayList<Long> tmpKeyPtsList = new ArrayList<Long>(1);

    private boolean isValid = false;

    /**
     * Casting truncates the float, so a pts of 33.9 is stored as 33; only key frames are also
     * added to the key list.
     */
    private void addPtsDts(float pts, float dts, boolean isKey) {
        tmpPtsList.add((long) pts);
        if (isKey) {
            tmpKeyPtsList.add((long) pts);
        }
        LogUtils.i(TAG, "pts: " + pts + ", dts: " + dts + ", isKey: " + isKey);
    }

    /**
     * Builds new arrays rather than filling the old ones, so arrays handed out earlier keep their
     * previous contents.
     */
    private void notifyFinish() {
        int count = tmpKeyPtsList.size();
        keyPts = new long[count];
        for (int i = 0; i < count; i++) {
            keyPts[i] = tmpKeyPtsList.get(i);
        }
        count = tmpPtsList.size();
        pts = new long[count];
        for (int i = 0; i < count; i++) {
            pts[i] = tmpPtsList.get(i);
        }
        // Sorting puts both arrays in ascending order, which the scan in
        // VideoPtsManager.findSection relies on.
        Arrays.sort(pts);
        Arrays.sort(keyPts);
        // Clearing the lists lets a later round of addPtsDts calls start from empty.
        tmpKeyPtsList.clear();
        tmpPtsList.clear();
        LogUtils.i(TAG, "keyPts count: " + keyPts.length + ", pts count: " + pts.length);
        isValid = true;
    }

    /**
     * Returns the internal array itself, so a caller that writes to it alters the stored
     * timestamps.
     */
    public long[] getKeyPts() {
        return keyPts;
    }

    public long[] getPts() {
        return pts;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public String toString() {
        return "VideoPtsInfo{" + "\n" +
                "keyPts=" + Arrays.toString(keyPts) + ", \n" +
                "pts=" + Arrays.toString(pts) + '}';
    }
}

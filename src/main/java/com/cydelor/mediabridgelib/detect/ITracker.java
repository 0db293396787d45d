package com.cydelor.mediabridgelib.detect;

import android.content.Context;

/** Face and hair tracking on NV21 frames; results go to the ITrackerCallback. */
public interface ITracker {
    void init(Context context, boolean isLive);

    void setStability(int stability);

    void setTrackMode(boolean mode);

    void release();

    void setTrackerCallback(ITrackerCallback callback);

    /**
     * Results come only through the callback from setTrackerCallback, so set it before the first
     * doTrack call.
     */
    void doTrackFace(Context context, byte[] nv21, int width, int height, boolean needMirror, int rotation);

    void doTrackHair(Context context, byte[] nv21, int width, int height, boolean needMirror, int rotation);

    void enableIris(boolean enable);
}

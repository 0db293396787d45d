package com.cydelor.mediabridgelib.detect;

import android.graphics.Rect;

/** Results of an ITracker; the arrays belong to the tracker and are reused on the next frame. */
public interface ITrackerCallback {
    /**
     * Copy anything that must outlive this call, because the tracker refills these arrays on the
     * next frame.
     */
    void onDetect(int faceCount, float[][] landmarks, float[][] contourPoints2ds, float[][] contourPoints3ds,
                  float[][] rotations, float[][] translations, Rect[] faces, float[][] featureValues);

    void onHairDetect(byte[] mask, int width, int height, float[] hairRect);
}

package com.cydelor.mediabridgelib.detect;

import android.content.Context;

/** Face detection on NV21 frames giving marks, Euler angles, 66 and 3D marks and translations. */
public interface IDetectInterface {
    void init(Context context, int mode, boolean trackMode);

    void release();

    void setDetectCallBack(IDetectCallback callback);

    void setStability(int stability);

    void setTrackMode(boolean trackMode);

    void startDetect();

    void stopDetect();

    /**
     * An NV21 frame holds width × height × 3 / 2 bytes; 1280 × 720 gives 1,382,400.
     */
    void detectFrame(byte[] data, int width, int height, boolean mirror, int degree);

    float[][] getMarks();

    float[][] getEulerAngles();

    float[][] get66Marks();

    float[][] get3DMarks();

    float[][] getTranslate();

    float[] getImageScale();
}

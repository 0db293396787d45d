package com.cydelor.mediabridgelib.detect;

/** Results of an IDetectInterface frame; all null when no face was found. */
public interface IDetectCallback {
    void onDetect2D(float[][] marks, float[][] eulerAngles, float[][] marks2, float[][] eulerAngles2);

    /**
     * imageScale is one-dimensional, unlike the other results.
     */
    void onDetect3D(float[][] marks66, float[][] marks3D, float[][] translate, float[] imageScale);
}

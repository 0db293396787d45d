/*
 * Owns one native face-tracker handle behind a singleton and forwards frames and settings to it.
 * The private constructor builds the handle from fixed numbers plus flags read from DetectUtils;
 * reload frees and rebuilds it, and finalize frees it. Each public call checks the handle first
 * and returns -1 or does nothing when it is 0, so native methods never receive a 0 handle.
 * trackFaces passes the caller's output arrays through to native code and returns the native
 * result.
 */
package com.cydelor.rttracker;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.cydelor.mediabridgelib.detect.DetectUtils;

/** Java class of Realtime Face Detector and Tracker.
 */
public class RtFaceTracker {

    static {
        System.loadLibrary("RtFacialOutline");
        System.loadLibrary("RtTracker");
    }

    private long nativeHandle = 0L;
    private static RtFaceTracker instance = null;

    private RtFaceTracker(Context context) {
        initTracker(context);
    }

    /**
     * The context is used only by the call that creates the tracker; later calls ignore it.
     */
    public static RtFaceTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (RtFaceTracker.class) {
                if (instance == null) {
                    instance = new RtFaceTracker(context);
                }
            }
        }
        return instance;
    }

    /**
     * Passes 3, 24 and 3 as init's maxFace, minFaceSize and detectInterval, USYS_FACE_DETECT as
     * isCPUBrand and mPrecisionLevel as useOutLine. The DetectUtils fields are read on each call,
     * so reload picks up changes made to them since.
     */
    private void initTracker(Context context) {
        nativeHandle = init(
                context,
                DetectUtils.mPrintTimeLog,
                3,
                24,
                3,
                DetectUtils.USYS_FACE_DETECT,
                DetectUtils.mPrecisionLevel,
                DetectUtils.ENABLE_IRIS
        );
    }

    /**
     * The old handle is freed before a new one is built, so this object holds one native tracker
     * at a time.
     */
    public void reload(Context context) {
        if (nativeHandle != 0) {
            unInit(nativeHandle);
        }
        initTracker(context);
    }

    /**
     * Returns the native reset result, or -1 when there is no handle.
     */
    public int resetTracker() {
        if (nativeHandle != 0) {
            return reset(nativeHandle);
        } else {
            return -1;
        }
    }

    /**
     * With no handle the level is dropped, not stored, and nothing is logged.
     */
    public void setStabilityLevel(long level) {
        if (nativeHandle != 0) {
            if (DetectUtils.mPrintTimeLog) {
                Log.e("JNI_Tracker", "setStability " + level);
            }
            setStability(nativeHandle, level);
        }
    }

    /**
     * Unlike setStabilityLevel, the log line is written even when there is no handle to apply the
     * mode to.
     */
    public void setTrackingMode(boolean isTraceMode) {
        if (DetectUtils.mPrintTimeLog) {
            Log.e("JNI_Tracker", "setTrackMode " + isTraceMode);
        }
        if (nativeHandle != 0) {
            setTrackMode(nativeHandle, isTraceMode);
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        if (nativeHandle != 0) {
            unInit(nativeHandle);
        }
    }

    /**
     * Face Track Process; returns -1 when the native tracker is not initialized.
     */
    public int trackFaces(
            byte[] data,
            int dataWidth,
            int dataHeight,
            RtFaceTracker.RTDataType dataType,
            int faceLevel,
            Rect[] rectFaceDetect,
            int rect_num,
            float[][] pOutShapeV,
            float[][] pOutShapeH,
            float[][] pOutPoseV,
            float[][] pOutPoseH,
            float[][] pOutExpV,
            float[][] pOutEyeIris
    ) {
        // dataType is sent as its int code (NV21 1, BGR 2, GRAY 3) and
        // DetectUtils.USYS_FACE_DETECT is added as the usysFaceDetect flag; the output arrays are
        // handed over as given, so their allocation is left to the caller.
        if (nativeHandle != 0) {
            return track(
                    nativeHandle,
                    data,
                    dataWidth,
                    dataHeight,
                    dataType.getValue(),
                    faceLevel,
                    rectFaceDetect,
                    rect_num,
                    pOutShapeV,
                    pOutShapeH,
                    pOutPoseV,
                    pOutPoseH,
                    pOutExpV,
                    DetectUtils.USYS_FACE_DETECT,
                    pOutEyeIris
            );
        }
        return -1;
    }

    private native long init(Context context, boolean printTimeLog, int maxFace, int minFaceSize, int detectInterval,
                             boolean isCPUBrand, int useOutLine, boolean isEnableIris);

    private native void unInit(long nativeTracker);

    private native int track(long nativeTracker, byte[] imageData, int imageWidth, int imageHeight, int dataType,
                             int detectLevel,
                             Rect[] rectFaceDetect, int rect_num,
                             float[][] pOutShapeV, float[][] pOutShapeH, float[][] pOutPoseV,float[][] pOutPoseH, float[][] pOutExpV,
                             boolean usysFaceDetect, float[][] pOutEyeIris);

    private native int reset(long nativeTracker);

    private native int setStability(long nativeTracker, long stability);

    private native int setTrackMode(long nativeTracker, boolean isTraceMode);


    //-------------------------定义常量----------------------
    public enum RTDataType {
        NV21(1),
        BGR(2),
        GRAY(3);

        public int getValue() {
            return value;
        }

        private RTDataType(int value) {
            this.value = value;
        }

        private final int value;
    }



}

/*
 * Adapts the native face and hair trackers to the ITracker interface as a lazily created
 * singleton. init binds the face tracker and reloads it when the shared precision, stability or
 * iris settings in DetectUtils differ from the values cached at the last init, then caches them
 * again. doTrackFace resets tracking when frame size or rotation changes, fills preallocated
 * per-slot arrays for up to three faces and passes them straight to the callback. doTrackHair
 * reuses the first face rectangle from the last face pass. The arrays are reused across calls, so
 * a callback must copy them before the next track.
 */
package com.lanrovo.rttracker.detect;

import android.content.Context;
import android.graphics.Rect;

import com.cydelor.common.utils.LogUtils;
import com.cydelor.mediabridgelib.detect.DetectUtils;
import com.cydelor.mediabridgelib.detect.ITracker;
import com.cydelor.mediabridgelib.detect.ITrackerCallback;
import com.cydelor.mediabridgelib.util.LogUtil;
import com.cydelor.rttracker.HairTracker;
import com.cydelor.rttracker.RtFaceTracker;

/**
 * Face detect and hair detection helper class
 *
 */
public class RtTrackerHelper implements ITracker {
    /**
     * Number of face slots; the result arrays below are sized from it when the object is built.
     */
    private int faceSlots = 3;
    private long stability;
    private int precisionLevel;
    private boolean enableIris;
    private RtFaceTracker faceTracker = null;
    private boolean liveMode = false;
    /**
     * -1 marks no frame seen yet, so the first doTrackFace with non-negative rotation or positive
     * size triggers a reset.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private int cachedRotation = -1;
    private ITrackerCallback callback = null;
    private HairTracker hairTracker = null;
    private int faceCount = 0;

    //2 * 106
    private float[][] landmarks106 = new float[faceSlots][212];
    //2 * 66
    private float[][] landmarks66 = new float[faceSlots][132];
    //3 * 66
    private float[][] contours = new float[faceSlots][198];
    //3
    private float[][] rotations = new float[faceSlots][3];
    //3
    private float[][] translations = new float[faceSlots][3];
    private float[][] featureValues = new float[faceSlots][81];
    private Rect[] faceBounds = new Rect[faceSlots];

    private static volatile RtTrackerHelper instance;
    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static RtTrackerHelper getInstance() {
        if (instance == null) {
            synchronized (RtTrackerHelper.class) {
                if (instance == null) {
                    instance = new RtTrackerHelper();
                }
            }
        }

        return instance;
    }

    private RtTrackerHelper() {
        // 初始化Rect
        precisionLevel = DetectUtils.mPrecisionLevel;
        stability = DetectUtils.STABILITY;
        enableIris = DetectUtils.ENABLE_IRIS;
        // Bounds are allocated once and reused for every trackFaces call rather than reallocated.
        for(int index = 0; index < faceBounds.length; index++) {
            faceBounds[index] = new Rect();
        }
    }

    @Override
    public void init(Context context, boolean isLive) {
        this.liveMode = isLive;
        faceTracker = RtFaceTracker.getInstance(context);
        // A reload happens only when a setting changed since the cached copy; the first init
        // compares against the values read in the constructor.
        if (precisionLevel != DetectUtils.mPrecisionLevel
        || stability != DetectUtils.STABILITY
        || enableIris != DetectUtils.ENABLE_IRIS) {
            faceTracker.reload(context);
        }
        // Stability follows precision alone, 3 for level 0 and 0 for any other level, and is
        // written back to the shared field so the next init's comparison matches.
        stability = DetectUtils.mPrecisionLevel == 0 ? 3 : 0;
        DetectUtils.STABILITY = stability;

        faceTracker.setStabilityLevel(stability);

        faceTracker.setTrackingMode(!liveMode);

        this.precisionLevel = DetectUtils.mPrecisionLevel;
        stability = DetectUtils.STABILITY;
        enableIris = DetectUtils.ENABLE_IRIS;

        if (hairTracker == null) {
            hairTracker = HairTracker.getInstance();
        }
    }

    @Override
    public void setStability(int stability) {
        if (faceTracker != null) {
            faceTracker.setStabilityLevel(stability);
        }
    }

    @Override
    public void setTrackMode(boolean mode) {
        if (faceTracker != null) {
            faceTracker.resetTracker();
            faceTracker.setTrackingMode(mode);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void setTrackerCallback(ITrackerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void doTrackFace(Context context, byte[] data, int width, int height, boolean needMirror, int rotation) {
        if (faceTracker != null) {

            // A change in rotation, width or height resets tracking state so results from an
            // earlier geometry do not carry over; a negative rotation or non-positive size never
            // triggers it.
            if ((rotation >= 0 && cachedRotation != rotation)
                    || (width > 0 && cachedWidth != width)
                    || (height > 0 && cachedHeight != height)) {
                cachedRotation = rotation;
                cachedWidth = width;
                cachedHeight = height;
                LogUtils.d("RtTrackerHelper", "reset tracker !!!!");
                faceTracker.resetTracker();
            }

            if (DetectUtils.mPrintTimeLog) {
                LogUtil.startLogTime("RtTracker");
            }

            if (DetectUtils.USYS_FACE_DETECT) {
                // When the shared flag is set, the slot count is restored to the full bounds array
                // length.
                faceSlots = faceBounds.length;
            }

            faceCount = faceTracker.trackFaces(data, width, height, RtFaceTracker.RTDataType.NV21, rotation
                , faceBounds, faceSlots, landmarks106, translations, contours, landmarks66, rotations, featureValues);

            LogUtils.d("RtTrackerHelper", "doFaceTrack: FaceCount = " + faceCount);

            if (DetectUtils.mPrintTimeLog) {
                LogUtil.stopLogTime("RtTracker");
            }

            // The count is capped at three, the number of allocated bounds, so callers indexing
            // per-face arrays stay in range.
            faceCount = Math.min(faceCount, 3);
        }
        // The callback fires even without a face tracker, and then reports the faceCount left from
        // the previous call.
        if (callback != null) {
            callback.onDetect(faceCount, landmarks106, landmarks66, contours, rotations
                    , translations, faceBounds, featureValues);
        }
    }

    @Override
    public void doTrackHair(Context context, byte[] data, int width, int height, boolean needMirror, int rotation) {
        // The hair detector gets the first face rectangle from the latest face pass, or null when
        // that pass found no face, so doTrackFace should run first on the same frame.
        Rect faceRect = faceCount > 0 ? faceBounds[0] : null;
        if (faceTracker != null) {

            // Deflicker is on (1) outside live mode and off in live mode.
            hairTracker.setDeflickerMode(!liveMode ? 1 : 0);

            LogUtil.startLogTime("HairTrack");

            byte[] buffer = hairTracker.detectHair(context, data, width
                    , height, needMirror, rotation, faceRect);

            LogUtil.stopLogTime("HairTrack");

            if (callback != null) {
                callback.onHairDetect(buffer, hairTracker.getLastMaskWidth(), hairTracker.getLastMaskHeight(),
                        hairTracker.getLastHairRect());
            }
        }

    }

    @Override
    public void enableIris(boolean enable) {
        // Only the global flag changes here; the next init sees it differ from the cached one and
        // reloads the tracker with it.
        DetectUtils.ENABLE_IRIS = enable;
    }
}

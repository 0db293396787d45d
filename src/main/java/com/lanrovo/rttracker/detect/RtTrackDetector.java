/*
 * Runs face tracking on still bitmaps and keeps the latest results as flat arrays for callers. The
 * constructor registers the factory and helper classes with the bridge library, then initializes
 * the tracker it obtains and registers this object as its callback. trackBitmap converts a Bitmap
 * to NV21, pads the width to a multiple of four and calls the tracker synchronously. The tracker
 * reports through onDetect, which copies the per-face arrays while frameWidth and frameHeight
 * still hold the frame size. Precision and iris settings live in shared DetectUtils fields,
 * changing them re-initializes the tracker, and releaseTracker, trackBitmap and both re-init paths
 * lock this object.
 */
package com.lanrovo.rttracker.detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.melnetor.trans.ImageTransUtil;
import com.lanrovo.rttracker.factory.RtTrackerFactory;
import com.cydelor.mediabridgelib.abstractor.MediaBridgeFactory;
import com.cydelor.mediabridgelib.detect.DetectUtils;
import com.cydelor.mediabridgelib.detect.ITracker;
import com.cydelor.mediabridgelib.detect.ITrackerCallback;
import com.cydelor.mediabridgelib.detect.PrecisionType;
import com.cydelor.mediabridgelib.util.YuvUtil;

public class RtTrackDetector implements ITrackerCallback {
    private Context context;

    private ITracker tracker;
    private int faceCount;
    /**
     * Flat per-face result arrays rebuilt by each onDetect; they are null when no face was found,
     * and the getters hand out the same arrays without copying.
     */
    private float[] faceRects;
    private float[] translations;
    private float[] landmarks;
    private float[] contourPoints2d;
    private float[] contourPoints3d;
    private float[] rotations;
    private float[] featureValues;

    private boolean isFrontCamera = true;
    private boolean mirrored = false;
    private int baseRotation = 90;
    /**
     * The angle passed to the tracker; updateRotation derives it from baseRotation and the device
     * rotation.
     */
    private int detectRotation = 270;
    private int frameHeight;
    private int frameWidth;
    /**
     * Frame geometry and orientation snapshot filled by onDetect in indices 0 to 5.
     */
    private int[] trackParams = new int[8];
    /**
     * True only while doTrackFace runs inside trackBitmap; onHairDetect reads it.
     */
    private volatile boolean tracking = false;
    private PrecisionType precision = PrecisionType.NORMAL;

    public RtTrackDetector(Context context, boolean isFrontCamera) {
        this.context = context;
        this.isFrontCamera = isFrontCamera;

        MediaBridgeFactory.initDetect(RtTrackerFactory.class, RtTrackerHelper.class);
        tracker = MediaBridgeFactory.getTrackerInstance();
        tracker.init(this.context, this.isFrontCamera);
        tracker.setTrackerCallback(this);
    }

    private void resetParam() {
        this.faceCount = 0;
        this.faceRects = null;
        this.translations = null;
        this.landmarks = null;
        this.contourPoints2d = null;
        this.contourPoints3d = null;
        this.rotations = null;
        this.featureValues = null;
    }

    public int getFaceCount() {
        return faceCount;
    }

    public float[] getFaceRects() {
        return faceRects;
    }

    public void releaseTracker() {
        synchronized (this){
            if(tracker != null)
            {
                tracker.setTrackerCallback(null);
                tracker.release();
                tracker = null;
            }
        }
    }

    public boolean isMirrored() { return mirrored; }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * Front camera always detects at 0. Back camera adds r, or subtracts it when mirrored: with
     * baseRotation 90 and r 270, unmirrored gives (90+270)%360 = 0 and mirrored gives
     * (90-270+360)%360 = 180, the +360 keeping the result non-negative.
     */
    public void updateRotation(int r) {
        if(isFrontCamera) {
            detectRotation = 0;
        } else {
            if(this.mirrored) {
                detectRotation = (baseRotation - r + 360) % 360;
            } else {
                detectRotation = (baseRotation + r) % 360;
            }
            System.out.println("mDetectRot " + detectRotation);
        }
    }

    public void setEnableIris(boolean enable) {
        // Returns early when the shared flag already matches, so the tracker is re-initialized
        // only on a real change.
        if(enable == DetectUtils.ENABLE_IRIS) return;
        DetectUtils.ENABLE_IRIS = enable;

        synchronized (this) {
            if(tracker != null){
                tracker.init(context, isFrontCamera);
            }
        }
    }

    public void setBaseRotation(int renderRotation) {
        baseRotation = renderRotation;
    }

    public void setPrecision(PrecisionType precision) {
        this.precision = precision;
        // The level is published through the shared DetectUtils.mPrecisionLevel, which
        // RtTrackerHelper.init compares with its cached level to decide whether to reload.
        if(precision.getValue() != DetectUtils.mPrecisionLevel){
            DetectUtils.mPrecisionLevel = precision.getValue();
            synchronized (this){
                if (tracker != null)
                    tracker.init(context, isFrontCamera);
            }
        }
    }

    // Synchronized like releaseTracker, so the tracker cannot be released while it tracks.
    public synchronized void trackBitmap(Bitmap origin) {
        // Sizes are rounded down to even values for NV21's 2x2 chroma subsampling, and the buffer
        // holds width*height luma bytes plus half that for chroma: 641x481 becomes 640x480 and a
        // 460800-byte buffer.
        int width = origin.getWidth() & ~0x1;
        int height = origin.getHeight() & ~0x1;

        byte[] nv21 = new byte[width * height * 3 / 2];
        ImageTransUtil.compressBitmapToNv21(origin, nv21);

        // Widths not divisible by four are padded up, e.g. 642 becomes 644, and the NV21 data is
        // realigned from the unpadded even size to match.
        if(width % 4 != 0){
            width = (width + 3) / 4 * 4;
            nv21 = YuvUtil.nv21Align4(nv21, origin.getWidth() & ~0x1, origin.getHeight() & ~0x1);
        }


        if(tracker != null) {
            // The frame size is set only for the duration of the call because onDetect runs inside
            // doTrackFace and reads it; afterwards both are reset to 0.
            frameWidth = width;
            frameHeight = height;
            tracking = true;

            long cost = System.currentTimeMillis();
            tracker.doTrackFace(context, nv21, width, height, mirrored, detectRotation);
            cost = System.currentTimeMillis() - cost;

            Log.e("performance monitor", "性能 face detector sync: cost: " + cost + "ms,  精度： " + precision);

            tracking = false;
            frameWidth = 0;
            frameHeight = 0;
        }
    }

    @Override
    public void onDetect(int faceCount, float[][] landmarks, float[][] contourPoints2ds, float[][] contourPoints3ds, float[][] rotations, float[][] translations, Rect[] faces, float[][] featureValues) {
        resetParam();

        // The front camera stores width then height; the back camera stores them swapped.
        trackParams[0] = isFrontCamera ? frameWidth : frameHeight;
        trackParams[1] = isFrontCamera ? frameHeight : frameWidth;
        trackParams[2] = isFrontCamera ? 1 : 0;
        trackParams[3] = mirrored ? 1 : 0;
        trackParams[4] = baseRotation;
        trackParams[5] = detectRotation;

        this.faceCount = faceCount;
        // Each face's nested arrays are flattened into one array per kind, with face i at offset i
        // times the block size. The blocks hold 212 landmark, 132 2D contour, 198 3D contour, 81
        // feature, 3 rotation and 3 translation values, so face 1's landmarks start at index 212.
        if(faceCount > 0) {
            this.faceRects = new float[faceCount * 4];
            this.translations = new float[faceCount * 3];
            this.rotations = new float[faceCount * 3];
            this.landmarks = new float[faceCount * 2 * 106];
            this.contourPoints2d = new float[faceCount * 2 * 66];
            this.contourPoints3d = new float[faceCount * 3 * 66];
            this.featureValues = new float[faceCount * 81];
            for(int i = 0; i < faceCount; i++) {
                System.arraycopy(landmarks[i], 0, this.landmarks, i * 2 * 106, 2 * 106);
                System.arraycopy(contourPoints2ds[i], 0, this.contourPoints2d, i * 2 * 66, 2 * 66);
                System.arraycopy(contourPoints3ds[i], 0, this.contourPoints3d, i * 3 * 66, 3 * 66);
                System.arraycopy(featureValues[i], 0, this.featureValues, i * 81, 81);

                this.rotations[i * 3] = rotations[i][0];
                this.rotations[i * 3 + 1] = rotations[i][1];
                this.rotations[i * 3 + 2] = rotations[i][2];
                this.translations[i * 3] = translations[i][0];
                this.translations[i * 3 + 1] = translations[i][1];
                this.translations[i * 3 + 2] = translations[i][2];
                // Rectangles are stored as left, bottom, right, top, four floats per face.
                this.faceRects[4 * i] = faces[i].left;
                this.faceRects[4 * i + 1] = faces[i].bottom;
                this.faceRects[4 * i + 2] = faces[i].right;
                this.faceRects[4 * i + 3] = faces[i].top;

            }
        }

    }

    @Override
    public void onHairDetect(byte[] mask, int maskWidth, int maskHeight, float[] hairRect) {
        // Hair mask results are not stored by this class.
        if(tracking) return;
    }
}

/*
 * Turns NV21 camera frames into face landmark results by running a shared RtFaceTracker and
 * reshaping its per-face output. detectFrame drives the flow. It resets the tracker when the frame
 * size or rotation changes and passes in any face rectangles set by setFaceRect. It then converts
 * each accepted face's raw points, pose, 3D points, transform and 66-point subset into the marks,
 * eulerAngles, marks66, marks3D, translate and imageScaleArray fields, which the getters read and
 * the callback receives. init must run first, because with a null tracker every frame reports no
 * faces, and startDetect sets the detecting flag that getMarks and getEulerAngles require; static
 * helpers rotate, mirror and test interleaved 106-point marks using shared static buffers.
 */
package com.lanrovo.rttracker.detect;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.cydelor.common.utils.LogUtils;
import com.cydelor.mediabridgelib.detect.DetectUtils;
import com.cydelor.mediabridgelib.detect.IDetectCallback;
import com.cydelor.mediabridgelib.detect.IDetectInterface;
import com.cydelor.mediabridgelib.util.LogUtil;
import com.cydelor.rttracker.RtFaceTracker;

import java.util.ArrayList;
import java.util.List;

public class RtTrackerDetectHelper implements IDetectInterface {
    public static final String API_LEVEL = "11";
    public static final String CODE_ENGINE = "0";
    public static final int FACE_POINT_COUNT = 106;
    private static final String TAG = "RtFace_DetectHelper";
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile RtTrackerDetectHelper instance;
    public static final boolean isUls = true;
    public static final int MOUTH_DETECT_INDEX = 84;
    public static final boolean ulsLib = false;
    /**
     * Notified at the end of every detectFrame, with nulls when no face is tracked.
     */
    private IDetectCallback callback;
    private boolean detecting = false;
    private Handler handler;
    /**
     * Height, rotation and width of the previous tracked frame; -1 means unknown, and a change
     * from a known value resets the tracker.
     */
    private int lastHeight;
    private int lastOrientation;
    private int lastWidth;
    private RtFaceTracker tracker = null;
    private List<float[]> translateList;
    /**
     * Optional face rectangles handed to trackFaces; non-empty ones are counted as the face number
     * only when DetectUtils.USYS_FACE_DETECT is set.
     */
    Rect[] faceRects;

    /**
     * Raw tracker output for up to three faces, filled in place by trackFaces each frame and
     * overwritten by the next.
     */
    float[][] rawMarks;
    float[][] rawPoses;
    float[][] rawMarks3D;
    float[][] rawMarks66;
    float[][] rawTransforms;
    private float[][] expressions;

    /**
     * Interleaved x,y,z copy of each face's 3D points; the mirrored path publishes these arrays
     * directly, so the next frame rewrites them.
     */
    float[][] marks3DLayout;
    float[] translateBuf;
    float[] scratch3D;
    float[] scratch66;
    /**
     * Per-face output arrays of normalizeMarks; the arrays published in marks66 are these and are
     * reused every frame.
     */
    private float[][] normalizeCache;
    private float[][] eulerCache;
    private Float[] imageScaleArray;
    private float[][] marks3D;
    private float[][] marks66;
    private long stability;
    private int precisionLevel;
    private List<float[]> marks3DList;
    private List<float[]> marks66List;
    private List<Float> imageScaleList;
    /**
     * Primitive copy returned by getImageScale; it starts as a single zero and is resized only
     * when the scale count changes.
     */
    float[] imageScales;
    protected float[][] eulerAngles;
    private List<float[]> eulerList;
    protected float[][] marks;
    private List<float[]> marksList;
    /**
     * Static result buffers of revertProcessMarks and processMarks, shared by all callers and
     * resized to the whole-face length of each input.
     */
    private static float[] revertBuffer;
    private static float[] transformBuffer;
    private HandlerThread thread;
    private boolean trackMode;
    private float[][] translate;

    /**
     * Preallocates buffers for at most three faces, matching the cap applied in detectFrame: 212
     * floats hold 106 points as x,y, 198 hold 66 points with three coordinates and 132 hold 66
     * points with two. Seeding precisionLevel and stability from DetectUtils lets init notice a
     * later change and reload the tracker, and the -1 starting values keep the first frame from
     * triggering a reset.
     */
    private RtTrackerDetectHelper() {
        this.precisionLevel = DetectUtils.mPrecisionLevel;
        this.stability = DetectUtils.STABILITY;
        this.trackMode = false;
        this.marksList = new ArrayList();
        this.eulerList = new ArrayList();
        this.marks = null;
        this.eulerAngles = null;
        this.marks66List = new ArrayList();
        this.marks3DList = new ArrayList();
        this.translateList = new ArrayList();
        this.imageScaleList = new ArrayList();
        this.imageScales = new float[1];
        this.marks66 = null;
        this.marks3D = null;
        this.translate = null;
        this.imageScaleArray = null;
        this.lastOrientation = -1;
        this.lastHeight = -1;
        this.lastWidth = -1;
        this.faceRects = new Rect[3];
        this.rawMarks = new float[3][212];
        this.rawPoses = new float[3][3];
        this.rawMarks3D = new float[3][198];
        this.rawMarks66 = new float[3][132];
        this.rawTransforms = new float[3][3];
        this.expressions = new float[3][81];
        this.marks3DLayout = new float[3][198];
        this.translateBuf = new float[2];
        this.scratch3D = new float[198];
        this.scratch66 = new float[132];
        this.normalizeCache = new float[3][];
        this.eulerCache = new float[3][];
        // Every slot gets a Rect, so setFaceRect can set() into it and the face count in
        // detectFrame meets empty rectangles rather than null.
        for (int i = 0; i < this.faceRects.length; i++) {
            this.faceRects[i] = new Rect();
        }
    }

    /**
     * Rewrites the first 132 values of marks in place so that x spans -1 to 1 and y spans about
     * -height/width to height/width, and returns a per-face cache holding width - x and height - y
     * of the original values. Example with width 480 and x 120: marks becomes 0.5 - 1 = -0.5, and
     * the cache gets 1.5 / (2/480) = 360, which is 480 - 120. marks must hold at least 132 values.
     */
    private float[] normalizeMarks(int faceIndex, float width, float height, float[] marks) {
        float[][] cache = this.normalizeCache;
        // Reallocated only when missing or when the input length changes, so the array returned
        // for a face slot is the same one on every call.
        if (cache[faceIndex] == null || cache[faceIndex].length != marks.length) {
            cache[faceIndex] = new float[marks.length];
        }
        float[] temp = this.normalizeCache[faceIndex];
        // Even indices are x and odd ones are y; y uses the same 2/width factor as x, so the
        // aspect ratio is kept.
        for (int i = 0; i < 132; i++) {
            if (i % 2 == 0) {
                marks[i] = ((2.0f / width) * marks[i]) - 1.0f;
                temp[i] = (((-marks[i]) + 1.0f) / (2.0f / width));
            } else {
                marks[i] = ((2.0f / width) * marks[i]) - (height / width);
                temp[i] = (((-marks[i]) + (height / width)) / (2.0f / width));
            }
        }
        return temp;
    }

    /**
     * Copies 66 of the 106 interleaved points into marks66 through the index table, and returns
     * false without writing when either array is null or has the wrong length.
     */
    public static boolean facePoint106To66(float[] marks106, float[] marks66) {
        if (marks66 == null || marks106 == null || marks106.length != 212 || marks66.length != 132) {
            return false;
        }
        // The table takes points 0 to 32 in steps of two, then 33 to 63, 84 to 95, and 97, 98, 99,
        // 101, 102 and 103, giving 17 + 31 + 12 + 6 = 66 entries.
        int[] index = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 97, 98, 99, 101, 102, 103};
        for (int i = 0; i < 66; i++) {
            // Entries are point numbers, so for i 16 the table gives 32, and marks106[64] and
            // marks106[65] are copied into marks66[32] and marks66[33].
            marks66[(i * 2) + 0] = marks106[(index[i] * 2) + 0];
            marks66[(i * 2) + 1] = marks106[(index[i] * 2) + 1];
        }
        return true;
    }

    /**
     * Creates the single instance lazily; the second null check inside the lock keeps two threads
     * that both saw null from building two.
     */
    public static RtTrackerDetectHelper getInstance() {
        if (instance == null) {
            synchronized (RtTrackerDetectHelper.class) {
                if (instance == null) {
                    instance = new RtTrackerDetectHelper();
                }
            }
        }
        return instance;
    }

    /**
     * For each eye, compares the mean squared distance of three upper/lower point pairs with the
     * squared distance between two corner points, all read from fixed interleaved indices of a
     * 106-point array. It returns true as soon as the first eye counts as closed, and otherwise
     * the second eye decides, so one closed eye is enough.
     */
    public static boolean isEyeClose(float[] marks106, float threshold) {
        PointF pointFA = new PointF(marks106[104], marks106[105]);
        PointF pointFB = new PointF(marks106[110], marks106[111]);
        PointF[] eyeUpPoint = {new PointF(marks106[106], marks106[107]), new PointF(marks106[144], marks106[145]), new PointF(marks106[108], marks106[109])};
        PointF[] eyeDownPoint = {new PointF(marks106[114], marks106[115]), new PointF(marks106[146], marks106[147]), new PointF(marks106[112], marks106[113])};
        float vertical = 0.0f;
        for (int i = 0; i < 3; i++) {
            vertical = (float) (Math.pow(eyeDownPoint[i].x - eyeUpPoint[i].x, 2.0d) + Math.pow(eyeDownPoint[i].y - eyeUpPoint[i].y, 2.0d) + vertical);
        }
        float horizontal = (float) (Math.pow(pointFB.x - pointFA.x, 2.0d) + Math.pow(pointFB.y - pointFA.y, 2.0d));
        float vertical2 = vertical / 3.0f;
        // A near-zero corner distance counts as closed, which also avoids dividing by zero.
        if (horizontal < 1.0E-6) {
            return true;
        }
        // The ratio of squares is compared with threshold directly, unlike isMouthOpen, which
        // squares the threshold. Example: corners 30 apart give 900, gaps of 3 give a mean of 9,
        // the ratio is 0.01, and with threshold 0.02 the eye counts as closed.
        if (vertical2 / horizontal < threshold) {
            return true;
        }
        PointF pointFA2 = new PointF(marks106[116], marks106[117]);
        PointF pointFB2 = new PointF(marks106[122], marks106[123]);
        PointF[] eyeUpPoint2 = {new PointF(marks106[118], marks106[119]), new PointF(marks106[150], marks106[151]), new PointF(marks106[120], marks106[121])};
        PointF[] eyeDownPoint2 = {new PointF(marks106[126], marks106[127]), new PointF(marks106[152], marks106[153]), new PointF(marks106[124], marks106[125])};
        float vertical3 = 0.0f;
        for (int i = 0; i < 3; i++) {
            vertical3 = (float) (Math.pow(eyeDownPoint2[i].x - eyeUpPoint2[i].x, 2.0d) + Math.pow(eyeDownPoint2[i].y - eyeUpPoint2[i].y, 2.0d) + vertical3);
        }
        float horizontal2 = (float) (Math.pow(pointFB2.x - pointFA2.x, 2.0d) + Math.pow(pointFB2.y - pointFA2.y, 2.0d));
        float vertical4 = vertical3 / 3.0f;
        if (horizontal2 < 1.0E-6) {
            return true;
        }
        return vertical4 / horizontal2 < threshold;
    }

    /**
     * Applies the same measure as isEyeClose to three upper/lower mouth pairs against the two
     * mouth corners.
     */
    public static boolean isMouthOpen(float[] marks106, float threshold) {
        PointF pointFA = new PointF(marks106[192], marks106[193]);
        PointF pointFB = new PointF(marks106[200], marks106[201]);
        PointF[] eyeUpPoint = {new PointF(marks106[194], marks106[195]), new PointF(marks106[196], marks106[197]), new PointF(marks106[198], marks106[199])};
        PointF[] eyeDownPoint = {new PointF(marks106[206], marks106[207]), new PointF(marks106[204], marks106[205]), new PointF(marks106[202], marks106[203])};
        float vertical = 0.0f;
        for (int i = 0; i < 3; i++) {
            vertical = (float) (Math.pow(eyeDownPoint[i].x - eyeUpPoint[i].x, 2.0d) + Math.pow(eyeDownPoint[i].y - eyeUpPoint[i].y, 2.0d) + vertical);
        }
        float horizontal = (float) (Math.pow(pointFB.x - pointFA.x, 2.0d) + Math.pow(pointFB.y - pointFA.y, 2.0d));
        float vertical2 = vertical / 3.0f;
        // A degenerate corner distance gives false. Example: corners 40 apart give 1600 and gaps
        // of 20 give 400, so the ratio is 0.25; this exceeds threshold 0.4 squared, 0.16, so the
        // mouth counts as open.
        return horizontal >= 1.0E-6 && vertical2 / horizontal > threshold * threshold;
    }

    /**
     * Rotates and optionally mirrors 106-point faces stored back to back, 212 floats each.
     * Trailing values beyond a whole face are ignored. The result is a static buffer shared by
     * every caller and overwritten on the next call. For degree 0 it holds a copy of the input.
     * A degree other than 0, 90, 180 or 270 returns the buffer unchanged.
     */
    public static float[] processMarks(float[] marks106, boolean mirror, int width, int height, int degree) {
        // num counts whole faces, so an input shorter than 212 gives 0 and an empty buffer.
        int num = marks106.length / 212;
        if (transformBuffer == null || transformBuffer.length != num * 212) {
            transformBuffer = new float[num * 212];
        }
        if (marks106.length >= num * 212) {
            if (mirror) {
                // Mirrored rotations use the mappings below; for 180 the mapping is the same as in
                // the unmirrored case.
                if (degree == 270) {
                    for (int face = 0; face < num; face++) {
                        for (int point = 0; point < 106; point++) {
                            int index = (point * 2) + (face * 212);
                            float x = marks106[index];
                            float y = marks106[index + 1];
                            // Example with width 480, height 640 and point (100, 200): x becomes
                            // 480 - 440 = 40 and y becomes 380.
                            transformBuffer[index] = width - (height - y);
                            transformBuffer[index + 1] = width - x;
                        }
                    }
                } else if (degree == 180) {
                    for (int face = 0; face < num; face++) {
                        for (int point = 0; point < 106; point++) {
                            int index = (point * 2) + (face * 212);
                            float x = marks106[index];
                            float y = marks106[index + 1];
                            transformBuffer[index] = width - x;
                            transformBuffer[index + 1] = height - y;
                        }
                    }
                } else if (degree == 90) {
                    for (int face = 0; face < num; face++) {
                        for (int point = 0; point < 106; point++) {
                            int index = (point * 2) + (face * 212);
                            float x = marks106[index];
                            float y = marks106[index + 1];
                            transformBuffer[index] = height - y;
                            transformBuffer[index + 1] = height - (width - x);
                        }
                    }
                } else if (degree == 0) {
                    // A copy of the input, so a later call never writes into the caller's array.
                    System.arraycopy(marks106, 0, transformBuffer, 0, num * 212);
                }
            } else if (degree == 270) {
                for (int face = 0; face < num; face++) {
                    for (int point = 0; point < 106; point++) {
                        int index = (point * 2) + (face * 212);
                        float x = marks106[index];
                        float y = marks106[index + 1];
                        // Example with width 480, height 640: point (100, 200) becomes (40, 540).
                        transformBuffer[index] = width - (height - y);
                        transformBuffer[index + 1] = height - x;
                    }
                }
            } else if (degree == 0) {
                System.arraycopy(marks106, 0, transformBuffer, 0, num * 212);
            } else if (degree == 90) {
                for (int face = 0; face < num; face++) {
                    for (int point = 0; point < 106; point++) {
                        int index = (point * 2) + (face * 212);
                        float x = marks106[index];
                        float y = marks106[index + 1];
                        // Example with width 480, height 640: point (100, 200) becomes (440, 100).
                        transformBuffer[index] = height - y;
                        transformBuffer[index + 1] = x;
                    }
                }
            } else if (degree == 180) {
                for (int face = 0; face < num; face++) {
                    for (int point = 0; point < 106; point++) {
                        int index = (point * 2) + (face * 212);
                        float x = marks106[index];
                        float y = marks106[index + 1];
                        transformBuffer[index] = width - x;
                        transformBuffer[index + 1] = height - y;
                    }
                }
            }
        }
        return transformBuffer;
    }

    /**
     * Maps interleaved marks back according to DetectUtils.IMAGE_ORIENT, and when orientationOn is
     * set, according to degree as well. If IMAGE_ORIENT is neither 90 nor 270, nothing is written.
     * Like processMarks, it returns a shared static buffer.
     */
    public static float[] revertProcessMarks(float[] marks106, boolean mirror, boolean orientationOn, int degree, int width, int height) {
        int num = marks106.length / 212;
        if (revertBuffer == null || revertBuffer.length != num * 212) {
            revertBuffer = new float[num * 212];
        }
        if (mirror) {
            if (marks106.length >= num * 212) {
                for (int face = 0; face < num; face++) {
                    for (int point = 0; point < 106; point++) {
                        // Mirrored with IMAGE_ORIENT 90, the coordinates swap and each is
                        // subtracted from the frame size: (100, 200) with width 480 and height 640
                        // becomes (280, 540).
                        if (DetectUtils.IMAGE_ORIENT == 90) {
                            revertBuffer[(point * 2) + (face * 212)] = width - marks106[((point * 2) + (face * 212)) + 1];
                            revertBuffer[((point * 2) + (face * 212)) + 1] = height - marks106[(point * 2) + (face * 212)];
                        } else if (DetectUtils.IMAGE_ORIENT == 270) {
                            // With IMAGE_ORIENT 270 and orientationOn, degree 90 flips only x and
                            // degree 270 flips only y, with no swap; every other case swaps x and
                            // y.
                            if (orientationOn) {
                                if (degree == 90) {
                                    revertBuffer[(point * 2) + (face * 212)] = width - marks106[(point * 2) + (face * 212)];
                                    revertBuffer[((point * 2) + (face * 212)) + 1] = marks106[((point * 2) + (face * 212)) + 1];
                                } else if (degree == 270) {
                                    revertBuffer[(point * 2) + (face * 212)] = marks106[(point * 2) + (face * 212)];
                                    revertBuffer[((point * 2) + (face * 212)) + 1] = height - marks106[((point * 2) + (face * 212)) + 1];
                                } else {
                                    revertBuffer[(point * 2) + (face * 212)] = marks106[((point * 2) + (face * 212)) + 1];
                                    revertBuffer[((point * 2) + (face * 212)) + 1] = marks106[(point * 2) + (face * 212)];
                                }
                            } else {
                                revertBuffer[(point * 2) + (face * 212)] = marks106[((point * 2) + (face * 212)) + 1];
                                revertBuffer[((point * 2) + (face * 212)) + 1] = marks106[(point * 2) + (face * 212)];
                            }
                        }
                    }
                }
            }
        } else if (marks106.length >= num * 106 * 2) {
            for (int face = 0; face < num; face++) {
                for (int point = 0; point < 106; point++) {
                    // Unmirrored with IMAGE_ORIENT 270, x and y swap and the new y is flipped:
                    // (100, 200) with height 640 becomes (200, 540).
                    if (DetectUtils.IMAGE_ORIENT == 270) {
                        revertBuffer[(point * 2) + (face * 212)] = marks106[((point * 2) + (face * 212)) + 1];
                        revertBuffer[((point * 2) + (face * 212)) + 1] = height - marks106[(point * 2) + (face * 212)];
                    } else if (DetectUtils.IMAGE_ORIENT == 90) {
                        // Unmirrored with IMAGE_ORIENT 90: (100, 200) with width 480 becomes (280,
                        // 100).
                        revertBuffer[(point * 2) + (face * 212)] = width - marks106[((point * 2) + (face * 212)) + 1];
                        revertBuffer[((point * 2) + (face * 212)) + 1] = marks106[(point * 2) + (face * 212)];
                    }
                }
            }
        }
        // For a mirrored frame with IMAGE_ORIENT 270 and degree 90 or 270, the rotation was
        // already handled above, so processMarks is skipped. In every other orientationOn
        // case the result goes through processMarks, and revertBuffer then points at that
        // method's buffer.
        if (orientationOn) {
            if (!mirror || DetectUtils.IMAGE_ORIENT != 270 || (degree != 90 && degree != 270)) {
                revertBuffer = processMarks(revertBuffer, mirror, width, height, degree);
                return revertBuffer;
            }
            return revertBuffer;
        }
        return revertBuffer;
    }

    @Override
    public void detectFrame(byte[] data, int height, int width, boolean mirror, int degree) {
        int trackerNum = 0;
        // Lists are cleared first so each frame publishes only its own faces; with a null tracker,
        // trackerNum stays 0 and every result is published as null.
        this.marksList.clear();
        this.eulerList.clear();
        this.marks66List.clear();
        this.marks3DList.clear();
        this.translateList.clear();
        this.imageScaleList.clear();
        if (tracker != null) {
            int previousDegree = this.lastOrientation;
            // The tracker is reset when a known previous rotation differs, otherwise when a known
            // height differs, otherwise when a known width differs. Example: a last height of 640
            // and a new height of 480 trigger a reset.
            if (previousDegree >= 0 && degree != previousDegree) {
                LogUtils.i(TAG, "reset tracker !!!!");
                tracker.resetTracker();
            } else {
                int previousHeight = this.lastHeight;
                if (previousHeight <= 0 || previousHeight == height) {
                    int previousWidth = this.lastWidth;
                    if (previousWidth > 0 && previousWidth != width) {
                        LogUtils.i(TAG, "reset tracker !!!!");
                        tracker.resetTracker();
                    }
                } else {
                    LogUtils.i(TAG, "reset tracker !!!!");
                    tracker.resetTracker();
                }
            }
            if (DetectUtils.mPrintTimeLog) {
                LogUtil.startLogTime("rtTracker");
            }
            int face_num = 0;
            // Without USYS_FACE_DETECT the face number passed on is 0; with it, non-empty
            // rectangles in any of the three slots are counted.
            if (DetectUtils.USYS_FACE_DETECT) {
                int ix = 0;
                while (true) {
                    Rect[] rectArr = this.faceRects;
                    if (ix >= rectArr.length) {
                        break;
                    }
                    if (rectArr[ix] != null && !rectArr[ix].isEmpty()) {
                        face_num++;
                    }
                    ix++;
                }
            }
            // trackFaces fills the raw arrays in place, and its return value is used as the number
            // of faces to read.
            int alive = tracker.trackFaces(data, height, width, RtFaceTracker.RTDataType.NV21, degree, this.faceRects, face_num, this.rawMarks, this.rawPoses, this.rawMarks3D, this.rawMarks66, this.rawTransforms, this.expressions);
            Log.e("JNI_Tracker", "java faceRect[0] = " + this.faceRects[0] + "\uff0c faceNum = " + face_num + ", alive = " + alive);
            if (DetectUtils.mPrintTimeLog) {
                DetectUtils.TRACK_TIME = LogUtil.stopLogTime("rtTracker");
            }
            LogUtils.d(TAG, "tracker degree = " + degree);
            // Recorded after tracking so that the next frame is compared against this one.
            this.lastOrientation = degree;
            this.lastHeight = height;
            this.lastWidth = width;
            // Capped at 3 because every raw buffer holds three faces.
            trackerNum = Math.min(alive, 3);
        }
        if (trackerNum > 0) {
            for (int face = 0; face < trackerNum; face++) {
                // only faces whose pose value [1] lies within (-0.9, 0.9) are used
                if (!(rawPoses[face][1] > -0.9 && rawPoses[face][1] < 0.9)) {
                    // A skipped face adds nothing to any list, so list positions can differ from
                    // tracker slots. If every face is skipped, marks and the other arrays are
                    // published empty, while marks66 and marks3D become null.
                    continue;
                }
                // Build 3D marks layout
                float[] data3d = rawMarks3D[face];
                // The raw 3D data is planar, 66 x values, then 66 y, then 66 z, and is interleaved
                // here: point j reads indices j, j + 66 and j + 132.
                if (data3d != null && face < marks3DLayout.length) {
                    for (int j = 0; j < 66; ++j) {
                        marks3DLayout[face][j * 3 + 0] = data3d[j];
                        marks3DLayout[face][j * 3 + 1] = data3d[j + 66];
                        marks3DLayout[face][j * 3 + 2] = data3d[j + 132];
                    }
                }

                // --- 2D marks ---
                float[] srcMarks = rawMarks[face];
                // A new array for each face, so published 2D marks are not overwritten by later
                // frames.
                float[] dstMarks = new float[srcMarks.length];
                // The raw points are planar: the value from the second 106 becomes x and the value
                // from the first 106 becomes y, each flipped against the frame size according to
                // mirror and IMAGE_ORIENT. Example, mirrored with IMAGE_ORIENT 90, width 480 and
                // height 640: first-half 100 and second-half 200 give (280, 540). Any other
                // IMAGE_ORIENT leaves zeros.
                for (int point = 0; point < 106; point++) {
                    if (mirror) {
                        if (DetectUtils.IMAGE_ORIENT == 90) {
                            dstMarks[point * 2] = width - srcMarks[point + 106];
                            dstMarks[point * 2 + 1] = height - srcMarks[point];
                        } else if (DetectUtils.IMAGE_ORIENT == 270) {
                            dstMarks[point * 2] = srcMarks[point + 106];
                            dstMarks[point * 2 + 1] = srcMarks[point];
                        }
                    } else {
                        for (int pass = 0; pass < 106; pass++) {
                            // Example, unmirrored with IMAGE_ORIENT 270 and width 480: first-half
                            // 100 and second-half 200 give (280, 100).
                            if (DetectUtils.IMAGE_ORIENT == 90) {
                                dstMarks[point * 2 + 1] = height - srcMarks[point];
                                dstMarks[point * 2] = srcMarks[point + 106];
                            } else if (DetectUtils.IMAGE_ORIENT == 270) {
                                dstMarks[point * 2 + 1] = srcMarks[point];
                                dstMarks[point * 2] = width - srcMarks[point + 106];
                            }
                        }
                    }
                }
                marksList.add(dstMarks);

                // --- Euler ---
                float[] srcEuler = rawPoses[face];
                // Angles go into the per-slot cache, so the arrays in eulerAngles are rewritten by
                // the next frame.
                float[] dstEuler = eulerCache[face];
                if (dstEuler == null || dstEuler.length != rawPoses.length) {
                    eulerCache[face] = new float[srcEuler.length];
                    dstEuler = eulerCache[face];
                }
                // Every pose value is copied first; the branches below only swap or negate the
                // first two.
                for (int n = 0; n < dstEuler.length; n++) {
                    dstEuler[n] = srcEuler[n];
                }
                // Mirrored frames choose signs by IMAGE_ORIENT: with IMAGE_ORIENT 90 and degree 90
                // the first two values are negated, while with any other IMAGE_ORIENT degree 90
                // passes them through.
                if (mirror) {
                    if (DetectUtils.IMAGE_ORIENT == 90) {
                        if (degree == 270) {
                            dstEuler[0] = srcEuler[0];
                            dstEuler[1] = srcEuler[1];
                        } else if (degree == 90) {
                            dstEuler[0] = -srcEuler[0];
                            dstEuler[1] = -srcEuler[1];
                        } else if (degree == 0) {
                            dstEuler[0] = -srcEuler[1];
                            dstEuler[1] = -srcEuler[0];
                        } else if (degree == 180) {
                            dstEuler[0] = srcEuler[1];
                            dstEuler[1] = srcEuler[0];
                        }
                    } else {
                        if (degree == 270) {
                            dstEuler[0] = -srcEuler[0];
                            dstEuler[1] = -srcEuler[1];
                        } else if (degree == 90) {
                            dstEuler[0] = srcEuler[0];
                            dstEuler[1] = srcEuler[1];
                        } else if (degree == 0) {
                            dstEuler[0] = srcEuler[1];
                            dstEuler[1] = srcEuler[0];
                        } else if (degree == 180) {
                            dstEuler[0] = -srcEuler[1];
                            dstEuler[1] = -srcEuler[0];
                        }
                    }
                } else {
                    // For unmirrored frames both IMAGE_ORIENT branches apply the same mapping.
                    // Example: pose (0.2, -0.1) becomes (-0.1, 0.2) at degree 0 and (0.1, -0.2) at
                    // degree 180, and a degree outside 0, 90, 180 and 270 leaves the copy as it
                    // is.
                    if (DetectUtils.IMAGE_ORIENT == 90) {
                        if (degree == 270) {
                            dstEuler[0] = srcEuler[0];
                            dstEuler[1] = srcEuler[1];
                        } else if (degree == 90) {
                            dstEuler[0] = -srcEuler[0];
                            dstEuler[1] = -srcEuler[1];
                        } else if (degree == 0) {
                            dstEuler[0] = srcEuler[1];
                            dstEuler[1] = srcEuler[0];
                        } else if (degree == 180) {
                            dstEuler[0] = -srcEuler[1];
                            dstEuler[1] = -srcEuler[0];
                        }
                    } else {
                        if (degree == 270) {
                            dstEuler[0] = srcEuler[0];
                            dstEuler[1] = srcEuler[1];
                        } else if (degree == 90) {
                            dstEuler[0] = -srcEuler[0];
                            dstEuler[1] = -srcEuler[1];
                        } else if (degree == 0) {
                            dstEuler[0] = srcEuler[1];
                            dstEuler[1] = srcEuler[0];
                        } else if (degree == 180) {
                            dstEuler[0] = -srcEuler[1];
                            dstEuler[1] = -srcEuler[0];
                        }
                    }
                }

                eulerList.add(dstEuler);

                // --- 66 marks ---
                facePoint106To66(rawMarks[face], rawMarks66[face]);
                float[] faceTransform = rawTransforms[face];
                // The first two transform values become an offset from the frame centre, with
                // signs chosen by mirror and IMAGE_ORIENT. Example, unmirrored with IMAGE_ORIENT
                // not 90, width 480, height 640 and transform (300, 200): the offset is (60,
                // -120). The halves use integer division, so 481 gives 240.
                if (mirror) {
                    if (DetectUtils.IMAGE_ORIENT == 90) {
                        translateBuf[0] = -(width / 2 - faceTransform[0]);
                        translateBuf[1] = -(faceTransform[1] - height / 2);
                    } else {
                        translateBuf[0] = width / 2 - faceTransform[0];
                        translateBuf[1] = faceTransform[1] - height / 2;
                    }
                } else {
                    if (DetectUtils.IMAGE_ORIENT == 90) {
                        translateBuf[0] = width / 2 - faceTransform[0];
                        translateBuf[1] = height / 2 - faceTransform[1];
                    } else {
                        translateBuf[0] = faceTransform[0] - width / 2;
                        translateBuf[1] = faceTransform[1] - height / 2;
                    }
                }
                // Each face adds its own copy of translateBuf, which the next face and frame reuse.
                translateList.add(translateBuf.clone());

                // faceTransform[2] is published as this face's image scale.
                imageScaleList.add(Float.valueOf(faceTransform[2]));

                // Both paths publish normalizeMarks output, which is the per-slot cache, with
                // height passed as its width. Traced through: mirrored, a point (x, y) yields
                // (height - x, width - y); unmirrored, height - x is stored first, so the result
                // is (x, width - y).
                float[] srcMarks66 = rawMarks66[face];
                if (mirror) {
                    // Here the layout arrays themselves are published, and normalizeMarks rewrites
                    // rawMarks66 for this slot in place.
                    marks3DList.add(marks3DLayout[face]);
                    marks66List.add(normalizeMarks(face, height, width, srcMarks66));
                } else {
                    float[] tmp3d = marks3DLayout[face];
                    // scratch3D is one shared buffer, so each face adds its own copy of it.
                    float[] neg3d = scratch3D;
                    // Unmirrored 3D points are negated on all three axes.
                    for (int k = 0; k < 66; ++k) {
                        neg3d[k * 3]     = -tmp3d[k * 3];
                        neg3d[k * 3 + 1] = -tmp3d[k * 3 + 1];
                        neg3d[k * 3 + 2] = -tmp3d[k * 3 + 2];
                    }
                    marks3DList.add(neg3d.clone());

                    float[] tmp66 = scratch66;
                    for (int k = 0; k < 66; ++k) {
                        tmp66[k * 2]     = height - srcMarks66[k * 2];
                        tmp66[k * 2 + 1] = srcMarks66[k * 2 + 1];
                    }
                    marks66List.add(normalizeMarks(face, height, width, tmp66));
                }
            }
        }
        // Lists become arrays: marks66 and marks3D fall back to null when empty, while marks,
        // angles, scales and translate can be empty arrays.
        if (trackerNum > 0) {
            this.marks = this.marksList.toArray(new float[0][0]);
            this.eulerAngles = this.eulerList.toArray(new float[0][0]);
            if (this.marks66List.size() > 0) {
                this.marks66 = this.marks66List.toArray(new float[0][0]);
            } else {
                this.marks66 = null;
            }
            if (this.marks3DList.size() > 0) {
                this.marks3D = this.marks3DList.toArray(new float[0][0]);
            } else {
                this.marks3D = null;
            }
            this.imageScaleArray = this.imageScaleList.toArray(new Float[0]);
            this.translate = this.translateList.toArray(new float[0][0]);
            if (this.callback != null) {
                // onDetect2D receives the same marks and angles in both argument pairs; onDetect3D
                // reads through the getters, so getImageScale unboxes the scales here.
                this.callback.onDetect2D(this.marks, this.eulerAngles, this.marks, this.eulerAngles);
                this.callback.onDetect3D(get66Marks(), get3DMarks(), getTranslate(), getImageScale());
                return;
            }
            return;
        }
        // With no tracker or zero faces, every result is cleared and the callback still gets
        // nulls, so listeners can drop the previous faces.
        this.marks = null;
        this.eulerAngles = null;
        this.marks66 = null;
        this.marks3D = null;
        this.imageScaleArray = null;
        this.translate = null;
        if (this.callback != null) {
            this.callback.onDetect2D(null, null, null, null);
            this.callback.onDetect3D(null, null, null, null);
        }
    }

    @Override
    public float[][] get3DMarks() {
        // Unlike getMarks, not gated by the detecting flag.
        return this.marks3D;
    }

    @Override
    public float[][] get66Marks() {
        return this.marks66;
    }

    @Override
    public float[][] getEulerAngles() {
        // Returns null unless startDetect has run and stopDetect has not run since.
        if (this.detecting) {
            return this.eulerAngles;
        }
        return null;
    }

    @Override
    public float[] getImageScale() {
        // Unboxes the published scales into a reusable array that is resized only when the count
        // changes. With null or empty scales the array comes back unchanged, keeping the last
        // values, at first a single 0.
        if (this.imageScaleArray != null && this.imageScaleArray.length > 0) {
            if (this.imageScales.length != this.imageScaleArray.length) {
                this.imageScales = new float[this.imageScaleArray.length];
            }
            for (int i = 0; i < this.imageScaleArray.length; i++) {
                this.imageScales[i] = this.imageScaleArray[i].floatValue();
            }
        }
        return this.imageScales;
    }

    @Override
    public float[][] getMarks() {
        if (this.detecting) {
            return this.marks;
        }
        return null;
    }

    @Override
    public float[][] getTranslate() {
        return this.translate;
    }

    @Override
    public void init(Context context, int mode, boolean trackMode) {
        this.trackMode = trackMode;
        this.tracker = RtFaceTracker.getInstance(context);
        if (this.precisionLevel != DetectUtils.mPrecisionLevel || this.stability != DetectUtils.STABILITY) {
            this.tracker.reload(context);
        }
        // Stability is derived from precision, 3 for level 0 and 0 otherwise, and written back to
        // DetectUtils.STABILITY so the next comparison matches.
        this.stability = DetectUtils.mPrecisionLevel == 0 ? 3L : 0L;
        DetectUtils.STABILITY = this.stability;
        this.tracker.setStabilityLevel(this.stability);
        this.tracker.setTrackingMode(!trackMode);
        this.precisionLevel = DetectUtils.mPrecisionLevel;
        this.stability = DetectUtils.STABILITY;
    }

    @Override
    public void release() {
        // Calls only stopDetect, so the tracker and buffers stay allocated.
        stopDetect();
    }

    @Override
    public void setDetectCallBack(IDetectCallback iDetectCallback) {
        this.callback = iDetectCallback;
    }

    /**
     * Copies up to three rectangles into the existing Rect objects and empties the remaining
     * slots; rectangles beyond three are ignored, and null keeps the previous ones. The next
     * detectFrame reads them.
     */
    public void setFaceRect(Rect[] rectsT) {
        if (rectsT == null) {
            return;
        }
        int cnt = Math.min(rectsT.length, 3);
        for (int i = 0; i < cnt; i++) {
            if (this.faceRects[i] == null) {
                this.faceRects[i] = new Rect();
            }
            this.faceRects[i].set(rectsT[i]);
        }
        while (cnt < this.faceRects.length) {
            if (this.faceRects[cnt] != null) {
                this.faceRects[cnt].setEmpty();
            }
            cnt++;
        }
    }

    @Override
    public void setStability(int stability) {
        // Forwards the level only; unlike init it updates neither DetectUtils.STABILITY nor the
        // stored stability, and it does nothing before init.
        if (this.tracker != null) {
            this.tracker.setStabilityLevel(stability);
        }
    }

    @Override
    public void setTrackMode(boolean trackMode) {
        // Does nothing until init has set the tracker.
        if (this.tracker != null) {
            this.tracker.setTrackingMode(trackMode);
        }
    }

    @Override
    public void startDetect() {
        // Clears the 2D results on every call. When already detecting it returns here; otherwise
        // it quits any previous thread, starts a new HandlerThread with its Handler, and sets
        // detecting.
        this.marks = null;
        this.eulerAngles = null;
        if (this.detecting) {
            return;
        }
        if (this.thread != null) {
            this.thread.quit();
        }
        this.thread = new HandlerThread("RtTracker Thread");
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.detecting = true;
    }

    @Override
    public void stopDetect() {
        // Dropping the callback means later frames notify no one.
        this.callback = null;
        this.marks = null;
        this.eulerAngles = null;
        if (this.handler != null && this.thread != null && this.thread.isAlive()) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
            this.thread.quit();
        }
        this.detecting = false;
        // Back to -1 so the first frame after a restart is not reset for a rotation change;
        // lastHeight and lastWidth are kept.
        this.lastOrientation = -1;
    }
}

package com.cydelor.mediabridgelib.detect;

/**
 * Detection settings shared by the trackers and detectors. The trackers compare their cached copies
 * against these values and reload the native tracker when they change.
 */
public class DetectUtils {
    /**
     * Plain static fields: a change applies to every tracker and detector in the process at once.
     */
    public static boolean mPrintTimeLog = false;
    /** When set, the caller supplies the face rects (system face detection) instead of the tracker finding them. */
    public static boolean USYS_FACE_DETECT = false;
    public static boolean ENABLE_IRIS = false;
    /** A PrecisionType value; 0 selects stability 3. */
    public static int mPrecisionLevel = PrecisionType.NORMAL.getValue();
    public static long STABILITY = 0;
    /** Orientation of the camera image, 90 or 270. */
    public static int IMAGE_ORIENT = 90;
    /** Time of the last native track call in milliseconds, kept while mPrintTimeLog is set. */
    public static long TRACK_TIME = 0;
}

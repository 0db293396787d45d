package com.lanrovo.rttracker.detect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cydelor.mediabridgelib.detect.IDetectInterface;
import com.lanrovo.rttracker.factory.RtTrackerFactory;
import com.melnetor.trans.ImageTransUtil;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example of the detect library (no app caller): RtTrackerFactory's IDetectInterface on one photo's
 * NV21 frame, run under Robolectric like the start. Prints the face count and each face's box.
 * Usage: see the README (DetectExample PHOTO).
 */
@RunWith(RobolectricTestRunner.class)
public class DetectExample {
    /**
     * JUnitCore passes no arguments to the test, so the photo path travels in a system property.
     * The exit code is 0 only when the test passed.
     */
    public static void main(String[] args) {
        System.setProperty("example.photo", args[0]);
        org.junit.runner.Result result = new JUnitCore().run(DetectExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Bitmap photo = BitmapFactory.decodeFile(System.getProperty("example.photo"));
        // NV21 stores chroma per 2x2 block, so both sides are rounded down to even. For example,
        // 641x481 becomes 640x480, and the buffer is 640*480*3/2 = 460800 bytes.
        int width = photo.getWidth() & ~1;
        int height = photo.getHeight() & ~1;
        byte[] nv21 = new byte[width * height * 3 / 2];
        ImageTransUtil.compressBitmapToNv21(photo, nv21);

        IDetectInterface detector = new RtTrackerFactory().getDetectInstance();
        detector.init(RuntimeEnvironment.getApplication(), 0, false);
        detector.startDetect();
        // The frame's width goes first (the helper names it height, as for a portrait camera preview).
        detector.detectFrame(nv21, width, height, false, 0);
        float[][] marks = detector.getMarks();
        // A null marks array counts as no faces.
        System.out.println("faces: " + (marks == null ? 0 : marks.length));
        for (int i = 0; marks != null && i < marks.length; i++) {
            // This relies on the factory returning an RtTrackerDetectHelper; any other class
            // throws ClassCastException here.
            System.out.println("box: " + ((RtTrackerDetectHelper) detector).faceRects[i].toShortString());
        }
        detector.release();
    }
}

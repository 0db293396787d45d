package com.lanrovo.face_ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import com.cydelor.common.utils.bitmap.BitmapUtils;
import com.cydelor.mediabridgelib.detect.IDetectInterface;
import com.cydelor.mediabridgelib.util.YuvUtil;
import com.lanrovo.rttracker.detect.RtTrackDetector;
import com.lanrovo.rttracker.detect.RtTrackerDetectHelper;
import com.lanrovo.rttracker.factory.RtTrackerFactory;
import com.melnetor.trans.ImageTransUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** face_check through its channel, the NV21 frames it tracks on and RtTrackDetector's rotation rules. */
@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest {
    /**
     * The photo is read from the test machine's disk; every test here that uses it fails if the
     * file is missing.
     */
    private static final String MESSI = "/usr/share/doc/opencv-doc/examples/data/messi5.jpg";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void faceCheckCropsAroundTheFaceAndLeavesAPhotoWithoutOne() throws Exception {
        Channels app = new Channels();
        File photo = new File(tmp.getRoot(), "messi.jpg");
        // Copied first because face_check rewrites the photo with its crop and writes the _org
        // copy beside it.
        Files.copy(new File(MESSI).toPath(), photo.toPath());
        assertEquals(true, app.call("face_ai/face_check", "isCheckImageFace", photo.getPath()).value);

        // The _org copy: the 548x342 photo trimmed to multiples of 16, at most 1 MiB.
        File org = new File(tmp.getRoot(), "messi_org.jpg");
        assertTrue(org.length() > 0 && org.length() <= 1 << 20);
        // 548 / 16 = 34.25 → 34 × 16 = 544; 342 / 16 = 21.375 → 21 × 16 = 336.
        assertArrayEquals(new int[]{544, 336}, size(org));
        // The crop: the first face's box grown by its size on each side, clamped, trimmed to multiples of 16.
        Bitmap decoded = BitmapUtils.decodePath(MESSI, 1080, 1080);
        // The box is computed again with the front camera, base 0, not mirrored, at 0 degrees.
        float[] box = track(new RtTrackDetector(RuntimeEnvironment.getApplication(), true), decoded, 0, false, 0);
        float w = box[2] - box[0];
        // Boxes are (left, bottom, right, top) with y growing downwards, so bottom minus top is
        // the height.
        float h = box[1] - box[3];
        // The cast truncates before the rounding down. For a face from x 200 to 300, w is 100, so
        // the span is 100..400, 300 wide, and 300 / 16 × 16 = 288.
        int cropWidth = (int) (Math.min(box[2] + w, 544) - Math.max(box[0] - w, 0)) / 16 * 16;
        int cropHeight = (int) (Math.min(box[1] + h, 336) - Math.max(box[3] - h, 0)) / 16 * 16;
        // Strictly below 544 shows the photo was cropped, not just trimmed.
        assertTrue(cropWidth > 0 && cropWidth < 544);
        assertArrayEquals(new int[]{cropWidth, cropHeight}, size(photo));
        // In a folder named like the photo the _org copy still goes beside it.
        File inFolder = new File(tmp.newFolder("messi"), "messi.jpg");
        Files.copy(new File(MESSI).toPath(), inFolder.toPath());
        assertEquals(true, app.call("face_ai/face_check", "isCheckImageFace", inFolder.getPath()).value);
        assertArrayEquals(new int[]{544, 336}, size(new File(inFolder.getParentFile(), "messi_org.jpg")));

        File plain = new File(tmp.getRoot(), "plain.jpg");
        Bitmap gray = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(plain)) {
            gray.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Kept to show that a photo without a face is left byte for byte as it was.
        byte[] before = Files.readAllBytes(plain.toPath());
        assertEquals(false, app.call("face_ai/face_check", "isCheckImageFace", plain.getPath()).value);
        assertArrayEquals(before, Files.readAllBytes(plain.toPath()));
        assertFalse(new File(tmp.getRoot(), "plain_org.jpg").exists());
    }

    @Test
    public void nv21IsBt601AndAlign4PadsEachRow() {
        // 6x4: white, black, red, green, blue, gray in every row; chroma comes from each 2x2 block's top-left.
        int[] row = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.rgb(128, 128, 128)};
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 4; y++) {
            bitmap.setPixels(row, 0, 6, 0, y, 6, 1);
        }
        byte[] nv21 = new byte[6 * 4 * 3 / 2];
        ImageTransUtil.compressBitmapToNv21(bitmap, nv21);
        // BT.601 limited range: white is 235 and black is 16, so luma stays within 16..235.
        int[] yRow = {235, 16, 82, 144, 41, 126};
        // Chroma bytes come in V, U pairs per 2x2 block. White gives 128, 128; red gives V 240
        // with green's slot holding red's U 90; blue gives V 110 with gray's slot holding blue's U
        // 240.
        int[] vuRow = {128, 128, 240, 90, 110, 240};
        for (int x = 0; x < 6; x++) {
            // Row 3 of the Y plane starts at 3 × 6. The VU plane starts after 24 luma bytes, and
            // its second row after 6 more.
            assertEquals(yRow[x], nv21[3 * 6 + x] & 0xff);
            assertEquals(vuRow[x], nv21[24 + 6 + x] & 0xff);
        }

        // Width 6 is padded to 8, the next multiple of 4: 8 × 4 × 3 / 2 = 48 bytes.
        byte[] aligned = YuvUtil.nv21Align4(nv21, 6, 4);
        assertEquals(8 * 4 * 3 / 2, aligned.length);
        for (int x = 0; x < 8; x++) {
            // Padding bytes are 0 in luma and 128, neutral chroma, in VU.
            assertEquals(x < 6 ? yRow[x] : 0, aligned[3 * 8 + x] & 0xff);
            assertEquals(x < 6 ? vuRow[x] : 128, aligned[32 + 8 + x] & 0xff);
        }
    }

    @Test
    public void detectRotationFollowsCameraBaseRotationAndMirror() {
        Context context = RuntimeEnvironment.getApplication();
        // Cut to 544x336, the multiple-of-16 size face_check works at.
        Bitmap upright = Bitmap.createBitmap(BitmapFactory.decodeFile(MESSI), 0, 0, 544, 336);
        Matrix quarterLeft = new Matrix();
        quarterLeft.postRotate(-90);
        // Upright again once turned 90 degrees clockwise.
        Bitmap turned = Bitmap.createBitmap(upright, 0, 0, 544, 336, quarterLeft, false);

        // The front camera always detects at 0.
        float[] box = track(new RtTrackDetector(context, true), upright, 0, false, 90);
        assertEquals(null, track(new RtTrackDetector(context, true), turned, 0, false, 90));
        // The back camera detects at base + r, mirrored at base - r; boxes come back in the frame's coordinates.
        float[] turnedBox = {box[3], 544 - box[0], box[1], 544 - box[2]};
        assertArrayEquals(turnedBox, track(new RtTrackDetector(context, false), turned, 0, false, 90), 0);
        // Mirrored, 180 − 90 = 90, the same angle as base 0 plus 90.
        assertArrayEquals(turnedBox, track(new RtTrackDetector(context, false), turned, 180, true, 90), 0);
        // Not mirrored, base 180 + 90 turns the frame upside down: the face is not found there.
        assertFalse(Arrays.equals(turnedBox, track(new RtTrackDetector(context, false), turned, 180, false, 90)));
    }

    @Test
    public void detectHelperGivesEachFaceAndFrameItsOwnResults() {
        IDetectInterface detector = new RtTrackerFactory().getDetectInstance();
        detector.init(RuntimeEnvironment.getApplication(), 0, false);
        detector.startDetect();
        detector.detectFrame(nv21(544, 336), 544, 336, false, 0);
        float[][] translate = detector.getTranslate();
        float[][] marks3D = detector.get3DMarks();
        // One row per face found; this frame holds two.
        assertEquals(2, translate.length);
        // Separate arrays per face, so filling one face's results cannot change another's.
        assertNotSame(translate[0], translate[1]);
        assertNotSame(marks3D[0], marks3D[1]);
        // The next frame, of another size, leaves this frame's results as they were.
        float[] first = translate[0].clone();
        detector.detectFrame(nv21(512, 320), 512, 320, false, 0);
        assertTrue(detector.getTranslate().length > 0);
        assertArrayEquals(first, translate[0], 0);
        detector.release();

        // Degree 0 hands back the marks as they are, and a later call leaves them so.
        float[] marks = new float[212];
        Arrays.fill(marks, 7);
        assertArrayEquals(marks, RtTrackerDetectHelper.processMarks(marks, false, 100, 50, 0), 0);
        RtTrackerDetectHelper.processMarks(new float[212], false, 100, 50, 180);
        assertEquals(7, marks[0], 0);
    }

    /** The top left of the photo as an NV21 frame. */
    private static byte[] nv21(int width, int height) {
        // Y plane plus half of it for VU: for 544x336, 182784 + 91392 = 274176 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        ImageTransUtil.compressBitmapToNv21(Bitmap.createBitmap(BitmapFactory.decodeFile(MESSI), 0, 0, width, height), nv21);
        return nv21;
    }

    /** The first face's box (left, bottom, right, top), or null without a face. */
    private static float[] track(RtTrackDetector detector, Bitmap frame, int base, boolean mirror, int r) {
        detector.setMirrored(mirror);
        detector.setBaseRotation(base);
        detector.updateRotation(r);
        detector.trackBitmap(frame);
        // The results are read after the tracker is released.
        detector.releaseTracker();
        // Only the first face's four floats are kept.
        return detector.getFaceCount() > 0 ? Arrays.copyOf(detector.getFaceRects(), 4) : null;
    }

    private static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }
}

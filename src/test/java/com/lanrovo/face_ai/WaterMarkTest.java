/*
 * Drives the face_ai/water_mark channel through Channels with clips made by TestMedia, then reads
 * the written files back with probe and frame. trim is checked for its window, size, frame rate,
 * audio and a PNG thumbnail beside the output, and for scaling a large source and stopping at the
 * source's end. addWaterMark is checked with a two-colour bitmap injected into the
 * WatermarkManager singleton, for the picture inside and outside its rect, and for a second call
 * answered from the cached file. A missing input must answer isSuccess false and leave no output.
 */
package com.lanrovo.face_ai;

import static com.cydelor.codecsdk.TestMedia.assertSamePicture;
import static com.cydelor.codecsdk.TestMedia.frame;
import static com.cydelor.codecsdk.TestMedia.makeVideo;
import static com.cydelor.codecsdk.TestMedia.mean;
import static com.cydelor.codecsdk.TestMedia.probe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanrovo.face_ai.util.WatermarkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** face_ai/water_mark: trim and addWaterMark on real mp4s, checked from the written files. */
@RunWith(RobolectricTestRunner.class)
public class WaterMarkTest {
    /**
     * A fresh folder for each test holds the source and output clips and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Failures inside the handler still come back as a success reply whose map has isSuccess
     * false, so each test unwraps the map this way.
     */
    private static Map<?, ?> answer(Channels.Reply reply) {
        assertEquals("success", reply.kind);
        return (Map<?, ?>) reply.value;
    }

    /**
     * start and end are milliseconds, stored as Long values.
     */
    private static Map<String, Object> trimArgs(File in, File out, long start, long end) {
        Map<String, Object> args = new HashMap<>();
        args.put("video_url", in.getPath());
        args.put("video_destination_url", out.getPath());
        args.put("start", start);
        args.put("end", end);
        return args;
    }

    /**
     * kind picks the stream, "v" or "a", whose duration ffprobe reports in seconds as text.
     */
    private static double seconds(File file, String kind) throws Exception {
        return Double.parseDouble(probe(file, kind, "duration"));
    }

    @Test
    public void trimWritesTheWindowWithAudioAndThumbnail() throws Exception {
        File in = makeVideo(tmp.getRoot(), 320, 240, 30, 4, true);
        File out = new File(tmp.getRoot(), "trimmed.mp4");
        // 1000..3000 ms of a four-second 320x240, 30 fps source that has audio.
        Map<?, ?> reply = answer(new Channels().call("face_ai/water_mark", "trim", trimArgs(in, out, 1000, 3000)));

        assertEquals(true, reply.get("isSuccess"));
        assertEquals(out.getPath(), reply.get("video_destination_url"));
        // Width and height come back as doubles, not integers.
        assertEquals(320.0, reply.get("width"));
        assertEquals(240.0, reply.get("height"));
        // The thumbnail takes the output's name with .png, in the same folder.
        File thumbnail = new File(tmp.getRoot(), "trimmed.png");
        assertEquals(thumbnail.getPath(), reply.get("thumbnail"));
        assertTrue(thumbnail.length() > 0);
        // The window opens 100 ms early: 900..3000 ms.
        assertEquals(2.1, seconds(out, "v"), 0.1);
        assertEquals(2.1, seconds(out, "a"), 0.1);
        assertEquals("320", probe(out, "v", "width"));
        assertEquals("240", probe(out, "v", "height"));
        assertEquals("30/1", probe(out, "v", "avg_frame_rate"));
        // The picture at t is the source's at 900 ms + t, upright and in its colours; the thumbnail is the first.
        assertSamePicture(frame(in, 1.9), frame(out, 1.0), 320, 240, null);
        assertSamePicture(frame(in, 0.9), frame(thumbnail, 0), 320, 240, null);
    }

    @Test
    public void trimScalesTo1280CapsRateAndWindowAtTheSource() throws Exception {
        // 1600x904 at 60 fps: a long edge over 1280 scales to 1280x723, then 16-aligned to 1280x720.
        File in = makeVideo(tmp.getRoot(), 1600, 904, 60, 1.5, true);
        File out = new File(tmp.getRoot(), "scaled.mp4");
        // 9000 ms runs well past the 1.5 s source.
        Map<?, ?> reply = answer(new Channels().call("face_ai/water_mark", "trim", trimArgs(in, out, 0, 9000)));

        assertEquals(true, reply.get("isSuccess"));
        assertEquals(1280.0, reply.get("width"));
        assertEquals(720.0, reply.get("height"));
        assertEquals("1280", probe(out, "v", "width"));
        assertEquals("720", probe(out, "v", "height"));
        assertEquals("30/1", probe(out, "v", "avg_frame_rate"));
        // An end past the source stops at the source's end.
        assertEquals(1.5, seconds(out, "v"), 0.1);
    }

    @Test
    public void addWaterMarkWritesTheCacheFileOnceAndAnswersFromItAfter() throws Exception {
        File in = makeVideo(tmp.getRoot(), 320, 240, 30, 2, true);
        Channels app = new Channels();
        Map<String, Object> args = new HashMap<>();
        args.put("video_url", in.getPath());
        args.put("rect", Arrays.asList(0.1, 0.1, 0.5, 0.3));
        // A watermark whose top half is red and bottom half blue shows a flip or swapped colours.
        int[] colors = new int[40 * 20];
        // Indices 0..399 are rows 0..9 of the 40x20 bitmap, and 400..799 are rows 10..19.
        Arrays.fill(colors, 0, 40 * 10, Color.RED);
        Arrays.fill(colors, 40 * 10, 40 * 20, Color.BLUE);
        // The manager's private watermark field is set directly and cleared right after the call,
        // so the singleton keeps no bitmap for other tests.
        ReflectionHelpers.setField(WatermarkManager.getInstance(), "watermark",
                Bitmap.createBitmap(colors, 40, 20, Bitmap.Config.ARGB_8888));
        Map<?, ?> reply = answer(app.call("face_ai/water_mark", "addWaterMark", args));
        ReflectionHelpers.setField(WatermarkManager.getInstance(), "watermark", null);

        // The output lands in the app cache's tmp_watermark folder, named as the source with _w
        // before .mp4, not in the temporary folder.
        File out = new File(app.activity.getCacheDir(), "tmp_watermark/" + in.getName().replace(".mp4", "_w.mp4"));
        assertEquals(true, reply.get("isSuccess"));
        assertEquals(0, reply.get("errorCode"));
        assertEquals("", reply.get("error"));
        assertEquals(out.getPath(), reply.get("video_destion_url"));
        assertEquals(2.0, seconds(out, "v"), 0.1);
        assertEquals(2.0, seconds(out, "a"), 0.1);
        assertEquals("320", probe(out, "v", "width"));
        // The source's picture outside the rect (0.1, 0.1, 0.5, 0.3 of 320x240), the watermark upright in it.
        byte[] picture = frame(out, 1.0);
        // The region left out is the rect scaled to 320x240: 0.1·320=32, 0.1·240=24, 0.5·320=160,
        // 0.3·240=72. The boxes sampled below sit 4 px inside its upper half (y 24..48) and lower
        // half (y 48..72).
        assertSamePicture(frame(in, 1.0), picture, 320, 240, new int[]{32, 24, 160, 72});
        int[] top = mean(picture, 320, 36, 28, 156, 44);
        int[] bottom = mean(picture, 320, 36, 52, 156, 68);
        for (int k = 0; k < 3; k++) {
            // Red near 255 on top and blue near 255 below, with the other channels near 0, each
            // within 40; a flipped watermark or swapped red and blue fails.
            assertEquals("top " + Arrays.toString(top), k == 0 ? 255 : 0, top[k], 40);
            assertEquals("bottom " + Arrays.toString(bottom), k == 2 ? 255 : 0, bottom[k], 40);
        }

        // The second call runs with no injected watermark; the same path and an unchanged
        // modification time show the cached file was answered, not rewritten.
        long written = out.lastModified();
        Channels.Reply again = app.send("face_ai/water_mark", "addWaterMark", args);
        assertEquals(out.getPath(), answer(again).get("video_destion_url"));
        assertEquals(written, out.lastModified());
    }

    @Test
    public void missingInputAnswersFailureAndWritesNothing() {
        Channels app = new Channels();
        File missing = new File(tmp.getRoot(), "missing.mp4");
        File out = new File(tmp.getRoot(), "out.mp4");
        // The missing source still gets a success reply, carrying isSuccess false.
        Map<?, ?> trim = answer(app.call("face_ai/water_mark", "trim", trimArgs(missing, out, 0, 1000)));
        assertEquals(false, trim.get("isSuccess"));
        assertFalse(out.exists());

        Map<String, Object> args = new HashMap<>();
        args.put("video_url", missing.getPath());
        args.put("rect", Arrays.asList(0.1, 0.1, 0.5, 0.3));
        Map<?, ?> mark = answer(app.call("face_ai/water_mark", "addWaterMark", args));
        assertEquals(false, mark.get("isSuccess"));
        // The cache name addWaterMark would have used does not exist either.
        assertFalse(new File(app.activity.getCacheDir(), "tmp_watermark/missing_w.mp4").exists());
    }
}

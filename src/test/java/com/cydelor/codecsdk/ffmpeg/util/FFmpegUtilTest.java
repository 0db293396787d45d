/*
 * Probes a generated 2-second, 25 fps, 320 x 240 mp4 with AAC audio through FFmpegUtil after
 * initFFmpeg, checking size, frame rate, duration, audio codec id and the per-frame pts table. The
 * table then feeds VideoPtsManager for nearest-pts and key-section lookups, and last come the
 * answers for a missing file, an empty path and null.
 */
package com.cydelor.codecsdk.ffmpeg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.cydelor.codecsdk.TestMedia;
import com.cydelor.codecsdk.base.strategy.PtsRange;
import com.cydelor.codecsdk.base.strategy.VideoPtsInfo;
import com.cydelor.codecsdk.base.strategy.VideoPtsManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** FFmpegUtil's probes over the codec natives, on a short mp4 made by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void probesSizeRateDurationAudioCodecAndPtsTable() throws Exception {
        String path = TestMedia.makeVideo(tmp.getRoot(), 320, 240, 25, 2, true).getPath();
        FFmpegUtil.initFFmpeg();
        assertEquals(new Point(320, 240), FFmpegUtil.getVideoSize(path));
        assertEquals(25f, FFmpegUtil.getVideoFPS(path), 0.01f);
        assertEquals(2000, FFmpegUtil.getMediaDuration(path), 30);
        assertEquals(86018, FFmpegUtil.detectAudioCodecId(path)); // FFmpeg's AV_CODEC_ID_AAC

        // One pts per frame in ms, sorted although the file stores them in decode order; key frames each second.
        VideoPtsInfo info = FFmpegUtil.getVideoPtsInfo(path);
        assertTrue(info.isValid());
        assertEquals(50, info.getPts().length);
        // Pts are in milliseconds: at 25 fps frame 1 is at 1000 / 25 = 40 and frame 49 at 49 * 40
        // = 1960.
        assertEquals(40, info.getPts()[1]);
        assertEquals(1960, info.getPts()[49]);
        // makeVideo asks for a key frame every fps frames, so keys fall at 0 and 1000.
        assertArrayEquals(new long[]{0, 1000}, info.getKeyPts());
        VideoPtsManager manager = new VideoPtsManager();
        manager.setPtsInfo(info);
        manager.setLimitPts(2000);
        // 1010 is 10 from frame 1000 and 30 from 1040, so 1000 wins.
        assertEquals(1000, manager.findNearestPts(1010));
        PtsRange keys = manager.findKeyPtsSection(1500);
        // 1500 lies after key 1000 with no later key, so the section ends at the limit set above,
        // 2000.
        assertEquals(1000, keys.getStart());
        assertEquals(2000, keys.getEnd());

        // No file: nothing read, and empty paths never reach the natives.
        String missing = new File(tmp.getRoot(), "none.mp4").getPath();
        assertFalse(FFmpegUtil.getVideoPtsInfo(missing).isValid());
        assertEquals(-1, FFmpegUtil.getMediaDuration(missing));
        assertEquals(new Point(0, 0), FFmpegUtil.getVideoSize(""));
        assertEquals(0f, FFmpegUtil.getVideoFPS(null), 0f);
    }
}

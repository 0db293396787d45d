/*
 * Checks the GL colour path in four ways that need no real video: ColorSpaceMatrix's matrices for
 * argument 0 against known BT.601 limited-range values, FrameExtractor's read-back layout,
 * VideoRenderer and YuvPixelReader output, and GlRenderThread's ordering. Two private helpers
 * apply a matrix the way the extractor and the YUV shader do, so the colour test runs on plain
 * arithmetic. Each GL test posts its work to a GlRenderThread and asserts only after stop returns,
 * so values set on the render thread are read once the posted work has run. Results leave the
 * lambdas through one-slot arrays or synchronized lists.
 */
package com.cydelor.codecsdk.base.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.opengl.GLES20;

import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.colorspacelib.ColorSpaceMatrix;
import com.cydelor.opengllib.capture.YuvPixelReader;
import com.cydelor.opengllib.render.GlRenderThread;
import com.cydelor.opengllib.texture.GlTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Parts of the GL path: colour matrices, the read-back conversion, the render thread. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    /** RGB 0..255 to (Y, Cb, Cr) the way FrameExtractor applies the matrix. */
    private static int[] toYuv(float[] m, int r, int g, int b) {
        // Each matrix row k holds three coefficients in m[4k..4k+2] and an offset in m[4k+3] on a
        // 0..1 scale, hence the multiply by 255; black (0, 0, 0) thus yields just round(255 *
        // m[3]) for Y, which must be 16.
        int[] out = new int[3];
        for (int k = 0; k < 3; k++) {
            out[k] = Math.round(m[4 * k + 3] * 255 + m[4 * k] * r + m[4 * k + 1] * g + m[4 * k + 2] * b);
        }
        return out;
    }

    /** (Y, Cb, Cr) 0..1 to RGB the way the YUV shader applies the matrix. */
    private static float[] toRgb(float[] m, float y, float u, float v) {
        float[] out = new float[3];
        for (int k = 0; k < 3; k++) {
            // The offsets sit in column 3 here too, but each is taken off its own input channel (Y
            // by m[3], Cb by m[7], Cr by m[11]) before the row's coefficients apply, so all three
            // inputs are on the 0..1 scale.
            out[k] = m[4 * k] * (y - m[3]) + m[4 * k + 1] * (u - m[7]) + m[4 * k + 2] * (v - m[11]);
        }
        return out;
    }

    @Test
    public void colourMatricesFollowBt601LimitedRange() {
        float[] toYuv = ColorSpaceMatrix.toYCrCbMatrix(0);
        assertArrayEquals(new int[]{16, 128, 128}, toYuv(toYuv, 0, 0, 0));
        assertArrayEquals(new int[]{235, 128, 128}, toYuv(toYuv, 255, 255, 255));
        // Pure red and pure blue check the chroma coefficients, since they push Cr and Cb
        // respectively to 240.
        assertArrayEquals(new int[]{81, 90, 240}, toYuv(toYuv, 255, 0, 0));
        assertArrayEquals(new int[]{41, 240, 110}, toYuv(toYuv, 0, 0, 255));
        // Feeding red's and blue's codes back through toRgbMatrix(0), scaled to 0..1, must recover
        // the primaries within 0.01, so the two matrices undo each other.
        assertArrayEquals(new float[]{1, 0, 0}, toRgb(ColorSpaceMatrix.toRgbMatrix(0), 81 / 255f, 90 / 255f, 240 / 255f), 0.01f);
        assertArrayEquals(new float[]{0, 0, 1}, toRgb(ColorSpaceMatrix.toRgbMatrix(0), 41 / 255f, 240 / 255f, 110 / 255f), 0.01f);
    }

    @Test
    public void frameExtractorGivesYThenInterleavedChromaOfTheReadBack() {
        // No GL context is current on the test thread, so nothing is read back: black, Y 16 and chroma 128.
        FrameExtractor extractor = new FrameExtractor();
        // The 20 x 18 request yields a 16 x 16 frame: 16 * 16 * 3 / 2 = 384 bytes, the first 256 Y
        // and the last 128 chroma.
        byte[] data = extractor.readFrame(1, 20, 18);
        assertEquals(16 * 16 * 3 / 2, data.length);
        for (int i = 0; i < data.length; i++) {
            assertEquals("byte " + i, i < 16 * 16 ? 16 : 128, data[i] & 0xff);
        }
        // With 0 as its first argument readFrame gives null instead of a frame.
        assertNull(new FrameExtractor().readFrame(0, 16, 16));
        // A larger frame after it is read whole.
        assertEquals(32 * 24 * 3 / 2, extractor.readFrame(1, 32, 24).length);
    }

    /**
     * An I420 frame: w * h luma bytes set to y, then w * h / 2 chroma bytes at 128, neutral
     * chroma, so frames differ only in brightness.
     */
    private static VideoFrame i420(int w, int h, int y) {
        VideoFrame frame = new VideoFrame(w, h, 3);
        Arrays.fill(frame.getData(), 0, w * h, (byte) y);
        Arrays.fill(frame.getData(), w * h, w * h * 3 / 2, (byte) 128);
        return frame;
    }

    @Test
    public void videoRendererDrawsALargerI420FrameAfterASmallerOne() {
        GlRenderThread thread = new GlRenderThread();
        thread.start();
        VideoRenderer renderer = new VideoRenderer();
        renderer.setSize(32, 32);
        // One-slot array so the lambda can pass its read-back out to the test thread.
        byte[][] read = new byte[1][];
        thread.post(() -> {
            // Both frames go to one renderer inside one post; Y 16 is black and 235 white in
            // limited range, so any leftover of the small frame would show as low Y in the
            // read-back.
            renderer.render(i420(16, 16, 16));
            renderer.render(i420(32, 32, 235));
            read[0] = new YuvPixelReader().readYuv420(renderer.getTextureId(), 32, 32);
        });
        thread.stop();
        // The second, white frame fills the picture.
        assertNotNull(read[0]);
        for (int i = 0; i < 32 * 32; i++) {
            assertEquals("Y " + i, 235, read[0][i] & 0xff, 3);
        }
    }

    @Test
    public void renderThreadRunsPostsInOrderOffTheCallerAndStops() {
        GlRenderThread thread = new GlRenderThread();
        thread.start();
        // Synchronized because entries are added on the render thread and read on the test thread.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        Thread[] worker = new Thread[1];
        thread.post(() -> {
            worker[0] = Thread.currentThread();
            ran.add("a");
        });
        thread.post(() -> ran.add("b"));
        thread.stop();
        assertEquals(Arrays.asList("a", "b"), ran);
        // The posts ran on a thread other than the caller's, and after stop that thread has ended.
        assertNotSame(Thread.currentThread(), worker[0]);
        assertFalse(worker[0].isAlive());
    }

    @Test
    public void yuvReaderPacksEachSizeWhateverBlendingTheCallerLeftOn() {
        GlRenderThread thread = new GlRenderThread();
        thread.start();
        List<byte[]> read = Collections.synchronizedList(new ArrayList<>());
        List<Boolean> blend = new ArrayList<>();
        thread.post(() -> {
            YuvPixelReader reader = new YuvPixelReader();
            // Alpha blending is switched on before reading, and the later check requires it to
            // still be on, so the reader must neither depend on nor reset the caller's blend
            // state.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // A red texture, read once at 16x16 and then at 32x32 by the same reader.
            for (int size : new int[]{16, 32}) {
                GlTexture red = new GlTexture(false, size, size, GLES20.GL_RGBA);
                red.createTexture();
                ByteBuffer pixels = ByteBuffer.allocateDirect(size * size * 4);
                while (pixels.hasRemaining()) {
                    // putInt writes big-endian by default, so each pixel's RGBA bytes are ff, 00,
                    // 00, ff: opaque pure red.
                    pixels.putInt(0xff0000ff);
                }
                // position(0) rewinds the buffer that the filling loop left at its end.
                red.upload(size, size, GLES20.GL_RGBA, pixels.position(0));
                read.add(reader.readYuv420(red.getTextureId(), size, size));
                red.release();
            }
            blend.add(GLES20.glIsEnabled(GLES20.GL_BLEND));
            reader.release();
        });
        thread.stop();
        assertEquals(List.of(true), blend);
        for (byte[] yuv : read) {
            // For 16 x 16 the array is 384 bytes and area is 256: bytes 0..255 expect red's Y 81,
            // 256..319 its Cb 90 and 320..383 its Cr 240, a planar layout with Cb before Cr;
            // tolerance 1 covers rounding.
            int area = yuv.length * 2 / 3;
            for (int i = 0; i < yuv.length; i++) {
                int expected = i < area ? 81 : i < area * 5 / 4 ? 90 : 240;
                assertEquals("byte " + i + " of " + yuv.length, expected, yuv[i] & 0xff, 1);
            }
        }
        // Each read is sized to its own texture, 384 then 1536 bytes.
        assertEquals(Arrays.asList(16 * 16 * 3 / 2, 32 * 32 * 3 / 2), Arrays.asList(read.get(0).length, read.get(1).length));
    }
}

/*
 * Runs the codec natives end to end. The first test decodes a generated 320 x 240, 25 fps,
 * 2-second clip with audio through NativeDecoder, re-encodes both tracks through
 * NativeEncoderHandle at 192 x 144, and writes each packet from the PacketReceiver callbacks into
 * one NativeMuxer file, which ffprobe and PSNR then check. The muxer is prepared, both encoders
 * prepared, both streams added and the muxer started before any encode, since the video stream's
 * extra data is read from the prepared encoder. The second test covers AudioDecoderFF's chunk pool
 * after a seek, FfmpegVideoDecoder's resume in modes 1 and 0, and MediaSourceParser's audio facts.
 */
package com.cydelor.codecsdk.ffmpeg.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.cydelor.codecsdk.TestMedia;
import com.cydelor.codecsdk.base.bean.AudioInfo;
import com.cydelor.codecsdk.base.bean.TrackInfo;
import com.cydelor.codecsdk.base.codec.VideoDecoder;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.param.EncodeParam;
import com.cydelor.codecsdk.base.util.AudioFormatUtils;
import com.cydelor.codecsdk.ffmpeg.decode.AudioDecoderFF;
import com.cydelor.codecsdk.ffmpeg.decode.FfmpegVideoDecoder;
import com.cydelor.codecsdk.mediacodec.decode.core.extractor.MediaSourceParser;
import com.cydelor.nativecodec.NativeDecoder;
import com.cydelor.nativecodec.NativeMuxer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decode, encode and mux through the codec natives as the FFmpeg classes drive them: the decoder
 * natives fill the app's FrameReceiver, NativeEncoderHandle hands packets to PacketReceiver, whose
 * callback writes them with the muxer natives; ffprobe then reads what was written.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeRoundTripTest {
    /**
     * Output size of the re-encode, smaller than the 320 x 240 source, so the NV21 receiver scales
     * while decoding.
     */
    private static final int W = 192, H = 144;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void decodesReencodesAndMuxesAudioAndVideo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = TestMedia.makeVideo(tmp.getRoot(), 320, 240, 25, 2, true);
        File output = new File(tmp.getRoot(), "out.mp4");
        EncodeParam param = new EncodeParam();
        param.video.width = W;
        param.video.height = H;
        param.video.frameRate = 25;
        param.video.bitrate = 800_000;
        param.audio.sampleRate = 44100;
        param.audio.channels = 2;

        long muxer = NativeMuxer.create(context);
        assertTrue(NativeMuxer.prepare(muxer, output.getPath()));
        // Counts end-of-stream packets from both encoders; one per track makes 2.
        int[] eofs = {0};
        // Kind 2 is used for video and 1 for audio throughout: encoders, TrackInfo and
        // NativeDecoder.create.
        NativeEncoderHandle video = new NativeEncoderHandle(context, 2);
        // The receiver's second argument is one I420 frame at the output size for video, 192 * 144
        // * 3 / 2 = 41472 bytes, against 10000 for audio; an end packet is passed on as null so
        // write counts it instead of muxing it.
        video.registerReceiver(new PacketReceiver(2, W * H * 3 / 2, true,
                packet -> write(muxer, 0, packet.isEof() ? null : packet, eofs)));
        NativeEncoderHandle audio = new NativeEncoderHandle(context, 1);
        audio.registerReceiver(new PacketReceiver(1, 10000, false,
                packet -> write(muxer, 1, packet.isEof() ? null : packet, eofs)));
        assertTrue(video.prepare(param));
        assertTrue(audio.prepare(param));
        TrackInfo videoTrack = new TrackInfo(2);
        videoTrack.width = W;
        videoTrack.height = H;
        videoTrack.frameRate = 25;
        // Sized by getExtraDataSize, which is read only after prepare above.
        videoTrack.extraData = new byte[video.getExtraDataSize()];
        video.getExtraData(videoTrack.extraData);
        TrackInfo audioTrack = new TrackInfo(1);
        audioTrack.sampleRate = 44100;
        audioTrack.channels = 2;
        audioTrack.extraData = AudioFormatUtils.buildCsdData(1, 44100, 2);
        // addStream returns indexes in call order, and these must match the stream numbers 0 and 1
        // the callbacks pass to write.
        assertEquals(0, NativeMuxer.addStream(muxer, videoTrack));
        assertEquals(1, NativeMuxer.addStream(muxer, audioTrack));
        assertTrue(NativeMuxer.startMuxer(muxer));

        // Audio: 1024 stereo 16-bit samples per chunk until the end.
        Object pcm = receiver();
        long audioDecoder = NativeDecoder.create(context, 1);
        NativeDecoder.registerFrameUploader(audioDecoder, pcm);
        assertEquals(0, NativeDecoder.loadRes(audioDecoder, source.getPath()));
        assertEquals(2, NativeDecoder.getChannelCount(audioDecoder));
        assertEquals(0, NativeDecoder.startDecode(audioDecoder));
        // dequeueFrame fills the receiver's front buffer and returns false once no more frames
        // come; each chunk is 1024 samples * 2 channels * 2 bytes = 4096.
        while (NativeDecoder.dequeueFrame(audioDecoder)) {
            byte[] chunk = (byte[]) call(pcm, "getCurrentFrontBuffer");
            assertEquals(4096, chunk.length);
            assertTrue(audio.encode(chunk));
        }
        // isEnd tells a loop that stopped at the end of the stream apart from one that stopped
        // early.
        assertTrue(NativeDecoder.isEnd(audioDecoder));
        // Each encoder's stop is expected to yield its end packet, checked through eofs below.
        audio.stop();

        // Video: each frame looked up by its pts as FfmpegVideoDecoder does, as NV21 at the receiver's size.
        Object nv21 = receiver();
        // initNv21Frame sizes the receiver at 192 x 144, so frames arrive scaled to the output
        // size.
        call(nv21, "initNv21Frame", W, H);
        long videoDecoder = NativeDecoder.create(context, 2);
        NativeDecoder.registerFrameUploader(videoDecoder, nv21);
        NativeDecoder.setFrameCacheCount(videoDecoder, 5);
        assertEquals(0, NativeDecoder.loadRes(videoDecoder, source.getPath()));
        assertEquals(0, NativeDecoder.startDecode(videoDecoder));
        // Frame i sits at i * 40 ms, so 50 frames cover the 2 seconds: 0, 40, ..., 1960.
        for (int i = 0; i < 50; i++) {
            findFrame(videoDecoder, i * 40);
            assertTrue(video.encode(toI420((byte[]) call(nv21, "getCurrentFrontBuffer"))));
        }
        video.stop();
        // Back to the key frame before, then forward to the frame asked for.
        NativeDecoder.seek(videoDecoder, 1205);
        NativeDecoder.flush(videoDecoder);
        findFrame(videoDecoder, 1240);
        NativeDecoder.destroy(videoDecoder);
        NativeDecoder.destroy(audioDecoder);
        NativeMuxer.destroy(muxer);
        video.release();
        audio.release();

        // Both encoders' end packets arrived.
        assertEquals(2, eofs[0]);
        assertEquals("h264", TestMedia.probe(output, "v", "codec_name"));
        assertEquals(W + "", TestMedia.probe(output, "v", "width"));
        assertEquals(H + "", TestMedia.probe(output, "v", "height"));
        assertEquals("25/1", TestMedia.probe(output, "v", "avg_frame_rate"));
        // All 50 encoded frames were muxed.
        assertEquals("50", TestMedia.probe(output, "v", "nb_frames"));
        assertEquals("aac", TestMedia.probe(output, "a", "codec_name"));
        assertEquals("44100", TestMedia.probe(output, "a", "sample_rate"));
        assertEquals("2", TestMedia.probe(output, "a", "channels"));
        // Container duration 2.0 s within 0.1.
        assertEquals(2.0, Double.parseDouble(TestMedia.probe(output, null, "duration")), 0.1);
        // The picture survives: planes and chroma order right, scaled from the source.
        assertTrue(TestMedia.psnr(output, source) > 25);
    }

    @Test
    public void decoderClassesKeepAudioAfterASeekAndAnswerEachResume() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 4-second clip, so after a seek to 1000 ms about 3 s remain: 132300 samples at 44100
        // Hz, some 129 chunks of 1024, more than the 101 read below.
        String path = TestMedia.makeVideo(tmp.getRoot(), 320, 240, 25, 4, true).getPath();

        // After a seek, a full pool (100 chunks) still takes the next chunk once one is read.
        AudioDecoderFF audio = new AudioDecoderFF(context);
        audio.setDataSource(Uri.parse(path));
        audio.seek(1000);
        for (int i = 0; i < 100; i++) {
            // Each decodeFrame adds one chunk; 100 of them fill the pool after the seek.
            assertTrue(audio.decodeFrame());
        }
        // A 101st decodeFrame on its own thread must wait for room; join gives it up to 2 s, and
        // the reads below free a slot so it can finish.
        Thread producer = new Thread(audio::decodeFrame);
        producer.start();
        producer.join(2_000);
        for (int i = 0; i < 101; i++) {
            // All 101 reads must return data, the last being the chunk the producer added once
            // space opened.
            assertNotNull("chunk " + i, audio.readFrame(4096));
        }
        audio.release();
        audio.destroy();

        // A resume in mode 1 is answered on the queue; a resume in mode 0 after it waits for no event.
        FfmpegVideoDecoder video = new FfmpegVideoDecoder(context);
        // Counts onPtsChanged calls, the answer the mode 1 resume is waited for by.
        AtomicInteger resumed = new AtomicInteger();
        video.setCallback(new VideoDecoder.VideoDecoderCallback() {
            public void onPtsChanged(VideoDecoder decoder, long pts) { resumed.incrementAndGet(); }
            public void onProgress(VideoDecoder codec, float progress) { }
            public void onComplete(VideoDecoder codec) { }
            public void onError(VideoDecoder codec, CodecError error) { }
        });
        video.setDataSource(Uri.parse(path));
        video.setMode(1);
        video.setLooping(false);
        // Polls for up to 10 s, idling the main looper each pass so callbacks posted there run,
        // until the first onPtsChanged arrives.
        for (long deadline = System.currentTimeMillis() + 10_000; resumed.get() == 0; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
        }
        video.setMode(0);
        // The mode 0 resume runs on its own thread with a 5 s bound, so a call that waits forever
        // shows as a live thread instead of hanging the test.
        Thread resume = new Thread(() -> video.setLooping(false));
        resume.start();
        resume.join(5_000);
        boolean stuck = resume.isAlive();
        // destroy comes before the assert so the decoder is released even when the resume is
        // stuck.
        video.destroy();
        assertFalse("mode 0 resume still waiting", stuck);

        // The MediaCodec path's parser reads an audio track's rate, channels and duration (ms).
        MediaSourceParser parser = new MediaSourceParser(context, 1);
        parser.prepare(Uri.parse(path), "audio/");
        AudioInfo info = (AudioInfo) parser.getInfo();
        parser.release();
        assertEquals(44100, info.sampleRate);
        assertEquals(2, info.channels);
        // Duration in ms: the 4 s clip within 50.
        assertEquals(4000, info.duration, 50);
    }

    /**
     * A null packet marks end of stream and is only counted; any other packet must be written to
     * the given stream index.
     */
    private static void write(long muxer, int track, com.cydelor.codecsdk.base.bean.Packet packet, int[] eofs) {
        if (packet == null) {
            eofs[0]++;
        } else {
            assertTrue(NativeMuxer.writePacket(muxer, track, packet));
        }
    }

    private static void findFrame(long decoder, long pts) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Retries until the decoder reports the frame at pts, passing 10 as the native's per-try
        // argument; when getPtsRight gives a known value (not negative) below the target, the
        // decoder is flushed before the next try, and the test fails after 10 s.
        while (!NativeDecoder.findFrame(decoder, pts, 10)) {
            int right = NativeDecoder.getPtsRight(decoder);
            if (right >= 0 && right < pts) {
                NativeDecoder.flush(decoder);
            }
            assertTrue("no frame at " + pts, System.currentTimeMillis() < deadline);
            Thread.sleep(1);
        }
        // The decoder must stand exactly on the asked pts, not on a nearby frame.
        assertEquals(pts, NativeDecoder.getCurrentPos(decoder));
    }

    /**
     * NV21 keeps Y then interleaved V, U pairs; I420 wants Y, all U, then all V. With W * H =
     * 27648 and quarter = 6912, U byte 0 comes from nv21[27649] and V byte 0 from nv21[27648].
     */
    private static byte[] toI420(byte[] nv21) {
        byte[] i420 = new byte[W * H * 3 / 2];
        System.arraycopy(nv21, 0, i420, 0, W * H);
        int quarter = W * H / 4;
        for (int i = 0; i < quarter; i++) {
            i420[W * H + i] = nv21[W * H + 2 * i + 1];
            i420[W * H + quarter + i] = nv21[W * H + 2 * i];
        }
        return i420;
    }

    /** The decoder package's FrameReceiver, which FfmpegVideoDecoder and AudioDecoderFF hand the natives. */
    private static Object receiver() throws Exception {
        // Loaded by name and made accessible, so the test can build the decode package's receiver
        // from the encode package.
        Constructor<?> constructor = Class.forName("com.cydelor.codecsdk.ffmpeg.decode.FrameReceiver").getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Picks the first declared method with the name and argument count, ignoring parameter
        // types and inherited methods; with none it throws NoSuchMethodException.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}

/*
 * Coordinates one encoding run. start creates an encoder for each enabled track plus a muxer,
 * wires adapters to them, adds the tracks and starts the muxer. Frames enter through writeFrame
 * and go to the encoder of their type. Packets return through the adapters into handlePacket,
 * which records eof and times, writes to the muxer and reports progress. Once both tracks are at
 * eof, the muxer is stopped and onFinish fires. Errors from encoders or muxer set failed. After a
 * release, failure or cancel, later frames and packets are ignored.
 */
package com.cydelor.codecsdk.base.codec;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cydelor.codecsdk.base.auto.CodecFactory;
import com.cydelor.codecsdk.base.bean.AudioFrame;
import com.cydelor.codecsdk.base.bean.MediaFrame;
import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.TrackInfo;
import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.errors.CommonErrors;
import com.cydelor.codecsdk.base.param.EncodeParam;
import com.cydelor.common.utils.LogUtils;

import java.io.File;
import java.io.IOException;

public abstract class EncodeController {

    private static final String TAG = "IEncodeController";

    protected final Context context;
    protected final Handler handler;

    /**
     * Set only by cancel; read through isStopped.
     */
    protected volatile boolean cancelled;
    /**
     * Package-private so the error adapters can set it; once true, writeFrame returns false and
     * handlePacket drops packets.
     */
    volatile boolean failed;
    /**
     * Set by release and when handlePacket completes the run; cancel and isStopped treat it as
     * terminal.
     */
    private volatile boolean released = false;
    /**
     * Passed to the factory for the video encoder and the muxer; the value 2 also makes
     * handlePacket write samples under lock.
     */
    protected volatile int encoderType;

    protected EncodeCallback callback;
    protected EncodeParam param;

    protected BaseVideoEncoder videoEncoder; // video encoder
    protected BaseEncoder audioEncoder; // audio encoder
    protected Muxer muxer;

    protected EncodeErrorListener errorListener;

    /**
     * Monitor for muxer writes, taken only when encoderType is 2.
     */
    private final byte[] lock = new byte[1]; //Lock write frame
    private boolean videoEof; //Whether the video encoding is complete
    private boolean audioEof; //Whether the audio encoding is complete

    /**
     * Each holds the latest packet time of its track, not a running total, so their sum is the
     * progress value.
     */
    private long videoTimeMs = 0;  //video frame written time
    private long audioTimeMs = 0;  //audio frame written time

    private boolean hasAudio; //Whether there is an audio track
    private boolean hasVideo; //Whether there is a video track

    public EncodeController(Context context) {
        this.context = context.getApplicationContext();

        // Main-looper handler for subclasses; nothing in this class posts to it.
        this.handler = new Handler(Looper.getMainLooper());
    }

    // region Encoding
    static void handlePacket(final EncodeController controller, final Packet packet) {
        if (packet == null || controller.isStopped()) {
            return;
        }

        if (packet.isEof()) {
            if (packet.getType() == 2) { //Video encoding is complete
                controller.videoEof = true;
            }
            if (packet.getType() == 1) { //Audio encoding is complete
                controller.audioEof = true;
            }
        } else {
            if (packet.getType() == 2) {
                // pts is divided by 1000 to give ms; a pts of 2_500_000 becomes 2500.
                controller.videoTimeMs = packet.getPts() / 1_000;

                LogUtils.i(TAG, "mVideoPacketTime: " + controller.videoTimeMs);
            }
            if (packet.getType() == 1) {
                controller.audioTimeMs = packet.getPts() / 1_000;
                LogUtils.i(TAG, "mAudioPacketTime: " + controller.audioTimeMs);
            }

            // For type 2 the muxer writes are serialised on the lock; otherwise they run unlocked
            // and the write time is logged.
            if (controller.encoderType == 2) {
                synchronized (controller.lock) {
                    controller.muxer.writeSample(packet);
                }
            } else {
                long startCount = System.currentTimeMillis();

                controller.muxer.writeSample(packet);
                long endCount = System.currentTimeMillis();

                LogUtils.i(TAG, "writeSampleData cost: " + packet.getType() + " " + (endCount - startCount));
            }

            // Progress is the sum of the two latest times, floored at 1: video 2000 and audio 1800
            // report 3800, and a first packet with pts 0 reports 1.
            final long time = Math.max(1, controller.videoTimeMs + controller.audioTimeMs);
            if (controller.callback != null) {
                controller.callback.onProgress(controller, time);
            }
        }

        // Runs for eof packets too. A track absent at start already has its flag set, so one audio
        // eof can end an audio-only run. Setting released makes every later packet return early.
        if (controller.videoEof && controller.audioEof) {
            controller.muxer.stop();
            controller.released = true;

            if (controller.callback != null) {
                controller.callback.onFinish(controller);
            }
        }
    }

    /**
     * Any one of the three flags ends the run for writeFrame and handlePacket.
     */
    private boolean isStopped() {
        return released || failed || cancelled;
    }

    /**
     * Does nothing if that encoder was never created.
     */
    public void stopAudio() {
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
    }

    public void stopVideo() {
        if (videoEncoder != null) {
            videoEncoder.stop();
        }
    }

    /**
     * Returns the encoder's result. It returns false when the run is stopped, when no encoder
     * exists for the frame's type, or when the type is neither 2 nor 1.
     */
    public boolean writeFrame(final MediaFrame frame) {
        if (isStopped()) {
            return false;
        }

        boolean ret = false;
        if (frame.getType() == 2) {
            final VideoFrame vf = (VideoFrame) frame;
            if (videoEncoder != null) {
                ret = videoEncoder.encodeFrame(vf);
            }
        } else if (frame.getType() == 1) {
            final AudioFrame af = (AudioFrame) frame;
            if (audioEncoder != null) {
                ret = audioEncoder.encodeFrame(af);
            }
        }

        return ret;
    }
    // endregion

    // region Control
    public void cancel() {
        // Makes this method report onCancel at most once, and never after the run finished, failed
        // or was released.
        if (cancelled || released || failed) {
            return;
        }

        cancelled = true;
        if (callback != null) {
            callback.onCancel(this);
        }
    }

    public void release() {

        // Set before teardown, so packets arriving during it are dropped by handlePacket.
        released = true;
        if (videoEncoder != null) {
            videoEncoder.release();
            // Each listener is cleared and each field nulled after its release call, so a second
            // release call skips the teardown and only sets the flag.
            videoEncoder.errorListener = null;
            videoEncoder.packetListener = null;
            videoEncoder = null;
        }

        LogUtils.d(TAG, "addFrame: release ok2: " + hashCode());
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder.setListener(null);
            audioEncoder.packetListener = null;
            audioEncoder = null;
        }

        LogUtils.d(TAG, "addFrame: release ok1: " + hashCode());
        if (muxer != null) {
            muxer.release();
            muxer.setListener(null);
            muxer = null;
        }

        LogUtils.d(TAG, "addFrame: release ok: " + hashCode());
    }

    public int getEncoderType() {
        return encoderType;
    }

    /**
     * Sum of the latest video and audio times in ms, the value handlePacket reports before
     * applying its floor of 1.
     */
    public long getTimeMs() {
        return videoTimeMs + audioTimeMs;
    }
    // endregion

    // region Getters & Setters
    public EncodeParam getParam() {
        return param;
    }

    /**
     * Only the video encoder is paused and resumed; audio encoding is not touched.
     */
    public void pause() {
        if (videoEncoder != null) {
            videoEncoder.onStop();
        }
    }

    public void resume() {
        if (videoEncoder != null) {
            videoEncoder.onStart();
        }
    }

    // endregion

    // region Interact with clients
    protected void notifyCancelled() {
        if (callback != null) {
            callback.onCancel(this);
        }
    }

    /**
     * The error listener is told first, then the callback; neither call checks whether the run has
     * stopped.
     */
    protected void notifyError(CodecError error) {
        if (errorListener != null) {
            errorListener.onStatus(this, error);
        }
        if (callback != null) {
            callback.onError(this, error);
        }
    }

    protected void notifyFinished() {
        if (callback != null) {
            callback.onFinish(this);
        }
    }

    protected void notifyProgress(long progress) {
        // Floors at 1, so a reported progress is never 0 or negative.
        progress = Math.max(1, progress);
        if (callback != null) {
            callback.onProgress(this, progress);
        }
    }

    protected void notifyStarted() {
        if (callback != null) {
            callback.onStart(this);
        }
    }

    // endregion

    // region Setup
    public boolean hasVideo() {
        return hasVideo;
    }

    public void start(EncodeParam param) {

        this.param = param.copy();

        // onStart fires before the parameters are checked, so an invalid param produces onStart
        // followed by onError.
        if (callback != null) {
            callback.onStart(this);
        }

        hasVideo = this.param.video.isEnabled();
        // Audio counts only when both the sample rate and the channel count are positive; 44100 Hz
        // with 0 channels means no audio track.
        hasAudio = this.param.audio.sampleRate > 0 && this.param.audio.channels > 0;

        // With neither track, no encoder or muxer is created and failed stays false.
        if (!hasVideo && !hasAudio) {
            notifyError(CommonErrors.invalidParam);
            return;
        }

        // video encoder
        if (hasVideo) {

            // The video encoder and the muxer use encoderType, while the audio encoder is always
            // requested with 2.
            videoEncoder = CodecFactory.createVideoEncoder(context, encoderType);
            videoEncoder.packetListener = new VideoEncoderPacketAdapter(this);
            videoEncoder.errorListener = new VideoEncoderErrorAdapter(this);

            // Errors raised during prepare or init reach the adapters, which set failed; that flag
            // is checked only after the muxer is set up.
            videoEncoder.prepare(this.param);
        }

        // audio encoder
        if (hasAudio) {
            audioEncoder = CodecFactory.createAudioEncoder(context, 2);
            audioEncoder.packetListener = new AudioEncoderPacketAdapter(this);
            audioEncoder.setListener(new AudioEncoderErrorAdapter(this));

            audioEncoder.init(this.param);
        }

        // muxer
        muxer = CodecFactory.createMuxer(context, encoderType);
        // Muxer errors also mark the controller failed and are reported through notifyError.
        muxer.setListener(new MuxerErrorAdapter(this));

        // If savePath does not name an existing regular file, missing parent directories and an
        // empty file are created. An IOException is only printed, and setup continues.
        final boolean fileExist = !TextUtils.isEmpty(this.param.savePath)
                && (new File(this.param.savePath)).exists()
                && (new File(this.param.savePath)).isFile();

        if (!fileExist) {
            //create dir
            File file = new File(this.param.savePath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        muxer.setOutput(Uri.parse(this.param.savePath));

        if (failed) { // an encoder error was already reported during setup
            audioEof = videoEof = true;
            return;
        }
        final TrackInfo audTrackInfo = hasAudio ? audioEncoder.trackInfo : null;
        // The audio track comes from the encoder's trackInfo field and the video track from
        // getTrackInfo. The video choice rechecks param.video.isEnabled(), which gives the same
        // answer as hasVideo.
        final TrackInfo vidTrackInfo = this.param.video.isEnabled() ? videoEncoder.getTrackInfo() : null;

        // An absent track is marked eof here, so the finish test in handlePacket waits only for
        // tracks that exist.
        if (vidTrackInfo != null) {
            muxer.addTrack(vidTrackInfo);
        } else {
            videoEof = true; //mark eof for no video
        }
        if (audTrackInfo != null) {
            muxer.addTrack(audTrackInfo);
        } else {
            audioEof = true; //mark eof for no audio
        }
        // The muxer is started only after every present track has been added.
        if (vidTrackInfo != null || audTrackInfo != null) {
            muxer.start();
        } else {
            LogUtils.e(TAG, "no valid trackInfos! muxer start error!");
        }
    }

    // endregion

    public void setCallback(EncodeCallback cb) {
        this.callback = cb;
    }

    public void setErrorListener(EncodeErrorListener listener) {
        this.errorListener = listener;
    }

    // region Nested Classes
    public interface EncodeCallback {
        void onStart(EncodeController controller);

        void onProgress(EncodeController controller, long progress);

        void onError(EncodeController controller, CodecError error);

        void onCancel(EncodeController controller);

        void onFinish(EncodeController controller);
    }

    /**
     * Receives each error before the EncodeCallback does, with this controller as the source.
     */
    public interface EncodeErrorListener {
        void onStatus(Object source, CodecError error);
    }

    // endregion
}

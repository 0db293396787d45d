/*
 * Encodes GL textures into H.264 packets. prepare configures the codec with a surface input and
 * fills the track info. Each encodeFrame draws the texture into that surface, swaps it with a
 * timestamp taken from the frame count, then drains ready output. stop signals end of input and
 * drains to the end packet. The EGL context and drawer are made lazily on the first encodeFrame,
 * so the thread of that call owns them and later frames must come from it. SPS and PPS reach the
 * track info only when the codec reports its output format during a drain.
 */
package com.cydelor.codecsdk.mediacodec.encode.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.view.Surface;

import com.cydelor.codecsdk.base.bean.Packet;
import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.codec.BaseVideoEncoder;
import com.cydelor.codecsdk.base.errors.EncoderErrors;
import com.cydelor.codecsdk.base.observable.CodecObservable;
import com.cydelor.codecsdk.base.param.EncodeParam;
import com.cydelor.codecsdk.mediacodec.encode.CodecOutput;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.opengllib.egl.EglCore;
import com.cydelor.opengllib.render2.Texture2dRenderer;
import com.cydelor.opengllib.texture.GlTexture;

import java.nio.ByteBuffer;

/**
 * H.264 encoder over MediaCodec with an input surface: encodeFrame() draws the frame's 2D texture onto
 * that surface through an EGL context shared with the caller's, so it runs on the GL thread.
 * Packets are type 2 with pts in microseconds; release() releases, stop() ends the stream.
 */
public final class MediaCodecVideoEncoder extends BaseVideoEncoder {

    private static final String TAG = "VideoEncoderMC";

    private MediaCodec codec;
    private Surface inputSurface;
    private EglCore eglCore;
    private Texture2dRenderer drawer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final Packet packet = new Packet(2, 0);
    /**
     * Frames drawn so far; the only source of presentation times, since the frame's own timestamp
     * is not used.
     */
    private long frameIndex;

    public MediaCodecVideoEncoder(Context context) {
        super(context);
        observable = CodecObservable.create("Encode-MediaCodec");
        observable.setCodec(this);
    }

    @Override
    public boolean prepare(EncodeParam param) {
        this.encodeParam = param;
        int width = param.video.width;
        int height = param.video.height;
        // A missing bitrate is replaced by an estimate from the size and written back into param,
        // so the caller sees the value used.
        if (param.video.bitrate <= 0) {
            param.video.bitrate = estimateBitrate(width, height);
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, param.video.bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(param.video.frameRate));
            // Requests a key frame about once a second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be made after configure and before start; frames reach the
            // codec only through it, never through input buffers.
            inputSurface = codec.createInputSurface();
            codec.start();
        } catch (Exception e) {
            LogUtils.e(TAG, "prepare: " + e);
            // Frees whatever codec or surface exists so far, leaving codec null so that
            // encodeFrame refuses frames.
            releaseCodec();
            dispatchError(EncoderErrors.mediaCodecPrepare);
            return false;
        }
        trackInfo.width = width;
        trackInfo.height = height;
        trackInfo.bitrate = param.video.bitrate;
        trackInfo.frameRate = param.video.frameRate;
        trackInfo.encoderType = param.video.profile;
        notifyStart();
        return true;
    }

    @Override
    public boolean encodeFrame(VideoFrame frame) {
        if (canceled || codec == null) {
            return false;
        }
        try {
            // The EGL surface wraps the codec's input surface at the encode size; it is made on
            // first use so that it is created on the calling GL thread.
            if (eglCore == null) {
                eglCore = EglCore.create(2);
                eglCore.createSurface(encodeParam.video.width, encodeParam.video.height, inputSurface);
            }
            // Made current on each call so the drawing below targets the encoder's surface,
            // whatever context the caller left current.
            eglCore.makeCurrent();
            if (drawer == null) {
                drawer = new Texture2dRenderer();
                drawer.createProgram();
            }
            // The viewport is reset to the encode size because the caller's viewport may differ.
            GLES20.glViewport(0, 0, encodeParam.video.width, encodeParam.video.height);
            drawer.setTexture(new GlTexture(frame.getTextureId(), false));
            drawer.draw();
            // Pts in nanoseconds from the frame count: at 30 fps, frame 45 gets 45 * 1e9 / 30 =
            // 1.5 s. A rate below 0.5 rounds to 0, and the max turns that into one frame per
            // second.
            eglCore.swapBuffers(frameIndex * 1_000_000_000L / Math.max(1, Math.round(encodeParam.video.frameRate)));
            frameIndex++;
            // A non-blocking drain picks up whatever packets are ready after this frame.
            drain(false);
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "encode: " + e);
            dispatchError(EncoderErrors.mediaCodecProcess);
            return false;
        }
    }

    /**
     * Ends the stream: the last packets and then an end-of-stream packet are sent.
     */
    @Override
    public void stop() {
        if (codec == null || canceled) {
            return;
        }
        try {
            // With a surface input, end of stream is signalled on the codec instead of through a
            // flagged input buffer.
            codec.signalEndOfInputStream();
            // Waits are bounded as in CodecOutput, and the end-of-stream packet is dispatched
            // last.
            drain(true);
        } catch (Exception e) {
            LogUtils.e(TAG, "stop: " + e);
            dispatchError(EncoderErrors.mediaCodecProcess);
        }
    }

    /**
     * Releases the codec and the GL objects; later frames are refused.
     */
    @Override
    public void release() {
        canceled = true;
        // The drawer and the EGL surface go first, because that surface was made on inputSurface,
        // which releaseCodec frees.
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        releaseCodec();
        notifyStop();
    }

    private void releaseCodec() {
        if (codec != null) {
            try {
                // Throws when start never ran, as when prepare failed earlier; the codec is still
                // released below.
                codec.stop();
            } catch (Exception ignored) {
                // not started
            }
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    private void drain(boolean endOfStream) {
        CodecOutput.drain(codec, info, packet, endOfStream, this::dispatchPacket, () -> {
            // For H.264 the codec reports SPS as csd-0 and PPS as csd-1, joined into extraData in
            // that order; for example, 20 and 4 bytes give 24, with PPS starting at offset 20.
            MediaFormat format = codec.getOutputFormat();
            ByteBuffer sps = format.getByteBuffer("csd-0");
            ByteBuffer pps = format.getByteBuffer("csd-1");
            byte[] extra = new byte[sps.remaining() + (pps != null ? pps.remaining() : 0)];
            // duplicate leaves the format's buffers at their positions, so csd0 below still holds
            // all of the SPS.
            sps.duplicate().get(extra, 0, sps.remaining());
            if (pps != null) {
                pps.duplicate().get(extra, sps.remaining(), pps.remaining());
            }
            trackInfo.extraData = extra;
            trackInfo.csd0 = sps;
        });
    }
}

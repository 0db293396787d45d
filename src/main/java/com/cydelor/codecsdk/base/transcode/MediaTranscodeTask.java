/*
 * Sets up and runs one transcode job. The constructor opens a video reader, an audio reader or
 * both on the input, as chosen by encodeType, and settles the output frame rate, channels and
 * sample rate; any of these left at 0 in the parameters falls back to the source's value. run()
 * builds an EncodeParam from those settled values and queues encoder setup and audio start through
 * runOnRenderThread. For video, it then creates the renderer and hands the video reader a list of
 * timestamps to decode. updateTransform, renderFrame and encodeFrame share the renderer and the
 * cached frame. Listener events reach the main thread through post and are dropped once cancelled
 * is set, and release() tears everything down.
 */
package com.cydelor.codecsdk.base.transcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.cydelor.codecsdk.base.auto.CodecFactory;
import com.cydelor.codecsdk.base.bean.AudioInfo;
import com.cydelor.codecsdk.base.bean.VideoFrame;
import com.cydelor.codecsdk.base.bean.VideoInfo;
import com.cydelor.codecsdk.base.codec.AudioExtractor;
import com.cydelor.codecsdk.base.codec.BaseVideoDecoder;
import com.cydelor.codecsdk.base.codec.EncodeController;
import com.cydelor.codecsdk.base.errors.CodecError;
import com.cydelor.codecsdk.base.util.DeviceUtils;
import com.cydelor.codecsdk.base.param.CodecParam;
import com.cydelor.codecsdk.base.param.EncodeParam;
import com.cydelor.codecsdk.base.render.VideoRenderer;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.opengllib.capture.YuvPixelReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 转换视频最基本的处理工作类。功能有：
 * <p>合并调节参数</p>
 * <p>解码视频帧与音频数据</p>
 * <p>编码生成</p>
 */
public final class MediaTranscodeTask extends TranscodeTask {

    private static final String TAG = "MediaTranscodeTask";

    /**
     * The encoder type handed to CodecFactory.createEncoder: 1 tries MediaCodec first.
     */
    final int encoderType;
    /**
     * Source of every setting; read in the constructor and again in run().
     */
    final CodecParam param;
    /**
     * Bound to the main looper, so every listener callback built by the notify methods runs on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    boolean hasVideo;
    private boolean hasAudio;
    private VideoInfo videoInfo;
    private AudioInfo audioInfo;
    private BaseVideoDecoder videoSource;
    AudioExtractor audioSource;
    VideoRenderer renderer;
    volatile boolean paused;

    /**
     * Taken straight from param.video with no fallback, so a width or height of 0 stays 0 in the
     * EncodeParam and the renderer size.
     */
    private int width;
    private int height;
    private float frameRate;
    private int channels;
    private int sampleRate;

    /**
     * Created in run() by EncodeTask; encodeFrame asks it for its type on every call and switches
     * on it.
     */
    EncodeController encoder;
    // 用于编码
    private VideoFrame frame;
    /**
     * Created lazily by the first type-2 encodeFrame and reused after that.
     */
    YuvPixelReader frameConverter;

    public MediaTranscodeTask(Context context, int type, CodecParam param) {
        super(context);

        this.param = param;
        this.encoderType = type;

        // 3 enables both streams, 1 only audio and 2 only video; any other value enables neither,
        // and run() then only queues EncodeTask.
        int encodeType = param.encodeType;
        hasAudio = (encodeType == 3 || encodeType == 1);
        hasVideo = (encodeType == 3 || encodeType == 2);

        String inputPath = param.inputPath;

        if (hasVideo) {
            // 初始化媒体源
            if (DeviceUtils.isSpecialModel()) {
                videoSource = CodecFactory.createCompatVideoReader(appContext, 2, 3);
            } else {
                videoSource = CodecFactory.createVideoReader(appContext, 6);
            }
            videoSource.open(Uri.parse(inputPath));
            videoInfo = videoSource.getVideoInfo();

            float frameRate = param.video.frameRate;
            // A frame rate of 0 means "keep the source rate", rounded, so a 29.97 fps source gives
            // 30.
            if (frameRate == 0) {
                frameRate = Math.round(videoInfo.frameRate);
            }
            this.frameRate = frameRate;

            this.width = param.video.width;
            this.height = param.video.height;
        }

        if (hasAudio) {
            audioSource = CodecFactory.createAudioReader(appContext);
            audioSource.setSource(Uri.parse(inputPath));
            audioInfo = audioSource.getAudioInfo();

            int channels = param.audio.channels;
            // A value of 0 here, and for the sample rate below, keeps the source's value.
            if (channels == 0) {
                channels = audioInfo.channels;
            }
            this.channels = channels;

            int sampleRate = param.audio.sampleRate;
            if (sampleRate == 0) {
                sampleRate = audioInfo.sampleRate;
            }
            this.sampleRate = sampleRate;
        }

    }

    /**
     * Posts a listener event to the main thread; events are dropped once the task is cancelled,
     * so a listener that cancels in its callback hears nothing more.
     */
    private void post(final Runnable event) {
        // cancelled is checked when the runnable runs on the main thread, not when it is posted,
        // so events queued just before a cancel are also dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    event.run();
                }
            }
        });
    }

    static void notifyStart(MediaTranscodeTask task) {
        task.post(new StartCallback(task));
    }

    static void notifyProgress(MediaTranscodeTask task, long time) {
        task.post(new ProgressCallback(task, time));
    }

    static void notifyError(MediaTranscodeTask task, CodecError error) {
        task.post(new ErrorCallback(task, error));
    }

    static void notifyCancel(MediaTranscodeTask task) {
        task.post(new CancelCallback(task));
    }

    static void notifyFinish(MediaTranscodeTask task) {
        task.post(new CompleteCallback(task));
    }

    /**
     * With video, work is posted to the video reader's thread, which renders. Without video, it
     * runs inline on the caller's thread. If hasVideo is set but videoSource is null, the runnable
     * is silently dropped.
     */
    private void runOnRenderThread(Runnable r) {
        if (hasVideo) {
            if (videoSource != null) {
                videoSource.post(r);
            }
        } else {
            r.run();
        }
    }

    public void release() {
        long st = System.currentTimeMillis();
        // Set first so that run() returns early and pending main-thread events are discarded.
        cancelled = true;
        if (encoder != null) {
            encoder.cancel();
        }
        if (audioSource != null) {
            audioSource.cancel();
        }
        if (videoSource != null) {
            videoSource.cancel();
        }

        // Renderer teardown goes through runOnRenderThread, so the textures it frees are touched
        // on the rendering thread. Without video it runs inline here.
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    // 后续操作可能有OpenGL释放纹理
                    renderer.release();
                    renderer = null;
                }

                if (frame != null) {
                    frame = null;
                }
            }
        });

        if (audioSource != null) {
            audioSource.destroy();
            audioSource = null;
        }
        long t1 = System.currentTimeMillis();
        LogUtils.i(TAG, "transcode cost1 : " + (t1 - st));

        long t2 = System.currentTimeMillis();
        LogUtils.i(TAG, "transcode cost2 : " + (t2 - t1));

        if (videoSource != null) {
            videoSource.destroy();
            videoSource = null;
        }
        long t3 = System.currentTimeMillis();
        LogUtils.i(TAG, "transcode cost3 : " + (t3 - t2));

        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        // Measured from t2, so this figure covers both the video source destroy and the encoder
        // release.
        LogUtils.i(TAG, "transcode cost3 : " + (System.currentTimeMillis() - t2));
    }

    /**
     * Each present stream adds its own duration, capped at duration - startTime. With both streams
     * the result is a sum. For example, a span of 10000 - 2000 = 8000, video 6000 and audio 9000
     * gives 6000 + 8000 = 14000.
     */
    public long getDuration() {
        long duration = 0;
        long dur = param.duration - param.startTime;
        if (videoInfo != null) {
            duration += dur < videoInfo.duration ? dur : videoInfo.duration;
        }
        if (audioInfo != null) {
            duration += dur < audioInfo.duration ? dur : audioInfo.duration;
        }
        return duration;
    }

    /**
     * Builds the vertex matrix. With a crop area in normalized 0..1 coordinates, it scales by
     * 1/size and shifts the crop centre to the origin. E.g. crop left 0.25, width 0.5 gives tx = 1
     * - 0.5*2 = 0; a crop at top 0, height 0.5 gives ty = 0.25*2 - 1 = -0.5.
     */
    void updateTransform(float[] transform) {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);

        boolean hasTransform = (transform != null);
        if (hasTransform) {
            renderer.setTextureMatrix(transform);
        }
        RectF region = param.video.cropArea;
        if (region != null) {
            float w = region.width(), h = region.height();
            float tx = 1 - (region.left + w / 2) * 2;
            float ty = (region.top + h / 2) * 2 - 1;
            Matrix.scaleM(matrix, 0, 1 / w, 1 / h, 1);
            Matrix.translateM(matrix, 0, tx, ty, 0);
        }
        // 没有外部变换时上下翻转并按视频旋转角度旋转
        if (!hasTransform) {
            // android.opengl.Matrix multiplies each new operation on the right, so this flip and
            // rotation act on the vertices before the crop scale and shift added above.
            Matrix.scaleM(matrix, 0, 1, -1, 1);
            Matrix.rotateM(matrix, 0, videoInfo.rotation, 0, 0, 1);
        }
        if (renderer != null) {
            renderer.setVertexMatrix(matrix);
        }
    }

    /**
     * Does nothing after release() has nulled the renderer.
     */
    void renderFrame(VideoFrame frame) {
        if (renderer != null) {
            renderer.render(frame);
        }
    }

    /**
     * Reads the renderer's texture id, so the frame must have been rendered first. The cached
     * frame keeps the size chosen on its first use until it is dropped.
     */
    void encodeFrame(final VideoFrame src) {

        // Encoder type 1 takes the rendered texture directly. Type 2 needs the texture read back
        // into bytes.
        if (encoder.getEncoderType() == 1) {
            // 直接传入纹理
            if (frame == null) {
                frame = new VideoFrame(src.getWidth(), src.getHeight(), 2);
            }
            int tex = renderer.getTextureId();
            frame.setTextureId(tex);
        } else if (encoder.getEncoderType() == 2) {
            // 把纹理读成字节数据
            if (frame == null) {
                // 宽高对齐到16的倍数
                frame = new VideoFrame(width / 16 * 16, height / 16 * 16, 3);
            }
            if (frameConverter == null) {
                frameConverter = new YuvPixelReader();
            }
            int tex = renderer.getTextureId();
            byte[] data = frameConverter.readYuv420(tex, frame.getWidth(), frame.getHeight());
            frame.setData(data);
        }

        // For an encoder type other than 1 or 2, the frame may still be null, and nothing is
        // written.
        if (frame != null) {
            // When writeFrame fails, the cached frame is dropped so it is rebuilt for the new
            // encoder type, and the sources are reset.
            if (!encoder.writeFrame(frame)) {

                LogUtils.e(TAG, "硬编码失败了，编码器内部会自动切换到软编码，一切需要从零开");
                // Dropping the frame makes the next call rebuild it for the encoder's new type.
                // Both sources are rewound so that encoding starts over.
                frame = null;
                videoSource.rewind();
                if (audioSource != null) {
                    audioSource.rewind();
                }

            } else {
                if (src.isKeyFrame()) {
                    encoder.stopVideo();
                }
            }
        }

    }

    @Override
    public void run() {
        // A task cancelled before it starts does no work.
        if (cancelled) {
            return;
        }

        final CodecParam param = this.param;
        EncodeParam encodeParam = new EncodeParam();

        encodeParam.video.bitrate = param.video.bitrate;
        encodeParam.video.width = width;
        encodeParam.video.height = height;
        encodeParam.video.frameRate = frameRate;
        encodeParam.savePath = param.outputPath;
        encodeParam.audio.channels = channels;
        encodeParam.audio.sampleRate = sampleRate;
        encodeParam.audio.bitrate = param.audio.bitrate;
        // Both tasks go through the same path, with encoder setup queued ahead of the audio start.
        this.runOnRenderThread(new EncodeTask(this, encodeParam));

        if (hasAudio && audioSource != null) {
            audioSource.setListener(new AudioListener(this));
            this.runOnRenderThread(new StartTask(this));
        }

        // An audio-only job is complete here; everything below needs the video reader and
        // renderer.
        if (!hasVideo) {
            return;
        }

        videoSource.setLoadListener(new FrameCallback(this));
        videoSource.setErrorListener(new DecodeErrorCallback(this));

        renderer = new VideoRenderer();
        renderer.setSize(width, height);

        final Bitmap maskBitmap = param.video.maskBitmap;
        RectF targetArea = param.video.targetArea;
        // The overlay is applied only when both the mask bitmap and its target area are set.
        if (maskBitmap != null && targetArea !=null) {
            renderer.setOverlay(maskBitmap, targetArea);
            renderer.setOverlayEnabled(true);
        }

        // gap is the frame interval in ms, and duration acts as an absolute end time. At 25 fps,
        // gap = 40; a 10000 ms video gives loop = 250. With startTime 2000 and duration 5000, i =
        // 50..125 are kept (ts 2000..5000, 76 stamps), and i = 126 (ts 5040) breaks.
        float gap = 1000f / frameRate;
        int loop = (int) (videoInfo.duration / gap);
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < loop; i++) {
            long ts = (long) (i * gap);
            if (param.startTime <= ts && param.duration >= ts) {
                list.add(ts);
            }
            if (ts > param.duration) {
                break;
            }
        }
        long[] decodeTimestamps = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            decodeTimestamps[i] = list.get(i);
        }
        videoSource.decodeFrames(decodeTimestamps);
    }
}

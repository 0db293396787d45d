/*
 * Plain parameter holder for one export: input and output paths, a start time and duration, and
 * nested video and audio settings that the caller fills in before passing the object on. Its only
 * behaviour is a video validity check and string forms of the settings.
 */
package com.cydelor.codecsdk.base.param;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class CodecParam {

    /** 输入视频路径 */
    public String inputPath;
    /** 输出视频路径 */
    public String outputPath;
    /** 编码模式 */
    public int encodeType = 3;
    /** 临时文件路径 */
    public String tmpFileDir = null;

    public long startTime;       // 导出开始时间
    public long duration;        // 导出时长

    /**
     * Both nested configs are final and created with the object, so callers set their fields in
     * place instead of swapping in new instances.
     */
    public final VideoConfig video = new VideoConfig();
    public final AudioConfig audio = new AudioConfig();

    public static final class VideoConfig {
        /** 输出视频尺寸 */
        public int width;
        public int height;
        /** 输出视频帧率 */
        public float frameRate;
        /** 视频方向 */
        public int rotate = 0;
        /** 码率设置 */
        public int bitrate;
        public int bitRateMode = 0;
        /** 设置编码裁剪区域 */
        public RectF cropArea = null;
        /** 蒙版 */
        public Bitmap maskBitmap = null;
        /** 输出视频的目标区域 */
        public RectF targetArea = null;

        /**
         * Requires a positive size but accepts a frame rate of 0, whereas
         * EncodeVideoParam.isEnabled needs it above 0; rotate and bitrate are not checked at all.
         */
        public final boolean isValid() {
            return width > 0 && height > 0 && frameRate >= 0;
        }

        @Override
        public String toString() {
            // Leaves out maskBitmap and targetArea, so these never appear in the printed form.
            return "Video{" +
                    "width=" + width +
                    ", height=" + height +
                    ", frameRate=" + frameRate +
                    ", rotate=" + rotate +
                    ", bitrate=" + bitrate +
                    ", bitRateMode=" + bitRateMode +
                    ", cropArea=" + cropArea +
                    '}';
        }
    }

    public static final class AudioConfig {

        public int sampleRate;
        public int channels;
        public int bitrate = 128000;

        @Override
        public String toString() {
            return "Audio{" +
                    "sampleRate=" + sampleRate +
                    ", channels=" + channels +
                    ", bitrate=" + bitrate +
                    '}';
        }
    }
}

/*
 * Serializable set of encoder settings: a save path, a temp directory, and nested video and audio
 * parameters. copy builds an independent duplicate so one configuration can be adjusted without
 * touching another. isEnabled on the video part reports whether the video settings are usable.
 */
package com.cydelor.codecsdk.base.param;

import java.io.Serializable;

/**
 * 编码参数
 */
public class EncodeParam implements Serializable {

    public String savePath;                         // 保存路径
    public String tmpFileDir = null;                // 编码临时文件路径

    public final EncodeVideoParam video = new EncodeVideoParam();

    public final EncodeAudioParam audio = new EncodeAudioParam();

    /**
     * Copies field by field into fresh nested objects; every field is a String or primitive, so
     * changing the copy's video.width from 1280 to 720 leaves this object's width at 1280. A field
     * added to the nested classes must also be added here, or the copy keeps that field's default.
     */
    public EncodeParam copy() {
        EncodeParam param = new EncodeParam();

        param.savePath = savePath;
        param.tmpFileDir = tmpFileDir;
        param.video.width = video.width;
        param.video.height = video.height;
        param.video.frameRate = video.frameRate;
        param.video.rotate = video.rotate;
        param.video.bitrate = video.bitrate;
        param.video.bitRateMode = video.bitRateMode;
        param.video.profile = video.profile;
        param.audio.sampleRate = audio.sampleRate;
        param.audio.channels = audio.channels;
        param.audio.bitrate = audio.bitrate;

        return param;
    }

    @Override
    public String toString() {
        return "EncodeParam{" +
                "savePath='" + savePath + '\'' +
                ", tmpFileDir='" + tmpFileDir + '\'' +
                ", video=" + video +
                ", audio=" + audio +
                '}';
    }

    public static final class EncodeVideoParam {

        public int width;
        public int height;
        public float frameRate;
        /** 视频方向 */
        public int rotate = 0;
        /** 码率设置 */
        public int bitrate;
        public int bitRateMode = 0;
        /** 视频编码等级 */
        public int profile = 1;

        /**
         * All three must be positive: a 1920x1080 config with frameRate 0 is not enabled.
         */
        public final boolean isEnabled() {
            return width > 0 && height > 0 && frameRate > 0;
        }

        @Override
        public String toString() {
            // profile is not printed, so two configs that differ only in profile give the same
            // string.
            return "Video{" +
                    "width=" + width +
                    ", height=" + height +
                    ", frameRate=" + frameRate +
                    ", rotate=" + rotate +
                    ", bitrate=" + bitrate +
                    ", bitRateMode=" + bitRateMode +
                    '}';
        }
    }

    public static final class EncodeAudioParam {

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

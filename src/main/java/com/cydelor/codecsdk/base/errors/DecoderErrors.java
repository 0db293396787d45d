/*
 * Decoder error constants. Interface fields are implicitly public static final, so each code is
 * one shared instance. The FFmpeg group uses 101 and 102 for initialisation.
 */
package com.cydelor.codecsdk.base.errors;

public interface DecoderErrors {

    CodecError ffmpegVideoInit = CodecError.create(101, "FFmpeg视频解码初始化失败");
    CodecError ffmpegAudioInit = CodecError.create(102, "FFmpeg音频解码初始化失败");

    /**
     * The MediaCodec group runs from 500 to 504. 500 is the fallback case named by the field.
     */
    CodecError mediaCodecVideoFallback = CodecError.create(500, "MediaCodec视频解码失败转软解");
    CodecError mediaCodecExtractInit = CodecError.create(501, "MediaCodec视频解码初始化Extract失败");
    CodecError mediaCodecNoVideoTrack = CodecError.create(502, "MediaCodec视频解码初始化找不到视频轨道");
    CodecError mediaCodecConfig = CodecError.create(503, "MediaCodec视频解码config失败");
    CodecError mediaCodecDequeue = CodecError.create(504, "MediaCodec视频解码dequeueInputbuffer/dequeueOutputBuffer失败");

}

/*
 * Encoder error constants, each one shared instance: FFmpeg codes 1002 to 1005 cover prepare,
 * processing and adding frames.
 */
package com.cydelor.codecsdk.base.errors;

public interface EncoderErrors {

    CodecError ffmpegVideoPrepare = CodecError.create(1002, "FFmpeg视频编码prepare失败");
    CodecError ffmpegVideoProcess = CodecError.create(1003, "FFmpeg视频编码过程失败");
    CodecError ffmpegAudioPrepare = CodecError.create(1004, "FFmpeg音频编码prepare失败");
    CodecError ffmpegAudioAddFrame = CodecError.create(1005, "FFmpeg音频编码addFrame失败");

    /**
     * The MediaCodec group uses 1500 for fallback, then 1502 to 1504 for prepare, processing and
     * buffer overflow.
     */
    CodecError mediaCodecVideoFallback = CodecError.create(1500, "MediaCodec视频编码失败转软编");
    CodecError mediaCodecPrepare = CodecError.create(1502, "MediaCodec视频编码prepare失败");
    CodecError mediaCodecProcess = CodecError.create(1503, "MediaCodec视频编码过程失败");
    CodecError mediaCodecBufferOverflow = CodecError.create(1504, "MediaCodec视频编码BufferOverflow");

}

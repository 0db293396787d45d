/*
 * Muxer error constants for two backends. Each of the steps prepare, addTrack, start and write has
 * one code per backend.
 */
package com.cydelor.codecsdk.base.errors;

public interface MuxerErrors {

    CodecError ffmpegMuxerPrepare = CodecError.create(3002, "FFmpeg muxer prepare失败");
    CodecError ffmpegMuxerAddTrack = CodecError.create(3003, "FFmpeg muxer addTrack失败");
    CodecError ffmpegMuxerStart = CodecError.create(3004, "FFmpeg muxer start失败");
    CodecError ffmpegMuxerWrite = CodecError.create(3005, "FFmpeg muxer write失败");

    /**
     * Each MediaMuxer code equals the FFmpeg code for the same step plus 503, e.g. prepare 3002
     * becomes 3505.
     */
    CodecError mediaMuxerPrepare = CodecError.create(3505, "MediaMuxer prepare失败");
    CodecError mediaMuxerAddTrack = CodecError.create(3506, "MediaMuxer addTrack失败");
    CodecError mediaMuxerStart = CodecError.create(3507, "MediaMuxer start失败");
    CodecError mediaMuxerWrite = CodecError.create(3508, "MediaMuxer write失败");

}

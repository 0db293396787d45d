/* Stand-in for the probe natives of com.cydelor.nativecodec.NativeMediaEditor (libCodecEngine),
   answered by Debian's libavformat. */
#include "common.h"

JNIEXPORT void JNICALL Java_com_cydelor_nativecodec_NativeMediaEditor_initFFMpeg(JNIEnv *env, jclass cls) {
    av_log_set_level(AV_LOG_ERROR);
}

static AVStream *best_stream(AVFormatContext *fmt, enum AVMediaType type) {
    int i = av_find_best_stream(fmt, type, -1, -1, NULL, 0);
    return i >= 0 ? fmt->streams[i] : NULL;
}

/* sizeArray gets width then height of the video stream. */
JNIEXPORT jboolean JNICALL Java_com_cydelor_nativecodec_NativeMediaEditor_getVideoSize(JNIEnv *env, jclass cls,
        jstring path, jintArray sizeArray) {
    AVFormatContext *fmt = open_media(env, path);
    AVStream *st = fmt ? best_stream(fmt, AVMEDIA_TYPE_VIDEO) : NULL;
    if (st && sizeArray && (*env)->GetArrayLength(env, sizeArray) >= 2) {
        jint size[2] = {st->codecpar->width, st->codecpar->height};
        (*env)->SetIntArrayRegion(env, sizeArray, 0, 2, size);
    }
    avformat_close_input(&fmt);
    return st != NULL;
}

JNIEXPORT jfloat JNICALL Java_com_cydelor_nativecodec_NativeMediaEditor_getVideoFPS(JNIEnv *env, jclass cls, jstring path) {
    AVFormatContext *fmt = open_media(env, path);
    AVStream *st = fmt ? best_stream(fmt, AVMEDIA_TYPE_VIDEO) : NULL;
    float fps = 0;
    if (st) fps = (float) av_q2d(st->avg_frame_rate.den ? st->avg_frame_rate : st->r_frame_rate);
    avformat_close_input(&fmt);
    return fps;
}

/* FFmpeg's AVCodecID of the audio stream (AV_CODEC_ID_AAC for AAC), -1 without one. */
JNIEXPORT jint JNICALL Java_com_cydelor_nativecodec_NativeMediaEditor_detechAudioCodecID(JNIEnv *env, jclass cls, jstring path) {
    AVFormatContext *fmt = open_media(env, path);
    AVStream *st = fmt ? best_stream(fmt, AVMEDIA_TYPE_AUDIO) : NULL;
    jint id = st ? (jint) st->codecpar->codec_id : -1;
    avformat_close_input(&fmt);
    return id;
}

/* In ms; -1 when the file cannot be read. */
JNIEXPORT jlong JNICALL Java_com_cydelor_nativecodec_NativeMediaEditor_getMediaDuration(JNIEnv *env, jclass cls, jstring path) {
    AVFormatContext *fmt = open_media(env, path);
    jlong ms = fmt ? stream_duration_ms(fmt, NULL) : -1;
    avformat_close_input(&fmt);
    return ms;
}

/* Calls info.addPtsDts(pts ms, dts ms, key) for every video packet in file order, then info.notifyFinish(). */
JNIEXPORT jboolean JNICALL Java_com_cydelor_nativecodec_NativeMediaEditor_getVideoPtsInfo(JNIEnv *env, jclass cls,
        jstring path, jobject info) {
    AVFormatContext *fmt = open_media(env, path);
    AVStream *st = fmt ? best_stream(fmt, AVMEDIA_TYPE_VIDEO) : NULL;
    if (!st || !info) {
        avformat_close_input(&fmt);
        return JNI_FALSE;
    }
    jclass c = (*env)->GetObjectClass(env, info);
    jmethodID add = (*env)->GetMethodID(env, c, "addPtsDts", "(FFZ)V");
    jmethodID finish = (*env)->GetMethodID(env, c, "notifyFinish", "()V");
    AVPacket *pkt = av_packet_alloc();
    while (av_read_frame(fmt, pkt) >= 0 && !(*env)->ExceptionCheck(env)) {
        if (pkt->stream_index == st->index) {
            int64_t dts = ts_ms(pkt->dts, st->time_base);
            int64_t pts = pkt->pts == AV_NOPTS_VALUE ? dts : ts_ms(pkt->pts, st->time_base);
            (*env)->CallVoidMethod(env, info, add, (jfloat) pts, (jfloat) dts,
                                   (jboolean) ((pkt->flags & AV_PKT_FLAG_KEY) != 0));
        }
        av_packet_unref(pkt);
    }
    av_packet_free(&pkt);
    avformat_close_input(&fmt);
    if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
    (*env)->CallVoidMethod(env, info, finish);
    return JNI_TRUE;
}

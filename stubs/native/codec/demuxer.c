/* Stand-in for the demuxer natives of com.cydelor.nativecodec.NativeDemuxer (libCodecEngine), reading
   with Debian's libavformat. readSampleData fills the Packet with the next sample of the file's video
   (type 2, H.264/HEVC with start codes as Android's MediaExtractor gives them) or audio (type 1) track:
   its bytes at offset of its direct buffer, size, pts/dts in µs, flag 1 = key frame; at the end size is
   -1 and it returns false. seekTo takes ms and goes to the key frame before. */
#include "common.h"

typedef struct {
    AVFormatContext *fmt;
    int video, audio;
    AVPacket *pkt;
    AVBSFContext *bsf;
} Demux;

#define DMX(h) HANDLE(Demux, h)
#define FN(name) Java_com_cydelor_nativecodec_NativeDemuxer_##name

JNIEXPORT jlong JNICALL FN(init)(JNIEnv *env, jclass cls, jobject context) {
    Demux *d = calloc(1, sizeof(Demux));
    d->pkt = av_packet_alloc();
    return (jlong) (intptr_t) d;
}

JNIEXPORT jboolean JNICALL FN(openFile)(JNIEnv *env, jclass cls, jlong h, jstring path) {
    Demux *d = DMX(h);
    if (d->fmt || !(d->fmt = open_media(env, path))) return JNI_FALSE;
    d->video = av_find_best_stream(d->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    d->audio = av_find_best_stream(d->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    if (d->video >= 0) {
        AVStream *st = d->fmt->streams[d->video];
        const char *name = st->codecpar->codec_id == AV_CODEC_ID_H264 ? "h264_mp4toannexb"
                         : st->codecpar->codec_id == AV_CODEC_ID_HEVC ? "hevc_mp4toannexb" : NULL;
        if (name && av_bsf_alloc(av_bsf_get_by_name(name), &d->bsf) == 0) {
            avcodec_parameters_copy(d->bsf->par_in, st->codecpar);
            d->bsf->time_base_in = st->time_base;
            if (av_bsf_init(d->bsf) < 0) av_bsf_free(&d->bsf);
        }
    }
    return d->video >= 0 || d->audio >= 0;
}

JNIEXPORT jboolean JNICALL FN(readSampleData)(JNIEnv *env, jclass cls, jlong h, jobject packet) {
    Demux *d = DMX(h);
    if (!packet) return JNI_FALSE;
    jclass c = (*env)->GetObjectClass(env, packet);
    jfieldID size = (*env)->GetFieldID(env, c, "size", "I");
    AVPacket *p = d->pkt;
    int ok = 0;
    while (d->fmt && !ok && av_read_frame(d->fmt, p) >= 0) {
        if (p->stream_index == d->video && d->bsf) {
            ok = av_bsf_send_packet(d->bsf, p) == 0 && av_bsf_receive_packet(d->bsf, p) == 0;
        } else {
            ok = p->stream_index == d->video || p->stream_index == d->audio;
        }
        if (!ok) av_packet_unref(p);
    }
    if (!ok) {
        (*env)->SetIntField(env, packet, size, -1);
        return JNI_FALSE;
    }
    AVRational tb = d->fmt->streams[p->stream_index]->time_base;
    jobject buf = (*env)->GetObjectField(env, packet, (*env)->GetFieldID(env, c, "buffer", "Ljava/nio/ByteBuffer;"));
    jint offset = (*env)->GetIntField(env, packet, (*env)->GetFieldID(env, c, "offset", "I"));
    uint8_t *dst = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong room = dst ? (*env)->GetDirectBufferCapacity(env, buf) - offset : 0;
    jint n = (jint) FFMAX(0, FFMIN(room, p->size));
    if (n > 0) memcpy(dst + offset, p->data, n);
    (*env)->SetIntField(env, packet, size, n);
    (*env)->SetIntField(env, packet, (*env)->GetFieldID(env, c, "type", "I"), p->stream_index == d->video ? 2 : 1);
    (*env)->SetIntField(env, packet, (*env)->GetFieldID(env, c, "flag", "I"), (p->flags & AV_PKT_FLAG_KEY) ? 1 : 0);
    int64_t dts = p->dts == AV_NOPTS_VALUE ? p->pts : p->dts;
    (*env)->SetLongField(env, packet, (*env)->GetFieldID(env, c, "pts", "J"),
                         av_rescale_q(p->pts == AV_NOPTS_VALUE ? dts : p->pts, tb, US));
    (*env)->SetLongField(env, packet, (*env)->GetFieldID(env, c, "dts", "J"), av_rescale_q(dts, tb, US));
    av_packet_unref(p);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(seekTo)(JNIEnv *env, jclass cls, jlong h, jlong ms) {
    Demux *d = DMX(h);
    if (!d->fmt) return;
    av_seek_frame(d->fmt, -1, av_rescale_q(ms, MS, AV_TIME_BASE_Q), AVSEEK_FLAG_BACKWARD);
    if (d->bsf) av_bsf_flush(d->bsf);
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls, jlong h) {
    Demux *d = DMX(h);
    av_bsf_free(&d->bsf);
    av_packet_free(&d->pkt);
    avformat_close_input(&d->fmt);
    free(d);
}

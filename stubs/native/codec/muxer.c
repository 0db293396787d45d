/* Stand-in for the muxer natives of com.cydelor.nativecodec.NativeMuxer (libCodecEngine), writing with
   Debian's libavformat (format from the file name, mp4 when it names none). addStream takes a TrackInfo
   (type 2: H.264 video, type 1: AAC audio; extraData or csd0 as the codec header) and may come before or
   after prepare(path); startMuxer writes the header, writePacket takes a Packet whose data is the
   AVPacket at internalPtr when set, else size bytes at offset of its direct buffer (pts/dts in µs, flag 1
   = key frame); destroy writes the trailer. */
#include "common.h"

#define MAX_TRACKS 4

typedef struct {
    int type, width, height, bitrate, sample_rate, channels;
    float frame_rate;
    uint8_t *extra;
    int extra_size;
} Track;

typedef struct {
    char *path;
    AVFormatContext *oc;
    int started, count;
    Track tracks[MAX_TRACKS];
    pthread_mutex_t lock;
} Mux;

#define MUX(h) HANDLE(Mux, h)
#define FN(name) Java_com_cydelor_nativecodec_NativeMuxer_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass cls, jobject context) {
    Mux *m = calloc(1, sizeof(Mux));
    pthread_mutex_init(&m->lock, NULL);
    return (jlong) (intptr_t) m;
}

JNIEXPORT jint JNICALL FN(addStream)(JNIEnv *env, jclass cls, jlong h, jobject info) {
    Mux *m = MUX(h);
    if (!info || m->started || m->count >= MAX_TRACKS) return -1;
    jclass c = (*env)->GetObjectClass(env, info);
#define INT(name) (*env)->GetIntField(env, info, (*env)->GetFieldID(env, c, name, "I"))
    Track *t = &m->tracks[m->count];
    t->type = INT("type");
    t->width = INT("width");
    t->height = INT("height");
    t->bitrate = INT("bitrate");
    t->sample_rate = INT("sampleRate");
    t->channels = INT("channels");
#undef INT
    t->frame_rate = (*env)->GetFloatField(env, info, (*env)->GetFieldID(env, c, "frameRate", "F"));
    if (t->type != 1 && t->type != 2) return -1;
    jbyteArray extra = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, c, "extraData", "[B"));
    jobject csd0 = (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, c, "csd0", "Ljava/nio/ByteBuffer;"));
    void *csd = csd0 ? (*env)->GetDirectBufferAddress(env, csd0) : NULL;
    if (extra) t->extra_size = (*env)->GetArrayLength(env, extra);
    else if (csd) t->extra_size = (int) (*env)->GetDirectBufferCapacity(env, csd0);
    if (t->extra_size > 0) {
        t->extra = av_mallocz(t->extra_size + AV_INPUT_BUFFER_PADDING_SIZE);
        if (extra) (*env)->GetByteArrayRegion(env, extra, 0, t->extra_size, (jbyte *) t->extra);
        else memcpy(t->extra, csd, t->extra_size);
    }
    return m->count++;
}

JNIEXPORT jboolean JNICALL FN(prepare)(JNIEnv *env, jclass cls, jlong h, jstring path) {
    Mux *m = MUX(h);
    if (!path || m->started) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    free(m->path);
    m->path = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return m->path[0] != 0;
}

JNIEXPORT jboolean JNICALL FN(startMuxer)(JNIEnv *env, jclass cls, jlong h) {
    Mux *m = MUX(h);
    if (!m->path || m->started || m->count == 0) return JNI_FALSE;
    const char *name = av_guess_format(NULL, m->path, NULL) ? NULL : "mp4";
    if (avformat_alloc_output_context2(&m->oc, NULL, name, m->path) < 0) return JNI_FALSE;
    for (int i = 0; i < m->count; i++) {
        Track *t = &m->tracks[i];
        AVStream *st = avformat_new_stream(m->oc, NULL);
        AVCodecParameters *par = st->codecpar;
        par->bit_rate = t->bitrate;
        if (t->type == 2) {
            par->codec_type = AVMEDIA_TYPE_VIDEO;
            par->codec_id = AV_CODEC_ID_H264;
            par->width = t->width;
            par->height = t->height;
            st->time_base = (AVRational) {1, 90000};
            if (t->frame_rate > 0) st->avg_frame_rate = av_d2q(t->frame_rate, 100000);
        } else {
            par->codec_type = AVMEDIA_TYPE_AUDIO;
            par->codec_id = AV_CODEC_ID_AAC;
            par->sample_rate = t->sample_rate;
            par->frame_size = 1024;
            av_channel_layout_default(&par->ch_layout, t->channels);
            st->time_base = (AVRational) {1, t->sample_rate > 0 ? t->sample_rate : 44100};
        }
        if (t->extra) {
            par->extradata = av_mallocz(t->extra_size + AV_INPUT_BUFFER_PADDING_SIZE);
            memcpy(par->extradata, t->extra, t->extra_size);
            par->extradata_size = t->extra_size;
        }
    }
    if (avio_open(&m->oc->pb, m->path, AVIO_FLAG_WRITE) < 0 || avformat_write_header(m->oc, NULL) < 0) {
        avio_closep(&m->oc->pb);
        avformat_free_context(m->oc);
        m->oc = NULL;
        return JNI_FALSE;
    }
    m->started = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(writePacket)(JNIEnv *env, jclass cls, jlong h, jint index, jobject packet) {
    Mux *m = MUX(h);
    if (!m->started || !packet || index < 0 || index >= m->count) return JNI_FALSE;
    jclass c = (*env)->GetObjectClass(env, packet);
    AVPacket *src = (AVPacket *) (intptr_t) (*env)->GetLongField(env, packet, (*env)->GetFieldID(env, c, "internalPtr", "J"));
    jlong pts = (*env)->GetLongField(env, packet, (*env)->GetFieldID(env, c, "pts", "J"));
    jlong dts = (*env)->GetLongField(env, packet, (*env)->GetFieldID(env, c, "dts", "J"));
    jint flag = (*env)->GetIntField(env, packet, (*env)->GetFieldID(env, c, "flag", "I"));
    jint size = (*env)->GetIntField(env, packet, (*env)->GetFieldID(env, c, "size", "I"));
    const uint8_t *data = NULL;
    if (src) {
        data = src->data;
        size = src->size;
    } else {
        jobject buf = (*env)->GetObjectField(env, packet, (*env)->GetFieldID(env, c, "buffer", "Ljava/nio/ByteBuffer;"));
        jint offset = (*env)->GetIntField(env, packet, (*env)->GetFieldID(env, c, "offset", "I"));
        uint8_t *base = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
        if (base && offset >= 0 && offset + (jlong) size <= (*env)->GetDirectBufferCapacity(env, buf)) data = base + offset;
    }
    if (!data || size <= 0) return JNI_FALSE;
    AVPacket *pkt = av_packet_alloc();
    if (av_new_packet(pkt, size) < 0) {
        av_packet_free(&pkt);
        return JNI_FALSE;
    }
    memcpy(pkt->data, data, size);
    pthread_mutex_lock(&m->lock);
    AVStream *st = m->oc->streams[index];
    pkt->stream_index = index;
    pkt->pts = av_rescale_q(pts, US, st->time_base);
    pkt->dts = av_rescale_q(dts, US, st->time_base);
    if (flag & 1) pkt->flags |= AV_PKT_FLAG_KEY;
    int r = av_interleaved_write_frame(m->oc, pkt);
    pthread_mutex_unlock(&m->lock);
    av_packet_free(&pkt);
    return r >= 0;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls, jlong h) {
    Mux *m = MUX(h);
    if (m->oc) {
        if (m->started) av_write_trailer(m->oc);
        avio_closep(&m->oc->pb);
        avformat_free_context(m->oc);
    }
    for (int i = 0; i < m->count; i++) av_free(m->tracks[i].extra);
    free(m->path);
    pthread_mutex_destroy(&m->lock);
    free(m);
}

/* Stand-in for the encoder natives of com.cydelor.nativecodec.NativeEncoder (libCodecEngine), encoding
   with Debian's libavcodec: type 2 takes I420 frames (Y, U, V planes of the prepared size) into H.264
   (libx264, constant frame rate from Param.frameRate), type 1 takes 16-bit interleaved PCM into AAC.
   Every packet goes to the PacketReceiver: receivePacket(pts µs, dts µs, size, flag 1 = key frame),
   then the bytes into the returned buffer or, when it isUsePtr, receivePacketPtr(address of the
   AVPacket, valid until notifyUpload returns), then notifyUpload. stop drains the encoder, then
   setEOF(true) and notifyUpload. */
#include "common.h"

typedef struct {
    int type; /* 1 audio, 2 video */
    AVCodecContext *enc;
    AVFrame *frame;
    AVPacket *pkt;
    jobject receiver;
    jmethodID recv, ptr, eof, notify, use_ptr;
    int64_t next_pts;
    SwrContext *swr;
    AVAudioFifo *fifo;
    int stopped;
} Enc;

#define ENC(h) HANDLE(Enc, h)
#define FN(name) Java_com_cydelor_nativecodec_NativeEncoder_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass cls, jobject context, jint type) {
    Enc *e = calloc(1, sizeof(Enc));
    e->type = type;
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL FN(registerUploader)(JNIEnv *env, jclass cls, jlong h, jobject uploader) {
    Enc *e = ENC(h);
    if (e->receiver) (*env)->DeleteGlobalRef(env, e->receiver);
    e->receiver = uploader ? (*env)->NewGlobalRef(env, uploader) : NULL;
    if (!uploader) return;
    jclass c = (*env)->GetObjectClass(env, uploader);
    e->recv = (*env)->GetMethodID(env, c, "receivePacket", "(JJII)Ljava/nio/ByteBuffer;");
    e->ptr = (*env)->GetMethodID(env, c, "receivePacketPtr", "(J)V");
    e->eof = (*env)->GetMethodID(env, c, "setEOF", "(Z)V");
    e->notify = (*env)->GetMethodID(env, c, "notifyUpload", "()V");
    e->use_ptr = (*env)->GetMethodID(env, c, "isUsePtr", "()Z");
}

JNIEXPORT jboolean JNICALL FN(prepare)(JNIEnv *env, jclass cls, jlong h, jobject param) {
    Enc *e = ENC(h);
    if (e->enc || !param) return JNI_FALSE;
    jclass c = (*env)->GetObjectClass(env, param);
#define INT(name) (*env)->GetIntField(env, param, (*env)->GetFieldID(env, c, name, "I"))
    const AVCodec *codec;
    if (e->type == 2) {
        codec = avcodec_find_encoder_by_name("libx264");
        if (!codec) codec = avcodec_find_encoder(AV_CODEC_ID_H264);
        if (!codec) return JNI_FALSE;
        e->enc = avcodec_alloc_context3(codec);
        float fps = (*env)->GetFloatField(env, param, (*env)->GetFieldID(env, c, "frameRate", "F"));
        AVRational rate = av_d2q(fps > 0 ? fps : 30, 100000);
        e->enc->width = INT("srcWidth");
        e->enc->height = INT("srcHeight");
        e->enc->pix_fmt = AV_PIX_FMT_YUV420P;
        e->enc->framerate = rate;
        e->enc->time_base = av_inv_q(rate);
        e->enc->bit_rate = INT("videoBitrate");
        e->enc->gop_size = (int) (av_q2d(rate) + 0.5);
        e->enc->max_b_frames = 0;
        if (INT("videoBitrateMode") == 2) { /* constant bitrate */
            e->enc->rc_max_rate = e->enc->bit_rate;
            e->enc->rc_buffer_size = (int) e->enc->bit_rate;
        }
        av_opt_set(e->enc->priv_data, "preset", "veryfast", 0);
    } else {
        codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
        if (!codec) return JNI_FALSE;
        e->enc = avcodec_alloc_context3(codec);
        e->enc->sample_fmt = AV_SAMPLE_FMT_FLTP;
        e->enc->sample_rate = INT("sampleRate");
        av_channel_layout_default(&e->enc->ch_layout, INT("channels"));
        e->enc->bit_rate = INT("audioBitrate");
        e->enc->time_base = (AVRational) {1, e->enc->sample_rate > 0 ? e->enc->sample_rate : 1};
    }
#undef INT
    e->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(e->enc, codec, NULL) < 0) {
        avcodec_free_context(&e->enc);
        return JNI_FALSE;
    }
    e->frame = av_frame_alloc();
    e->pkt = av_packet_alloc();
    if (e->type == 2) {
        e->frame->format = e->enc->pix_fmt;
        e->frame->width = e->enc->width;
        e->frame->height = e->enc->height;
    } else {
        e->frame->format = e->enc->sample_fmt;
        e->frame->nb_samples = e->enc->frame_size;
        e->frame->sample_rate = e->enc->sample_rate;
        av_channel_layout_copy(&e->frame->ch_layout, &e->enc->ch_layout);
        swr_alloc_set_opts2(&e->swr, &e->enc->ch_layout, e->enc->sample_fmt, e->enc->sample_rate,
                            &e->enc->ch_layout, AV_SAMPLE_FMT_S16, e->enc->sample_rate, 0, NULL);
        e->fifo = av_audio_fifo_alloc(e->enc->sample_fmt, e->enc->ch_layout.nb_channels, 2 * e->enc->frame_size);
        if (swr_init(e->swr) < 0) return JNI_FALSE;
    }
    return av_frame_get_buffer(e->frame, 0) == 0;
}

JNIEXPORT jint JNICALL FN(getExtraDataSize)(JNIEnv *env, jclass cls, jlong h) {
    return ENC(h)->enc ? ENC(h)->enc->extradata_size : -1;
}

JNIEXPORT void JNICALL FN(getExtraData)(JNIEnv *env, jclass cls, jlong h, jbyteArray data) {
    AVCodecContext *enc = ENC(h)->enc;
    if (enc && data)
        (*env)->SetByteArrayRegion(env, data, 0, FFMIN(enc->extradata_size, (*env)->GetArrayLength(env, data)),
                                   (jbyte *) enc->extradata);
}

/* Sends frame (NULL drains) and hands every packet out to the receiver. */
static int send(JNIEnv *env, Enc *e, AVFrame *frame) {
    int r = avcodec_send_frame(e->enc, frame);
    if (r < 0) return r;
    while ((r = avcodec_receive_packet(e->enc, e->pkt)) == 0) {
        AVPacket *p = e->pkt;
        if (e->receiver) {
            jobject buf = (*env)->CallObjectMethod(env, e->receiver, e->recv, (jlong) av_rescale_q(p->pts, e->enc->time_base, US),
                                                   (jlong) av_rescale_q(p->dts, e->enc->time_base, US), (jint) p->size,
                                                   (jint) ((p->flags & AV_PKT_FLAG_KEY) ? 1 : 0));
            if ((*env)->ExceptionCheck(env)) {
                av_packet_unref(p);
                return -1;
            }
            if ((*env)->CallBooleanMethod(env, e->receiver, e->use_ptr)) {
                (*env)->CallVoidMethod(env, e->receiver, e->ptr, (jlong) (intptr_t) p);
            } else if (buf) {
                void *dst = (*env)->GetDirectBufferAddress(env, buf);
                if (dst) memcpy(dst, p->data, FFMIN(p->size, (*env)->GetDirectBufferCapacity(env, buf)));
            }
            (*env)->CallVoidMethod(env, e->receiver, e->notify);
            if (buf) (*env)->DeleteLocalRef(env, buf);
        }
        av_packet_unref(p);
        if ((*env)->ExceptionCheck(env)) return -1;
    }
    return r == AVERROR(EAGAIN) || r == AVERROR_EOF ? 0 : r;
}

static int send_fifo(JNIEnv *env, Enc *e, int n) {
    if (av_frame_make_writable(e->frame) < 0) return -1;
    e->frame->nb_samples = n;
    av_audio_fifo_read(e->fifo, (void **) e->frame->data, n);
    e->frame->pts = e->next_pts;
    e->next_pts += n;
    return send(env, e, e->frame);
}

JNIEXPORT jboolean JNICALL FN(encode)(JNIEnv *env, jclass cls, jlong h, jbyteArray data) {
    Enc *e = ENC(h);
    if (!e->enc || e->stopped || !data) return JNI_FALSE;
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
    int r = -1;
    if (e->type == 2) {
        int w = e->enc->width, ht = e->enc->height, cw = (w + 1) / 2, ch = (ht + 1) / 2;
        if (len >= w * ht + 2 * cw * ch && av_frame_make_writable(e->frame) == 0) {
            const uint8_t *planes[3] = {(uint8_t *) src, (uint8_t *) src + w * ht, (uint8_t *) src + w * ht + cw * ch};
            int widths[3] = {w, cw, cw}, heights[3] = {ht, ch, ch};
            for (int p = 0; p < 3; p++)
                for (int y = 0; y < heights[p]; y++)
                    memcpy(e->frame->data[p] + y * e->frame->linesize[p], planes[p] + y * widths[p], widths[p]);
            e->frame->pts = e->next_pts++;
            r = send(env, e, e->frame);
        }
    } else {
        int channels = e->enc->ch_layout.nb_channels, samples = len / (2 * channels);
        uint8_t **conv = NULL;
        const uint8_t *in = (const uint8_t *) src;
        if (samples > 0 && av_samples_alloc_array_and_samples(&conv, NULL, channels, samples, e->enc->sample_fmt, 0) >= 0) {
            int n = swr_convert(e->swr, conv, samples, &in, samples);
            if (n > 0) av_audio_fifo_write(e->fifo, (void **) conv, n);
            av_freep(&conv[0]);
            av_freep(&conv);
            r = 0;
            while (r >= 0 && av_audio_fifo_size(e->fifo) >= e->enc->frame_size) r = send_fifo(env, e, e->enc->frame_size);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    return r >= 0;
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jclass cls, jlong h) {
    Enc *e = ENC(h);
    if (!e->enc || e->stopped) return;
    e->stopped = 1;
    if (e->fifo && av_audio_fifo_size(e->fifo) > 0) send_fifo(env, e, av_audio_fifo_size(e->fifo));
    send(env, e, NULL);
    if (e->receiver && !(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, e->receiver, e->eof, JNI_TRUE);
        (*env)->CallVoidMethod(env, e->receiver, e->notify);
    }
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls, jlong h) {
    Enc *e = ENC(h);
    avcodec_free_context(&e->enc);
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    swr_free(&e->swr);
    if (e->fifo) av_audio_fifo_free(e->fifo);
    if (e->receiver) (*env)->DeleteGlobalRef(env, e->receiver);
    free(e);
}

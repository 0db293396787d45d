/* Stand-in for the decoder natives of com.cydelor.nativecodec.NativeDecoder (libCodecEngine), decoding
   with Debian's libavformat/libavcodec.
   Video (type 2): startDecode runs a thread that keeps up to setFrameCacheCount decoded frames ahead;
   getPtsLeft/Right give the pts (ms) of the first and last kept frame (-1 when none), findFrame(pts,
   tolerance) hands the kept frame nearest pts, if no farther than tolerance ms, to the FrameReceiver as
   NV21 (Y plane, then interleaved V/U) scaled to the receiver's size, and drops the frames before it;
   flush drops all kept frames so decoding goes on past them; seek(ms) restarts at the key frame before.
   Audio (type 1): dequeueFrame decodes on the caller's thread and hands the receiver one chunk of 1024
   16-bit interleaved samples per channel (at most two channels, the source's rate), the last one padded. */
#include "common.h"
#include <limits.h>

typedef struct {
    int type; /* 1 audio, 2 video */
    AVFormatContext *fmt;
    AVStream *st;
    AVCodecContext *dec;
    AVPacket *pkt;
    AVFrame *frame;
    int threads, cache_max;
    int input_done, eof;
    int64_t pos_ms;
    jobject receiver;
    jmethodID back, swap, init, width, height;
    int frame_size;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    /* video */
    pthread_t thread;
    int started, quit, count;
    AVFrame **cache;
    struct SwsContext *sws;
    uint8_t *nv21;
    /* audio */
    SwrContext *swr;
    AVAudioFifo *fifo;
    int channels, rate;
    double fifo_ms;
    uint8_t *chunk;
} Dec;

#define DEC(h) HANDLE(Dec, h)
#define FN(name) Java_com_cydelor_nativecodec_NativeDecoder_##name
#define AUDIO_CHUNK 1024

/* Next decoded frame into d->frame: 0, or AVERROR_EOF once the stream is drained. */
static int next_frame(Dec *d) {
    for (;;) {
        int r = avcodec_receive_frame(d->dec, d->frame);
        if (r != AVERROR(EAGAIN) || d->input_done) return r == AVERROR(EAGAIN) ? AVERROR_EOF : r;
        if (av_read_frame(d->fmt, d->pkt) < 0) {
            d->input_done = 1;
            avcodec_send_packet(d->dec, NULL);
            continue;
        }
        if (d->pkt->stream_index == d->st->index) avcodec_send_packet(d->dec, d->pkt);
        av_packet_unref(d->pkt);
    }
}

static void drop_frames(Dec *d, int n) {
    for (int i = 0; i < n; i++) av_frame_free(&d->cache[i]);
    memmove(d->cache, d->cache + n, (d->count - n) * sizeof(AVFrame *));
    d->count -= n;
    pthread_cond_signal(&d->cond);
}

static void *video_loop(void *arg) {
    Dec *d = arg;
    pthread_mutex_lock(&d->lock);
    while (!d->quit) {
        if (d->eof || d->count >= d->cache_max) {
            pthread_cond_wait(&d->cond, &d->lock);
        } else if (next_frame(d) == 0) {
            AVFrame *f = av_frame_clone(d->frame);
            f->pts = ts_ms(d->frame->best_effort_timestamp, d->st->time_base);
            d->cache[d->count++] = f;
            av_frame_unref(d->frame);
        } else {
            d->eof = 1;
        }
    }
    pthread_mutex_unlock(&d->lock);
    return NULL;
}

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass cls, jobject context, jint type) {
    Dec *d = calloc(1, sizeof(Dec));
    d->type = type;
    d->cache_max = 5;
    pthread_mutex_init(&d->lock, NULL);
    pthread_cond_init(&d->cond, NULL);
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL FN(registerFrameUploader)(JNIEnv *env, jclass cls, jlong h, jobject uploader) {
    Dec *d = DEC(h);
    if (d->receiver) (*env)->DeleteGlobalRef(env, d->receiver);
    d->receiver = uploader ? (*env)->NewGlobalRef(env, uploader) : NULL;
    if (!uploader) return;
    jclass c = (*env)->GetObjectClass(env, uploader);
    d->back = (*env)->GetMethodID(env, c, "getBackDirectBuffer", "()[B");
    d->swap = (*env)->GetMethodID(env, c, "swapBuffer", "()V");
    d->init = (*env)->GetMethodID(env, c, "initFrame", "(I)V");
    d->width = (*env)->GetMethodID(env, c, "getWidth", "()I");
    d->height = (*env)->GetMethodID(env, c, "getHeight", "()I");
}

/* 0 when the file has a stream of the handle's type and its decoder opened. */
JNIEXPORT jint JNICALL FN(loadRes)(JNIEnv *env, jclass cls, jlong h, jstring path) {
    Dec *d = DEC(h);
    const AVCodec *codec = NULL;
    if (d->fmt || !(d->fmt = open_media(env, path))) return -1;
    int i = av_find_best_stream(d->fmt, d->type == 2 ? AVMEDIA_TYPE_VIDEO : AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if (i < 0) return -2;
    d->st = d->fmt->streams[i];
    for (unsigned j = 0; j < d->fmt->nb_streams; j++)
        if ((int) j != i) d->fmt->streams[j]->discard = AVDISCARD_ALL;
    d->dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(d->dec, d->st->codecpar);
    d->dec->pkt_timebase = d->st->time_base;
    if (d->threads > 0) d->dec->thread_count = d->threads;
    if (avcodec_open2(d->dec, codec, NULL) < 0) return -3;
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    if (d->type == 1) {
        d->channels = FFMIN(d->dec->ch_layout.nb_channels, 2);
        d->rate = d->dec->sample_rate;
        if (d->channels <= 0 || d->rate <= 0) return -4;
        d->fifo = av_audio_fifo_alloc(AV_SAMPLE_FMT_S16, d->channels, 4 * AUDIO_CHUNK);
        d->chunk = malloc(AUDIO_CHUNK * d->channels * 2);
    }
    return 0;
}

JNIEXPORT void JNICALL FN(setFrameCacheCount)(JNIEnv *env, jclass cls, jlong h, jint count) {
    if (count > 0 && !DEC(h)->started) DEC(h)->cache_max = count;
}

JNIEXPORT void JNICALL FN(setThreadCount)(JNIEnv *env, jclass cls, jlong h, jint count) {
    DEC(h)->threads = count;
}

JNIEXPORT jint JNICALL FN(startDecode)(JNIEnv *env, jclass cls, jlong h) {
    Dec *d = DEC(h);
    if (!d || !d->dec) return -1;
    if (d->type == 2 && !d->started) {
        d->cache = calloc(d->cache_max, sizeof(AVFrame *));
        if (pthread_create(&d->thread, NULL, video_loop, d) != 0) return -1;
        d->started = 1;
    }
    return 0;
}

JNIEXPORT jlong JNICALL FN(getVideoDuration)(JNIEnv *env, jclass cls, jlong h) {
    Dec *d = DEC(h);
    return d->st ? stream_duration_ms(d->fmt, d->st) : 0;
}

JNIEXPORT jlong JNICALL FN(getAudioDuration)(JNIEnv *env, jclass cls, jlong h) {
    return FN(getVideoDuration)(env, cls, h);
}

JNIEXPORT jint JNICALL FN(getWidth)(JNIEnv *env, jclass cls, jlong h) {
    return DEC(h)->st ? DEC(h)->st->codecpar->width : 0;
}

JNIEXPORT jint JNICALL FN(getHeight)(JNIEnv *env, jclass cls, jlong h) {
    return DEC(h)->st ? DEC(h)->st->codecpar->height : 0;
}

JNIEXPORT jint JNICALL FN(getChannelCount)(JNIEnv *env, jclass cls, jlong h) {
    return DEC(h)->channels;
}

JNIEXPORT jint JNICALL FN(getSampleRate)(JNIEnv *env, jclass cls, jlong h) {
    return DEC(h)->rate;
}

JNIEXPORT jfloat JNICALL FN(getFrameRate)(JNIEnv *env, jclass cls, jlong h) {
    AVStream *st = DEC(h)->st;
    return st ? (jfloat) av_q2d(st->avg_frame_rate.den ? st->avg_frame_rate : st->r_frame_rate) : 0;
}

JNIEXPORT jlong JNICALL FN(getBitRate)(JNIEnv *env, jclass cls, jlong h) {
    Dec *d = DEC(h);
    if (!d->st) return 0;
    return d->st->codecpar->bit_rate > 0 ? d->st->codecpar->bit_rate : d->fmt->bit_rate;
}

/* 1 for BT.709 video, else 0 (BT.601). */
JNIEXPORT jint JNICALL FN(getColorSpace)(JNIEnv *env, jclass cls, jlong h) {
    AVStream *st = DEC(h)->st;
    return st && st->codecpar->color_space == AVCOL_SPC_BT709 ? 1 : 0;
}

static jint cache_pts(Dec *d, int last) {
    pthread_mutex_lock(&d->lock);
    jint pts = d->count ? (jint) d->cache[last ? d->count - 1 : 0]->pts : -1;
    pthread_mutex_unlock(&d->lock);
    return pts;
}

JNIEXPORT jint JNICALL FN(getPtsLeft)(JNIEnv *env, jclass cls, jlong h) {
    return cache_pts(DEC(h), 0);
}

JNIEXPORT jint JNICALL FN(getPtsRight)(JNIEnv *env, jclass cls, jlong h) {
    return cache_pts(DEC(h), 1);
}

JNIEXPORT jboolean JNICALL FN(isEnd)(JNIEnv *env, jclass cls, jlong h) {
    Dec *d = DEC(h);
    pthread_mutex_lock(&d->lock);
    jboolean end = d->eof && (d->type == 2 ? d->count == 0 : av_audio_fifo_size(d->fifo) == 0);
    pthread_mutex_unlock(&d->lock);
    return end;
}

JNIEXPORT jlong JNICALL FN(getCurrentPos)(JNIEnv *env, jclass cls, jlong h) {
    return DEC(h)->pos_ms;
}

static void drop_pending(Dec *d) {
    if (d->type == 2) {
        if (d->cache) drop_frames(d, d->count);
    } else if (d->fifo) {
        av_audio_fifo_reset(d->fifo);
    }
}

JNIEXPORT void JNICALL FN(seek)(JNIEnv *env, jclass cls, jlong h, jfloat ms) {
    Dec *d = DEC(h);
    if (!d->dec) return;
    pthread_mutex_lock(&d->lock);
    av_seek_frame(d->fmt, d->st->index, av_rescale_q((int64_t) ms, MS, d->st->time_base), AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(d->dec);
    swr_free(&d->swr);
    d->input_done = d->eof = 0;
    drop_pending(d);
    pthread_mutex_unlock(&d->lock);
}

JNIEXPORT void JNICALL FN(flush)(JNIEnv *env, jclass cls, jlong h) {
    Dec *d = DEC(h);
    pthread_mutex_lock(&d->lock);
    drop_pending(d);
    pthread_mutex_unlock(&d->lock);
}

JNIEXPORT jboolean JNICALL FN(findFrame)(JNIEnv *env, jclass cls, jlong h, jlong pts, jlong tolerance) {
    Dec *d = DEC(h);
    jboolean found = JNI_FALSE;
    pthread_mutex_lock(&d->lock);
    int best = -1;
    int64_t dist = INT64_MAX;
    for (int i = 0; i < d->count; i++) {
        int64_t di = llabs(d->cache[i]->pts - pts);
        if (di < dist) dist = di, best = i;
    }
    jbyteArray back = best >= 0 && dist <= tolerance && d->receiver
            ? (*env)->CallObjectMethod(env, d->receiver, d->back) : NULL;
    if (back) {
        AVFrame *f = d->cache[best];
        int w = (*env)->CallIntMethod(env, d->receiver, d->width);
        int ht = (*env)->CallIntMethod(env, d->receiver, d->height);
        jsize len = (*env)->GetArrayLength(env, back);
        d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, w, ht, AV_PIX_FMT_NV21,
                                      SWS_BILINEAR, NULL, NULL, NULL);
        if (d->sws && w > 0 && ht > 0) {
            d->nv21 = realloc(d->nv21, w * ht + w * ((ht + 1) / 2));
            uint8_t *dst[4] = {d->nv21, d->nv21 + w * ht};
            int lines[4] = {w, w};
            sws_scale(d->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, dst, lines);
            (*env)->SetByteArrayRegion(env, back, 0, FFMIN(len, w * ht * 3 / 2), (jbyte *) d->nv21);
            (*env)->CallVoidMethod(env, d->receiver, d->swap);
            d->pos_ms = f->pts;
            drop_frames(d, best);
            found = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&d->lock);
    return found;
}

static void fill_fifo(Dec *d, AVFrame *f) {
    if (!d->swr) {
        AVChannelLayout out, in;
        av_channel_layout_default(&out, d->channels);
        if (f->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) av_channel_layout_default(&in, f->ch_layout.nb_channels);
        else av_channel_layout_copy(&in, &f->ch_layout);
        swr_alloc_set_opts2(&d->swr, &out, AV_SAMPLE_FMT_S16, d->rate, &in, f->format, f->sample_rate, 0, NULL);
        av_channel_layout_uninit(&in);
        if (swr_init(d->swr) < 0) swr_free(&d->swr);
        if (!d->swr) return;
    }
    if (av_audio_fifo_size(d->fifo) == 0 && f->best_effort_timestamp != AV_NOPTS_VALUE)
        d->fifo_ms = ts_ms(f->best_effort_timestamp, d->st->time_base);
    int max = swr_get_out_samples(d->swr, f->nb_samples);
    uint8_t *buf = NULL;
    if (max <= 0 || av_samples_alloc(&buf, NULL, d->channels, max, AV_SAMPLE_FMT_S16, 0) < 0) return;
    int n = swr_convert(d->swr, &buf, max, (const uint8_t **) f->extended_data, f->nb_samples);
    if (n > 0) av_audio_fifo_write(d->fifo, (void **) &buf, n);
    av_freep(&buf);
}

JNIEXPORT jboolean JNICALL FN(dequeueFrame)(JNIEnv *env, jclass cls, jlong h) {
    Dec *d = DEC(h);
    if (d->type != 1 || !d->fifo) return JNI_FALSE;
    pthread_mutex_lock(&d->lock);
    while (av_audio_fifo_size(d->fifo) < AUDIO_CHUNK && !d->eof) {
        if (next_frame(d) == 0) {
            fill_fifo(d, d->frame);
            av_frame_unref(d->frame);
        } else {
            d->eof = 1;
            if (d->swr) {
                /* the resampler's last samples */
                d->frame->nb_samples = 0;
                d->frame->best_effort_timestamp = AV_NOPTS_VALUE;
                fill_fifo(d, d->frame);
            }
        }
    }
    int n = FFMIN(av_audio_fifo_size(d->fifo), AUDIO_CHUNK);
    int bytes = AUDIO_CHUNK * d->channels * 2;
    jbyteArray back = NULL;
    if (n > 0 && d->receiver) {
        memset(d->chunk, 0, bytes);
        av_audio_fifo_read(d->fifo, (void **) &d->chunk, n);
        if (d->frame_size != bytes) {
            (*env)->CallVoidMethod(env, d->receiver, d->init, bytes);
            d->frame_size = bytes;
        }
        back = (*env)->CallObjectMethod(env, d->receiver, d->back);
    }
    if (back) {
        (*env)->SetByteArrayRegion(env, back, 0, FFMIN(bytes, (*env)->GetArrayLength(env, back)), (jbyte *) d->chunk);
        (*env)->CallVoidMethod(env, d->receiver, d->swap);
        d->pos_ms = (int64_t) d->fifo_ms;
        d->fifo_ms += n * 1000.0 / d->rate;
    }
    pthread_mutex_unlock(&d->lock);
    return back != NULL;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass cls, jlong h) {
    Dec *d = DEC(h);
    pthread_mutex_lock(&d->lock);
    d->quit = 1;
    pthread_cond_signal(&d->cond);
    pthread_mutex_unlock(&d->lock);
    if (d->started) pthread_join(d->thread, NULL);
    if (d->cache) drop_frames(d, d->count);
    free(d->cache);
    sws_freeContext(d->sws);
    free(d->nv21);
    swr_free(&d->swr);
    if (d->fifo) av_audio_fifo_free(d->fifo);
    free(d->chunk);
    av_frame_free(&d->frame);
    av_packet_free(&d->pkt);
    avcodec_free_context(&d->dec);
    avformat_close_input(&d->fmt);
    if (d->receiver) (*env)->DeleteGlobalRef(env, d->receiver);
    pthread_mutex_destroy(&d->lock);
    pthread_cond_destroy(&d->cond);
    free(d);
}

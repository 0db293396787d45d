/* Stand-in for the codec natives libbzffmpeg, libbzffmpegcmd and libCodecEngine that the classes of
   com.cydelor.nativecodec load (the real ones are not served anywhere): helpers shared by the JNI
   replacement, which does the work with Debian's FFmpeg libraries. Times the Java side sees are in ms,
   except Packet pts/dts, which are in µs. */
#ifndef CODEC_STANDIN_COMMON_H
#define CODEC_STANDIN_COMMON_H

#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavcodec/bsf.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define HANDLE(type, h) ((type *)(intptr_t)(h))
#define MS ((AVRational){1, 1000})
#define US ((AVRational){1, 1000000})

/* Opens a media file and reads its stream info; NULL on failure. */
static inline AVFormatContext *open_media(JNIEnv *env, jstring jpath) {
    if (!jpath) return NULL;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    AVFormatContext *fmt = NULL;
    if (avformat_open_input(&fmt, path, NULL, NULL) == 0 && avformat_find_stream_info(fmt, NULL) < 0)
        avformat_close_input(&fmt);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return fmt;
}

static inline int64_t ts_ms(int64_t ts, AVRational tb) {
    return ts == AV_NOPTS_VALUE ? 0 : av_rescale_q(ts, tb, MS);
}

/* Duration of a stream in ms, else of the file. */
static inline int64_t stream_duration_ms(AVFormatContext *fmt, AVStream *st) {
    if (st && st->duration != AV_NOPTS_VALUE) return ts_ms(st->duration, st->time_base);
    return fmt->duration != AV_NOPTS_VALUE ? fmt->duration / 1000 : 0;
}

#endif

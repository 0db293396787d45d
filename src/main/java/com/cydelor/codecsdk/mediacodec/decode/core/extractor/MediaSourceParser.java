/*
 * Gathers media facts for one audio or video source and supplies its samples. prepare fills the
 * MediaInfo from metadata, opens the MediaReader on the source's path, and opens a MediaExtractor
 * only to pick a track and read its format; samples, times and seeks then all go through the
 * reader. Calls run constructor, setUpdateFrameRate if wanted, prepare, then readSample and
 * seekTo; release ends a readSample loop in progress and makes hasTrack false.
 */
package com.cydelor.codecsdk.mediacodec.decode.core.extractor;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.cydelor.codecsdk.base.auto.CodecFactory;
import com.cydelor.codecsdk.base.bean.AudioInfo;
import com.cydelor.codecsdk.base.bean.MediaInfo;
import com.cydelor.codecsdk.base.bean.VideoInfo;
import com.cydelor.codecsdk.base.codec.MediaReader;
import com.cydelor.codecsdk.base.util.VideoInfoUtil;
import com.cydelor.common.utils.LogUtils;

import java.nio.ByteBuffer;

/**
 * MediaExtractor封装
 */
public final class MediaSourceParser {

    private Context context;
    private MediaReader reader;
    private MediaInfo info;
    private boolean updateFrameRate = true;

    private MediaExtractor extractor;
    private MediaFormat format;
    private int trackIndex = -1;
    private String mimeType = "";
    private int mediaType = 0;
    /**
     * Volatile so that release on another thread stops the readSample loop.
     */
    private volatile boolean released = false;

    public MediaSourceParser(Context context, int mediaType) {
        this.context = context.getApplicationContext();
        reader = CodecFactory.createMediaReader(context);
        this.mediaType = mediaType;
        info = MediaInfo.create(mediaType);
    }

    public void release() {
        released = true;
        if (extractor != null) {
            try {
                extractor.release();
            } catch (Throwable t) {
                LogUtils.e("MediaSourceParser", "releaseMediaExtractor exception: " + t.toString());
            }
        }
        if (reader != null) {
            reader.destroy();
        }
        trackIndex = -1;
    }

    /**
     * @return MediaInfo: VideoInfo、AudioInfo
     */
    public MediaInfo getInfo() {
        return info;
    }

    /**
     * Gives the reader's getDuration value, or -1 without a reader.
     */
    public long getSampleTime() {
        return reader != null ? reader.getDuration() : -1;
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * False before prepare finds a track and again after release resets trackIndex.
     */
    public boolean hasTrack() {
        return extractor != null && trackIndex >= 0;
    }

    public void prepare(final Uri sourceUri, String mimePrefix) {
        // 2: 视频, 1: 音频
        if (mediaType == 2) {
            // Casts info to VideoInfo; updateFrameRate only takes effect if set before this call.
            VideoInfoUtil.fillVideoInfo(context, sourceUri, (VideoInfo) info, updateFrameRate);
        } else if (mediaType == 1) {
            AudioInfo audioInfo = (AudioInfo) info;
            if (sourceUri != null && context != null && audioInfo != null) {
                // These values serve as defaults: the audio format read below replaces the
                // duration, and the bitrate too when it has that key.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, sourceUri);
                    String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    if (!TextUtils.isEmpty(bitrate)) {
                        // A non-numeric value throws NumberFormatException, which the catch below
                        // prints, leaving the duration unset.
                        audioInfo.bitrate = Integer.parseInt(bitrate);
                    }
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (!TextUtils.isEmpty(duration)) {
                        audioInfo.duration = Long.parseLong(duration);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        // Lets a failure from release propagate unchanged, checked or not, without
                        // a throws clause.
                        throw sneakyThrow(e);
                    }
                }
            }
        }

        // The reader is opened before the extractor and stays open even if the extractor setup
        // below fails.
        String path = app.helpers.AppHelpers.getPath(context, sourceUri);
        reader.open(path);

        extractor = new MediaExtractor();

        int track = -1;
        try {
            extractor.setDataSource(context, sourceUri, null);

            // For audio an AAC track is preferred, with any audio track as fallback; other
            // prefixes are matched as given.
            if (mimePrefix.startsWith("audio")) {
                track = app.helpers.AppHelpers.findTrack(extractor, MediaFormat.MIMETYPE_AUDIO_AAC);
                if (track < 0) {
                    track = app.helpers.AppHelpers.findTrack(extractor, "audio/");
                }
            } else {
                track = app.helpers.AppHelpers.findTrack(extractor, mimePrefix);
            }

            if (track >= 0) {
                extractor.selectTrack(track);
                format = extractor.getTrackFormat(track);
                mimeType = format.getString(MediaFormat.KEY_MIME);

                if (mimeType.startsWith("video/")) {
                    int fps = 0;
                    if (track >= 0) {
                        try {
                            MediaFormat trackFormat = extractor.getTrackFormat(track);
                            try {
                                // Without a frame-rate key getInteger throws NullPointerException,
                                // and fps stays 0.
                                fps = trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                            } catch (NullPointerException e) {
                                LogUtils.e("CodecUtil", "not found key: frame-rate");
                            }
                        } catch (Exception e) {
                            LogUtils.e("CodecUtil", "findVideoFPS error: " + e.toString());
                        }
                    }
                    VideoInfo videoInfo = (VideoInfo) info;
                    // The container's rate fills in only when nothing set one earlier: frameRate 0
                    // and fps 30 give 30, while 29.97 already set is kept.
                    if (videoInfo.frameRate <= 0.0f && fps > 0) {
                        videoInfo.frameRate = fps;
                    }
                }

                if (mimeType.startsWith("audio/")) {
                    AudioInfo audioInfo = (AudioInfo) info;
                    // A missing sample-rate, channel-count or duration key throws into the outer
                    // catch before any field is assigned, so the audio fields keep their earlier
                    // values.
                    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // The duration is stored as a long in µs and kept in ms, as the retriever's
                    // above; without a bitrate key the retriever's bitrate is kept.
                    long duration = format.getLong(MediaFormat.KEY_DURATION) / 1000;
                    int bitrate = format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : audioInfo.bitrate;

                    audioInfo.sampleRate = sampleRate;
                    audioInfo.channels = channelCount;
                    audioInfo.duration = duration;
                    audioInfo.bitrate = bitrate;
                }
            }
        } catch (Exception e) {
            LogUtils.e("MediaSourceParser",
                    "internalPrepareVideo exception: " + e.toString());
        }

        // Set even when an exception came after the track was found, so hasTrack reflects only
        // whether a track was found; stays -1 if setDataSource failed.
        trackIndex = track;
    }

    /**
     * 读取sample
     */
    public int readSample(ByteBuffer byteBuf, int offset) {
        // 循环读取，直到读到与当前媒体类型一致的数据
        int size = 0;
        // Also stops on a negative size or on release; if already released the loop never runs and
        // 0 is returned, which BufferEnqueuer queues as an empty sample.
        while (size >= 0 && !released) {
            size = reader.readSample(byteBuf, offset);
            if (reader.getTrackCount() == mediaType) {
                break;
            }
        }
        return size;
    }

    /**
     * Moves only the reader, which is the one readSample reads from.
     */
    public void seekTo(long timeUs) {
        if (reader != null) {
            reader.seekTo(timeUs);
        }

    }

    /**
     * Read only by a later prepare, which passes it to VideoInfoUtil.
     */
    public void setUpdateFrameRate(boolean updateFrameRate) {
        this.updateFrameRate = updateFrameRate;
    }

    // 原样抛出异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/* Stand-in for the device's MediaMetadataRetriever (Robolectric's knows no real file): a shadow that
   reads the file's metadata with Debian's ffprobe and its frames with Debian's ffmpeg. */
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class FfmpegMetadataRetriever extends ShadowMediaMetadataRetriever {
    private MediaProbe probe;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        probe = new MediaProbe(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        probe = MediaProbe.of(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        // offset and length are ignored and the whole file is probed, unlike Android, which reads
        // only that byte range.
        probe = MediaProbe.of(fd);
    }

    @Implementation
    @Override
    protected String extractMetadata(int key) {
        if (probe == null) {
            throw new IllegalStateException("no data source");
        }
        JSONObject video = probe.stream("video");
        JSONObject tags = probe.format.optJSONObject("tags");
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(Math.round(probe.format.optDouble("duration", 0) * 1000));
            case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                return probe.format.optString("bit_rate", null);
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return video != null ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return probe.stream("audio") != null ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video != null ? video.optString("width") : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video != null ? video.optString("height") : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video != null ? String.valueOf(MediaProbe.rotation(video)) : null;
            case MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE:
                return tags != null ? tags.optString("com.android.capture.fps", null) : null;
            // Any other key gives null here, while Android's retriever also answers keys such as
            // the MIME type.
            default:
                return null;
        }
    }

    /** The no-argument form calls the native code directly, not the form below. */
    @Implementation
    protected Bitmap getFrameAtTime() {
        return frame(-1, 0, 0);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // option is ignored, unlike Android, which picks a sync or closest frame by it.
        return frame(timeUs, 0, 0);
    }

    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        return frame(timeUs, dstWidth, dstHeight);
    }

    private Bitmap frame(long timeUs, int width, int height) {
        if (probe == null || probe.stream("video") == null) {
            return null;
        }
        try {
            byte[] png = probe.frame(timeUs, width, height);
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException e) {
            return null;
        }
    }
}

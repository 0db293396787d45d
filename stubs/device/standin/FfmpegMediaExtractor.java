/* Stand-in for the device's MediaExtractor (Robolectric's knows no real file): a shadow that lists the
   file's tracks, read with Debian's ffprobe. Samples are read through the app's NativeDemuxer instead. */
package standin;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.IOException;
import java.util.Map;

@Implements(MediaExtractor.class)
public class FfmpegMediaExtractor extends ShadowMediaExtractor {
    private MediaProbe probe;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        try {
            probe = MediaProbe.of(context, uri);
        } catch (IllegalArgumentException e) {
            throw FfmpegMediaExtractor.<RuntimeException>sneaky(new IOException("Failed to instantiate extractor.", e));
        }
    }

    /** Throws the checked IOException the framework method declares, which the shadow's signature does not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    @Implementation
    @Override
    protected int getTrackCount() {
        return probe == null ? 0 : probe.streams.size();
    }

    @Implementation
    @Override
    protected MediaFormat getTrackFormat(int index) {
        return probe.trackFormat(index);
    }

    @Implementation
    @Override
    protected void selectTrack(int index) {
        // This only checks the index. Unlike MediaExtractor, it selects nothing, so sample reads
        // are not affected.
        if (probe == null || index < 0 || index >= probe.streams.size()) {
            throw new IllegalArgumentException("track " + index);
        }
    }
}

/* Stand-in for the device's hardware codecs: this device has none, so creating a MediaCodec fails as on
   a device without that codec (Robolectric's own would hand out a fake codec) and the app falls back to
   its FFmpeg path. */
package standin;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;

@Implements(MediaCodec.class)
public class NoHardwareCodecs extends ShadowMediaCodec {

    @Implementation
    protected static MediaCodec createDecoderByType(String type) throws IOException {
        throw new IOException("Failed to initialize " + type + ", error 0xfffffffe");
    }

    @Implementation
    protected static MediaCodec createEncoderByType(String type) throws IOException {
        throw new IOException("Failed to initialize " + type + ", error 0xfffffffe");
    }

    @Implementation
    protected static MediaCodec createByCodecName(String name) throws IOException {
        throw new IOException("Failed to initialize " + name + ", error 0xfffffffe");
    }
}

/* Part of the device's media framework stand-in: reads a real media file's streams with Debian's ffprobe
   and frames with Debian's ffmpeg, for the MediaMetadataRetriever and MediaExtractor shadows. */
package standin;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MediaProbe {
    private static final Map<String, String> MIMES = new HashMap<>();

    static {
        String[] pairs = {"h264", MediaFormat.MIMETYPE_VIDEO_AVC, "hevc", MediaFormat.MIMETYPE_VIDEO_HEVC,
                "mpeg4", MediaFormat.MIMETYPE_VIDEO_MPEG4, "h263", MediaFormat.MIMETYPE_VIDEO_H263,
                "vp8", MediaFormat.MIMETYPE_VIDEO_VP8, "vp9", MediaFormat.MIMETYPE_VIDEO_VP9, "av1", MediaFormat.MIMETYPE_VIDEO_AV1,
                "aac", MediaFormat.MIMETYPE_AUDIO_AAC, "mp3", MediaFormat.MIMETYPE_AUDIO_MPEG, "opus", MediaFormat.MIMETYPE_AUDIO_OPUS,
                "vorbis", MediaFormat.MIMETYPE_AUDIO_VORBIS, "flac", MediaFormat.MIMETYPE_AUDIO_FLAC,
                "amr_nb", MediaFormat.MIMETYPE_AUDIO_AMR_NB, "amr_wb", MediaFormat.MIMETYPE_AUDIO_AMR_WB};
        for (int i = 0; i < pairs.length; i += 2) {
            MIMES.put(pairs[i], pairs[i + 1]);
        }
    }

    final String path;
    final JSONObject format;
    final List<JSONObject> streams = new ArrayList<>();

    /** Probes the file; IllegalArgumentException when it is missing or holds no media. */
    MediaProbe(String path) {
        this.path = path;
        try {
            JSONObject json = new JSONObject(new String(run("ffprobe", "-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", path), "UTF-8"));
            format = json.getJSONObject("format");
            JSONArray all = json.optJSONArray("streams");
            for (int i = 0; all != null && i < all.length(); i++) {
                String type = all.getJSONObject(i).optString("codec_type");
                if (type.equals("video") || type.equals("audio")) {
                    streams.add(all.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read media " + path + ": " + e.getMessage());
        }
    }

    static MediaProbe of(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new MediaProbe(uri.getPath());
        }
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return of(fd.getFileDescriptor());
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("cannot open " + uri, e);
        }
    }

    /** The file an open descriptor of this process stands for. */
    static MediaProbe of(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return new MediaProbe(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString());
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalArgumentException("cannot read descriptor", e);
        }
    }

    JSONObject stream(String type) {
        for (JSONObject s : streams) {
            if (s.optString("codec_type").equals(type)) {
                return s;
            }
        }
        return null;
    }

    /** Clockwise degrees, as Android reports them. */
    static int rotation(JSONObject video) {
        JSONObject tags = video.optJSONObject("tags");
        if (tags != null && tags.has("rotate")) {
            return tags.optInt("rotate");
        }
        JSONArray sides = video.optJSONArray("side_data_list");
        for (int i = 0; sides != null && i < sides.length(); i++) {
            if (sides.optJSONObject(i).has("rotation")) {
                return ((-sides.optJSONObject(i).optInt("rotation")) % 360 + 360) % 360;
            }
        }
        return 0;
    }

    static double rate(String fraction) {
        String[] parts = fraction.split("/");
        double den = parts.length > 1 ? Double.parseDouble(parts[1]) : 1;
        return den == 0 ? 0 : Double.parseDouble(parts[0]) / den;
    }

    MediaFormat trackFormat(int index) {
        JSONObject s = streams.get(index);
        String codec = s.optString("codec_name");
        boolean video = s.optString("codec_type").equals("video");
        String mime = MIMES.containsKey(codec) ? MIMES.get(codec) : (video ? "video/x-" : "audio/x-") + codec;
        MediaFormat f = video
                ? MediaFormat.createVideoFormat(mime, s.optInt("width"), s.optInt("height"))
                : MediaFormat.createAudioFormat(mime, s.optInt("sample_rate"), s.optInt("channels"));
        if (video) {
            f.setInteger(MediaFormat.KEY_FRAME_RATE, (int) Math.round(rate(s.optString("avg_frame_rate", "0/0"))));
            f.setInteger(MediaFormat.KEY_ROTATION, rotation(s));
        }
        double seconds = s.optDouble("duration", format.optDouble("duration", 0));
        f.setLong(MediaFormat.KEY_DURATION, Math.round(seconds * 1_000_000));
        return f;
    }

    /** One frame at the time as PNG bytes, scaled to fit in width x height when both are positive. */
    byte[] frame(long timeUs, int width, int height) throws IOException {
        // A negative time, as getFrameAtTime() passes, seeks to 0, so the first frame comes back
        // rather than the representative frame Android chooses.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-ss",
                String.valueOf(Math.max(0, timeUs) / 1e6), "-i", path, "-frames:v", "1"));
        if (width > 0 && height > 0) {
            cmd.addAll(Arrays.asList("-vf", "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease"));
        }
        cmd.addAll(Arrays.asList("-f", "image2pipe", "-c:v", "png", "-"));
        return run(cmd.toArray(new String[0]));
    }

    private static byte[] run(String... cmd) throws IOException {
        Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException(cmd[0] + " failed on " + cmd[cmd.length - 1]);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out.toByteArray();
    }
}

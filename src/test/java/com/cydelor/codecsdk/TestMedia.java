package com.cydelor.codecsdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test media made at test time with Debian's ffmpeg, and stream facts read back with ffprobe. */
public final class TestMedia {
    private TestMedia() {}

    /** An H.264 mp4 of ffmpeg's test pattern (a key frame every second), with a stereo AAC tone when audio. */
    public static File makeVideo(File dir, int w, int h, int fps, double seconds, boolean audio) throws IOException {
        // The name leaves out seconds, and -y overwrites, so a second call with the same size,
        // rate and audio flag in one directory replaces the earlier file.
        File out = new File(dir, "test_" + w + "x" + h + "_" + fps + (audio ? "_a" : "") + ".mp4");
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + w + "x" + h + ":rate=" + fps));
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100", "-c:a", "aac", "-ac", "2"));
        }
        // -t comes after the inputs, so it limits the output of the otherwise endless lavfi
        // sources. -g fps puts a key frame every fps frames, that is every second.
        cmd.addAll(Arrays.asList("-t", String.valueOf(seconds), "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-g", String.valueOf(fps), out.getPath()));
        run(cmd);
        return out;
    }

    /**
     * ffprobe's value of one entry: of the first stream of a kind ("v" or "a"), e.g. probe(f, "v", "width"),
     * or of the container when kind is null, e.g. probe(f, null, "duration").
     */
    public static String probe(File file, String kind, String entry) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        if (kind != null) {
            // For example, "v:0" selects the first video stream.
            cmd.addAll(Arrays.asList("-select_streams", kind + ":0"));
        }
        // With no wrappers and no key, the output is the bare value, such as "320" plus a newline,
        // which trim removes.
        cmd.addAll(Arrays.asList("-show_entries", (kind != null ? "stream=" : "format=") + entry,
                "-of", "default=noprint_wrappers=1:nokey=1", file.getPath()));
        return run(cmd).trim();
    }

    /** Mean PSNR (dB) of video a against video b scaled to a's size, frame by frame. */
    public static double psnr(File a, File b) throws IOException {
        // -v info is needed because ffmpeg logs the PSNR summary at info level. scale2ref scales
        // input 1 (b) to the size of input 0 (a) before psnr compares them.
        String out = run(Arrays.asList("ffmpeg", "-v", "info", "-i", a.getPath(), "-i", b.getPath(), "-lavfi",
                "[1][0]scale2ref[s][r];[r][s]psnr", "-f", "null", "-"));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("average:([0-9.]+|inf)").matcher(out);
        if (!m.find()) {
            throw new IOException("no PSNR in: " + out);
        }
        // Identical pictures report "inf", which is mapped to positive infinity.
        return m.group(1).equals("inf") ? Double.POSITIVE_INFINITY : Double.parseDouble(m.group(1));
    }

    /** The picture a video shows at a time (an image at 0), as RGB24 bytes at its own size. */
    public static byte[] frame(File file, double seconds) throws IOException {
        File rgb = File.createTempFile("frame", ".rgb");
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        // At 0 no -ss is passed, so a still image can be read too.
        if (seconds > 0) {
            cmd.addAll(Arrays.asList("-ss", String.valueOf(seconds)));
        }
        cmd.addAll(Arrays.asList("-i", file.getPath(), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", rgb.getPath()));
        run(cmd);
        try {
            return java.nio.file.Files.readAllBytes(rgb.toPath());
        } finally {
            rgb.delete();
        }
    }

    /** Mean R, G, B over x0 <= x < x1, y0 <= y < y1 of a w-wide RGB24 picture. */
    public static int[] mean(byte[] rgb, int w, int x0, int y0, int x1, int y1) {
        long[] sum = new long[3];
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                for (int k = 0; k < 3; k++) {
                    // The mask turns signed Java bytes into 0..255.
                    sum[k] += rgb[(y * w + x) * 3 + k] & 0xff;
                }
            }
        }
        // An empty region makes n zero, and the long division then throws ArithmeticException.
        int n = (x1 - x0) * (y1 - y0);
        return new int[]{(int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n)};
    }

    /**
     * Asserts two w x h RGB24 pictures show the same: the mean colour of each cell of an 8 x 8 grid agrees
     * within 24 (the encoders' loss), but for the cells touching skip (pixels, right and bottom exclusive; null for none).
     */
    public static void assertSamePicture(byte[] expected, byte[] actual, int w, int h, int[] skip) {
        // Comparing lengths first makes pictures of different sizes fail here, not on an index.
        org.junit.Assert.assertEquals(expected.length, actual.length);
        for (int cy = 0; cy < 8; cy++) {
            for (int cx = 0; cx < 8; cx++) {
                // Integer division makes the cells cover the whole picture when w or h isn't a
                // multiple of 8. For w = 20 the edges are 0, 2, 5, 7, 10 and so on.
                int x0 = cx * w / 8, y0 = cy * h / 8, x1 = (cx + 1) * w / 8, y1 = (cy + 1) * h / 8;
                // skip is {x0, y0, x1, y1}, and this is a half-open rectangle overlap test.
                if (skip != null && x0 < skip[2] && skip[0] < x1 && y0 < skip[3] && skip[1] < y1) {
                    continue;
                }
                int[] a = mean(expected, w, x0, y0, x1, y1);
                int[] b = mean(actual, w, x0, y0, x1, y1);
                for (int k = 0; k < 3; k++) {
                    org.junit.Assert.assertEquals("cell " + cx + "," + cy + ": " + Arrays.toString(a) + " vs "
                            + Arrays.toString(b), a[k], b[k], 24);
                }
            }
        }
    }

    private static String run(List<String> cmd) throws IOException {
        // Merging stderr into one stream, and reading it to the end before waitFor, keeps the
        // child from blocking on a full pipe. It also puts ffmpeg's errors into the exception
        // message.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", cmd) + ": " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out;
    }
}

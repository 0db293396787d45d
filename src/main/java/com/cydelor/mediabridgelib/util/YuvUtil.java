package com.cydelor.mediabridgelib.util;

/** NV21 buffer helpers. */
public class YuvUtil {
    /**
     * Repacks an NV21 frame of width x height (both even) so that each Y row and each VU row is
     * (width + 3) / 4 * 4 bytes long. The added columns are black (Y 0, V and U 128).
     */
    public static byte[] nv21Align4(byte[] nv21, int width, int height) {
        // Example: width 6 and height 4 give stride 8 and 8 * 4 * 3 / 2 = 48 output bytes.
        int stride = (width + 3) / 4 * 4;
        byte[] out = new byte[stride * height * 3 / 2];
        java.util.Arrays.fill(out, stride * height, out.length, (byte) 128);
        // There are height * 3 / 2 rows: height Y rows, then height / 2 interleaved VU rows.
        for (int row = 0; row < height * 3 / 2; row++) {
            System.arraycopy(nv21, row * width, out, row * stride, width);
        }
        return out;
    }
}

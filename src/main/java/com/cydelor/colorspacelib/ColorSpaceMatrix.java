package com.cydelor.colorspacelib;

import com.cydelor.colorspacelib.matrix.YCrCbToRgbMatrices;

/**
 * Colour conversion matrices by colour space id (FFmpeg's AVColorSpace numbering: 1 is BT.709,
 * everything else is taken as BT.601), limited range.
 */
public final class ColorSpaceMatrix {

    private static final int BT709 = 1;

    /**
     * YCbCr to RGB, in the 12-float layout of {@link YCrCbToRgbMatrices}.
     */
    public static float[] toRgbMatrix(int colorSpace) {
        // Any id other than 1, including 0, gives BT.601. The shared public arrays are returned as
        // they are, so a caller must not modify them.
        return colorSpace == BT709 ? YCrCbToRgbMatrices.BT709_LIMITED : YCrCbToRgbMatrices.BT601_LIMITED;
    }

    /**
     * RGB to YCbCr: rows Y, Cb, Cr of (r, g, b, offset), coefficients for 0..255 input and
     * offsets on a 0..1 scale.
     */
    public static float[] toYCrCbMatrix(int colorSpace) {
        // White (1, 1, 1) gives Y = 0.858823 + 16/255 = 235/255. The Cb and Cr rows each sum to 0,
        // so grey stays at 128/255. A new array is returned on each call.
        if (colorSpace == BT709) {
            return new float[]{
                    0.182586f, 0.614231f, 0.062007f, 16f / 255f,
                    -0.100644f, -0.338572f, 0.439216f, 128f / 255f,
                    0.439216f, -0.398942f, -0.040274f, 128f / 255f,
            };
        }
        return new float[]{
                0.256788f, 0.504129f, 0.097906f, 16f / 255f,
                -0.148223f, -0.290993f, 0.439216f, 128f / 255f,
                0.439216f, -0.367788f, -0.071427f, 128f / 255f,
        };
    }

    private ColorSpaceMatrix() {
    }
}

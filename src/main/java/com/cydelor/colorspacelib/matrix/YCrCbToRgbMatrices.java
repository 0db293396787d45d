package com.cydelor.colorspacelib.matrix;

/**
 * YCbCr to RGB matrices on a 0..1 scale, three rows of (Y, Cb, Cr) coefficients for R, G and B.
 * The offsets subtracted before multiplying sit at [3] (Y), [7] (Cb) and [11] (Cr).
 */
public final class YCrCbToRgbMatrices {

    /**
     * Black (Y 16/255, Cb and Cr 128/255) becomes 0 once the offsets are subtracted. Y of 235/255
     * gives 219/255 × 1.164384 = 1.0.
     */
    public static final float[] BT601_LIMITED = {
            1.164384f, 0f, 1.596027f, 16f / 255f,
            1.164384f, -0.391762f, -0.812968f, 128f / 255f,
            1.164384f, 2.017232f, 0f, 128f / 255f,
    };

    public static final float[] BT709_LIMITED = {
            1.164384f, 0f, 1.792741f, 16f / 255f,
            1.164384f, -0.213249f, -0.532909f, 128f / 255f,
            1.164384f, 2.112402f, 0f, 128f / 255f,
    };

    private YCrCbToRgbMatrices() {
    }
}

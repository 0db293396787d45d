package com.cydelor.codecsdk.base.util;

import com.cydelor.common.utils.LogUtils;

public class AudioFormatUtils {
    /**
     * Index order is the sampling-frequency index used in the AudioSpecificConfig; 44100 is at
     * index 4.
     */
    static int[] sampleRates = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000
    };

    /**
     * Build the Audio decode spec data,the binary data(hex) as following:
     *
     *        5        4           4       3
     * +---------+----------+------------+-------+
     * |AOT Type | Frequency| Channels   |Unused |
     * +---------+----------+------------+-------+
     * @param objType AOT Type. 五位，
     * @param channelCount 声道数
     * @param sampleRate 采样率。四位。参考 sampleRate 数据
     */
    public static byte[] buildCsdData(int objType, int sampleRate, int channelCount) {
        byte[] csd0Data = new byte[2];
        // Rates not in the table silently fall back to index 4 (44100).
        int sf = 4; // 默认44100
        for (int i = 0; i < sampleRates.length; i++) {
            if (sampleRates[i] == sampleRate) {
                sf = i;
                break;
            }
        }

        // + binds tighter than <<, so this is (objType + 1) << 3; the caller passes the AOT minus
        // one.
        int byte0 = objType + 1 << 3;
        byte0 |= (sf >> 1);

        // The low bit of the 4-bit frequency index becomes the top bit of byte 1, and the channel
        // count fills the next 4 bits.
        int byte1 = (sf << 7) & 0x80;
        byte1 |= (channelCount << 3);
        LogUtils.i("AudioFormatUtils", "csd 0 data: " + Integer.toHexString(byte0) + " " + Integer.toHexString(byte1));

        csd0Data[0] = (byte) byte0;
        csd0Data[1] = (byte) byte1;
        return csd0Data;
    }
}

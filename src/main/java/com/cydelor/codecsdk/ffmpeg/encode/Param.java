package com.cydelor.codecsdk.ffmpeg.encode;

/**
 * Encoder settings handed to the native encoder, which reads the fields by name.
 */
class Param {
    /**
     * Names must stay as they are, because the native encoder looks them up.
     */
    int videoBitrate;
    int videoBitrateMode;
    int srcWidth;
    int srcHeight;
    float frameRate;
    int audioBitrate;
    int sampleRate;
    int channels;
}

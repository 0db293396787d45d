/*
 * Holds one snapshot of execution statistics, tagged with the session id it belongs to. The
 * constructor fills every field and nothing else assigns them, so values only change by building a
 * new instance. Callers read them through the getters or as one line from toString.
 */
package com.arthenica.ffmpegkit;

/**
 * Statistics entry for an FFmpeg execution.
 */
public class Statistics {

    private long sessionId;
    private int videoFrameNumber;
    private float videoFps;
    private float videoQuality;
    private long size;
    private int time;
    private double bitrate;
    private double speed;

    /**
     * Arguments map one-to-one onto the fields in declaration order; neighbouring int, float and
     * double parameters can be swapped without a compile error.
     */
    public Statistics(final long sessionId, final int videoFrameNumber, final float videoFps, final float videoQuality, final long size, final int time, final double bitrate, final double speed) {
        this.sessionId = sessionId;
        this.videoFrameNumber = videoFrameNumber;
        this.videoFps = videoFps;
        this.videoQuality = videoQuality;
        this.size = size;
        this.time = time;
        this.bitrate = bitrate;
        this.speed = speed;
    }

    public double getBitrate() {
        return bitrate;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getSize() {
        return size;
    }

    public double getSpeed() {
        return speed;
    }

    public int getTime() {
        return time;
    }

    public float getVideoFps() {
        return videoFps;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    public float getVideoQuality() {
        return videoQuality;
    }

    @Override
    public String toString() {
        // Prints each field as name=value in declaration order inside Statistics{...}, with no
        // rounding or units added.
        return "Statistics{" +
                "sessionId=" + sessionId +
                ", videoFrameNumber=" + videoFrameNumber +
                ", videoFps=" + videoFps +
                ", videoQuality=" + videoQuality +
                ", size=" + size +
                ", time=" + time +
                ", bitrate=" + bitrate +
                ", speed=" + speed +
                '}';
    }
}

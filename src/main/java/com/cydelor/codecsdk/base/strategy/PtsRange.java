/*
 * Mutable pair of start and end timestamps used for buffered, key frame and limit ranges; the
 * fields are package-private so VideoPtsManager sets them directly.
 */
package com.cydelor.codecsdk.base.strategy;

public final class PtsRange {

    /**
     * Both bounds start at -1, so a range made with the no-argument constructor is invalid until
     * set.
     */
    long start = -1;
    long end = -1;

    public PtsRange() { }

    public PtsRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * A single point such as [500, 500] is valid, while [-1, -1] or [600, 500] is not.
     */
    public boolean isValid() {
        return start >= 0 && end >= 0 && start <= end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "[" + start +
                ", " + end + ']';
    }
}

package com.cydelor.mediabridgelib.detect;

/** Precision of the face tracker; the value goes to the native tracker as its outline level. */
public enum PrecisionType {
    NORMAL(0),
    MIDDLE(1);

    /**
     * The native tracker gets this number, not the ordinal, so reordering constants keeps each
     * level.
     */
    private final int value;

    PrecisionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

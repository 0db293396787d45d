package com.melnetor.gallery.data;

/** The grid's own entry types; any other type is a custom item built by its AbstractTypeItem. */
public final class Type {
    private Type() {
    }

    public static boolean isTypicalType(int type) {
        // 1 is a picture, 2 a video, 4 a date row and 8 a camera cell.
        return type == 1 || type == 2 || type == 4 || type == 8;
    }
}

package com.melnetor.gallery.data;

/** A date row of the grid; its text is mName. */
public class DateInfo extends PhotoInfo {
    public DateInfo() {
        // 4 marks a date row, which Type.isTypicalType counts as a built-in type.
        type = 4;
    }
}

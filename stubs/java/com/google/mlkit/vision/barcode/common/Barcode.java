package com.google.mlkit.vision.barcode.common;

// Stand-in for ML Kit's Barcode: the text that the ZXing-based scanner stand-in decoded.

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String value;

    public Barcode(String value) { this.value = value; }

    /**
     * Returns the decoded text as is, whereas ML Kit's display value may shorten structured
     * content such as bookmarks.
     */
    public String getDisplayValue() { return value; }
}

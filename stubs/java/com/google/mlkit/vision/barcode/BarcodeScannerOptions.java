package com.google.mlkit.vision.barcode;

// Stand-in for ML Kit's BarcodeScannerOptions. Nothing reads it: the client made without options
// (the only one the app asks for) reads every format.

public class BarcodeScannerOptions {
    private BarcodeScannerOptions() {}

    public static class Builder {
        public Builder setBarcodeFormats(int format, int... more) { return this; }

        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(); }
    }
}

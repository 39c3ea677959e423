package com.google.mlkit.vision.barcode;

// Stand-in for ML Kit's BarcodeScanning (needs Play services and native code): the client decodes with ZXing.

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner(0);
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.formats);
    }
}

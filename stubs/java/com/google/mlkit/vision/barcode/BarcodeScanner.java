package com.google.mlkit.vision.barcode;

// Stand-in for ML Kit's BarcodeScanner (needs Play services and native code, absent under
// Robolectric): ZXing (com.google.zxing:core) decodes every barcode of the image's luma plane, and
// those of the formats asked for (all when none) are reported.

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BarcodeScanner {
    // ML Kit's Barcode.FORMAT_* bit of each ZXing format, in ML Kit's order (bit 0 = CODE_128).
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final int formats;
    private boolean closed;

    BarcodeScanner(int formats) { this.formats = formats; }

    /**
     * Decoding runs on the calling thread and the Task comes back already complete, unlike ML Kit,
     * which finishes the work on a background thread.
     */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return Tasks.forException(new MlKitException("This detector is already closed!"));
        ArrayList<Barcode> list = new ArrayList<>();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(image.getLuma(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false)));
        try {
            for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                int bit = Arrays.asList(FORMATS).indexOf(r.getBarcodeFormat());
                // Only the decoded text is passed on, while ML Kit's barcodes also report their
                // format, raw bytes and corner points.
                if (formats == 0 || bit >= 0 && (formats & 1 << bit) != 0) list.add(new Barcode(r.getText()));
            }
        } catch (NotFoundException e) {
            // nothing in this frame
        }
        return Tasks.forResult(list);
    }

    public void close() {
        closed = true;
    }
}

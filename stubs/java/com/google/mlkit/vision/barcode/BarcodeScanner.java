package com.google.mlkit.vision.barcode;

// Stand-in for ML Kit's BarcodeScanner (needs Play services and native code, absent under
// Robolectric): ZXing (com.google.zxing:core) decodes every barcode of the image's luma plane.

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeScanner {
    private boolean closed;

    BarcodeScanner() {}

    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return Tasks.forException(new MlKitException("This detector is already closed!"));
        ArrayList<Barcode> list = new ArrayList<>();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(image.getLuma(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false)));
        try {
            for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)))
                list.add(new Barcode(r.getText()));
        } catch (NotFoundException e) {
            // nothing in this frame
        }
        return Tasks.forResult(list);
    }

    public void close() {
        closed = true;
    }
}

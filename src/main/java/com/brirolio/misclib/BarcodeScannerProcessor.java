/*
 * Feeds camera frames to a scanner limited to QR codes and hands the first decoded value to the
 * callback held by PhotoX. On a hit it closes the scanner, plays a click sound and, one second
 * later, closes the camera and runs the callback with the code's display value. When no callback
 * is set, decoded codes are only logged.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {

	private final BarcodeScanner barcodeScanner;

	public BarcodeScannerProcessor(Context context) {
		super(context);
		BarcodeScannerOptions options = new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build();
		barcodeScanner = BarcodeScanning.getClient(options);
	}

	@Override
	public void stop() {
		super.stop();
		// The scanner is closed after the base class stops, so both are released together.
		barcodeScanner.close();
	}

	@Override
	protected Task<List<Barcode>> detectInImage(InputImage image) {
		return barcodeScanner.process(image);
	}

	@Override
	protected void onSuccess(List<Barcode> barcodes) {
		for(int i=0;i < barcodes.size();i++) {

			Barcode code = barcodes.get(i);
			if (code != null) {
				String barcodeFieldString = code.getDisplayValue();
				Log.v("RESULT", "barcode display value: "+barcodeFieldString);

				// The return below means only the first non-null code in a frame reaches the
				// callback; the rest are ignored.
				if (PhotoX.callbackok!=null)
				{
					barcodeScanner.close();
					Misc.lanceson("clic.mp3",true);

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							PhotoX.closecamera();
							PhotoX.callbackok.setparam(barcodeFieldString);
							PhotoX.callbackok.run();
						}
					}, 1000);

					return;
				}


			}
		}	
	}

	@Override
	protected void onFailure(Exception e) {
		Log.e("ERROR", "Barcode detection failed " + e);
	}
}

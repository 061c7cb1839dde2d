// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner (only the members the app calls).
// Decoding hands on to ZXing, limited to the formats asked, on a background thread.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Decodes with ZXing on one shared daemon thread, limited to the requested format bits (0 meaning
 * all), and is a class made by BarcodeScanning.getClient, whereas ML Kit's BarcodeScanner is an
 * interface.
 */
public class BarcodeScanner {

    /** ZXing's format for each format bit: CODE_128 = 1, CODE_39 = 2, CODE_93 = 4, CODABAR = 8,
     *  DATA_MATRIX = 16, EAN_13 = 32, EAN_8 = 64, ITF = 128, QR_CODE = 256, UPC_A = 512, UPC_E = 1024,
     *  PDF417 = 2048, AZTEC = 4096. */
    private static final BarcodeFormat[] ZXING = {
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
        BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
        BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
        BarcodeFormat.AZTEC };

    private static final Executor WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-scanner");
        t.setDaemon(true);
        return t;
    });

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(int formats) {
        ArrayList<BarcodeFormat> wanted = new ArrayList<>();
        for (int i = 0; i < ZXING.length; i++) if (formats == 0 || (formats & (1 << i)) != 0) wanted.add(ZXING[i]);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /** Boxes are the extent of ZXing's result points, in pixels of the upright image. */
    @SuppressWarnings("deprecation") // Tasks.call is all the work needs
    public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(WORK, () -> {
            ArrayList<Barcode> out = new ArrayList<>();
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(image.luma,
                    image.width, image.height, 0, 0, image.width, image.height, false)));
            Result[] results;
            try {
                results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
            } catch (NotFoundException none) {
                return out;
            }
            for (Result r : results) {
                float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
                for (ResultPoint p : r.getResultPoints()) {
                    left = Math.min(left, p.getX()); top = Math.min(top, p.getY());
                    right = Math.max(right, p.getX()); bottom = Math.max(bottom, p.getY());
                }
                Rect box = left > right ? null
                        : new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
                int i = 0;
                while (ZXING[i] != r.getBarcodeFormat()) i++;
                out.add(new Barcode(r.getText(), 1 << i, box));
            }
            return out;
        });
    }

    /**
     * Does nothing in this stub, unlike ML Kit, where close releases the scanner's detector
     * resources.
     */
    public void close() {}
}

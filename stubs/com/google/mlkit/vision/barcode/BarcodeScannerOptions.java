// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions (only the members the app calls).
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

    /** Barcode format numbers or-ed together; 0 = all formats. */
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) formats |= f;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}

package com.lannelix.decoder;

/** Grayscale view of a frame: {@code value = data[y * rowStride + x] & 0xFF}. */
public final class LumaImage {
    public final byte[] data;
    public final int width, height, rowStride;

    public LumaImage(byte[] data, int width, int height, int rowStride) {
        // The last row needs only width bytes. long keeps the product from overflowing int.
        if (rowStride < width || data.length < (long) rowStride * (height - 1) + width)
            throw new IllegalArgumentException("bad luma buffer");
        this.data = data; this.width = width; this.height = height; this.rowStride = rowStride;
    }
}

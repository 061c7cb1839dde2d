// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (only the members the app calls).
// The image is kept as upright grey pixels (rotation applied) for the stand-in scanner and recognizer.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {

    public static final int IMAGE_FORMAT_NV21 = 17;

    /** Size of the upright image and its grey pixels, row after row. */
    public final int width, height;
    public final byte[] luma;

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            grey[i] = (byte) ((((p >> 16) & 0xff) + 2 * ((p >> 8) & 0xff) + (p & 0xff)) / 4);
        }
        return new InputImage(ByteBuffer.wrap(grey), w, w, h, rotationDegrees);
    }

    /** NV21 (and YV12) start with the full-size Y plane, which is all that is read. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        return new InputImage(ByteBuffer.wrap(data), width, width, height, rotationDegrees);
    }

    /** Reads the Y plane (plane 0, with its row stride) of a YUV_420_888 image. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        return new InputImage(plane.getBuffer(), plane.getRowStride(), image.getWidth(), image.getHeight(),
                rotationDegrees);
    }

    /** Copies w x h pixels and turns them clockwise by rotation degrees, as the camera reports them. */
    private InputImage(ByteBuffer src, int stride, int w, int h, int rotation) {
        boolean turned = rotation == 90 || rotation == 270;
        width = turned ? h : w;
        height = turned ? w : h;
        luma = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ux = x, uy = y;
                if (rotation == 90) { ux = h - 1 - y; uy = x; }
                else if (rotation == 180) { ux = w - 1 - x; uy = h - 1 - y; }
                else if (rotation == 270) { ux = y; uy = w - 1 - x; }
                luma[uy * width + ux] = src.get(y * stride + x);
            }
        }
    }
}

/*
 * Runs ML Kit's Latin text recognizer on a bitmap and turns its result into OcrLine objects, one
 * per recognized line, each with its words as child OcrLine entries. recognize reports through a
 * Callback, while recognizeBlocking waits with Tasks.await. Both pass the bitmap with rotation 0
 * and share one recognizer, which close releases. convert walks blocks, lines and elements,
 * skipping blank text and any entry without a usable box.
 */
package com.lannelix.rapscan;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * OCR wrapper around ML Kit's Latin text recognizer.
 * Returns recognized text as lines with bounding boxes in bitmap space.
 */
public final class Ocr {

    /**
     * Receives either the converted lines or the exception raised by recognition.
     */
    public interface Callback {
        void onResult(List<OcrLine> blocks);
        void onError(Exception e);
    }

    /**
     * One client per Ocr instance, shared by both recognize methods until close().
     */
    private final TextRecognizer recognizer =
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

    public void recognize(Bitmap bitmap, final Callback callback) {
        try {
            // The listeners are added without an executor, so Play services Tasks run them on the
            // main thread.
            recognizer.process(InputImage.fromBitmap(bitmap, 0))
                    .addOnSuccessListener(new OnSuccessListener<Text>() {
                        @Override
                        public void onSuccess(Text text) {
                            callback.onResult(convert(text));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            callback.onError(e);
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown before the task starts, for example while building the InputImage,
            // are also routed to onError rather than thrown.
            callback.onError(e);
        }
    }

    /** Synchronous recognition; blocks until ML Kit returns, so call it off
     *  the UI thread. */
    public List<OcrLine> recognizeBlocking(Bitmap bitmap) throws Exception {
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        // Tasks.await rethrows a recognition failure wrapped in an ExecutionException.
        return convert(Tasks.await(recognizer.process(image)));
    }

    public void close() {
        try {
            // Failures while closing are swallowed, so releasing the recognizer never throws.
            recognizer.close();
        } catch (Exception ignored) {
        }
    }

    static List<OcrLine> convert(Text text) {
        ArrayList<OcrLine> out = new ArrayList<>();
        // A null result gives an empty list. Lines keep ML Kit's block and line order, since no
        // sorting happens here.
        if (text == null) return out;
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String value = line.getText();
                if (value == null || value.trim().length() == 0) continue;
                float[] box = box(line.getBoundingBox(), line.getCornerPoints());
                if (box == null) continue;
                ArrayList<OcrLine> words = new ArrayList<>();
                for (Text.Element el : line.getElements()) {
                    String word = el.getText();
                    if (word == null || word.trim().length() == 0) continue;
                    float[] wb = box(el.getBoundingBox(), el.getCornerPoints());
                    if (wb == null) continue;
                    // Word entries get a null word list, and their quad is null when the corner
                    // points are incomplete.
                    words.add(new OcrLine(word, wb[0], wb[1], wb[2], wb[3], null,
                            quadOf(el.getCornerPoints())));
                }
                out.add(new OcrLine(value, box[0], box[1], box[2], box[3],
                        words, quadOf(line.getCornerPoints())));
            }
        }
        return out;
    }

    /** Flattens the first four corner points into x,y pairs, or returns null
     *  when fewer than four are given or one of them is missing. */
    static float[] quadOf(Point[] pts) {
        if (pts == null || pts.length < 4) return null;
        float[] q = new float[8];
        for (int i = 0; i < 4; i++) {
            if (pts[i] == null) return null;
            q[i * 2] = pts[i].x;
            q[i * 2 + 1] = pts[i].y;
        }
        return q;
    }

    /**
     * Returns {left, top, right, bottom}, preferring the bounding rect and otherwise using the
     * extremes of the corner points. An empty point array leaves left at MAX_VALUE and right at
     * -MAX_VALUE, so the size test rejects it, just as it rejects any zero-width or zero-height
     * box.
     */
    private static float[] box(Rect rect, Point[] points) {
        float left, top, right, bottom;
        if (rect != null) {
            left = rect.left;
            top = rect.top;
            right = rect.right;
            bottom = rect.bottom;
        } else if (points != null) {
            left = top = Float.MAX_VALUE;
            right = bottom = -Float.MAX_VALUE;
            for (Point p : points) {
                left = Math.min(left, p.x);
                right = Math.max(right, p.x);
                top = Math.min(top, p.y);
                bottom = Math.max(bottom, p.y);
            }
        } else {
            return null;
        }
        if (right <= left || bottom <= top) return null;
        return new float[] { left, top, right, bottom };
    }
}

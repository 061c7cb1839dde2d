// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer (only the members the app calls).
// Recognition hands on to Debian's tesseract command on a background thread; the task fails where
// tesseract cannot run.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class TextRecognizer {

    private static final Executor WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognizer");
        t.setDaemon(true);
        return t;
    });

    TextRecognizer() {}

    /** Writes the upright image to a temp PNG and reads `tesseract in.png stdout tsv`: TSV level 2 rows
     *  start blocks, level 4 rows lines, level 5 rows are words; boxes in image pixels. */
    @SuppressWarnings("deprecation") // Tasks.call is all the work needs
    public Task<Text> process(InputImage image) {
        return Tasks.call(WORK, () -> {
            File png = File.createTempFile("ocr", ".png");
            try {
                BufferedImage grey = new BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY);
                grey.getRaster().setDataElements(0, 0, image.width, image.height, image.luma);
                ImageIO.write(grey, "png", png);
                ProcessBuilder run = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                        .redirectError(ProcessBuilder.Redirect.DISCARD);
                // One thread: tesseract's OpenMP threads crawl when other processes load the cores.
                run.environment().put("OMP_THREAD_LIMIT", "1");
                Process p = run.start();
                String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) throw new IOException("tesseract exit " + p.exitValue());
                Text text = new Text();
                Text.TextBlock block = null;
                Text.Line line = null;
                for (String row : tsv.split("\n")) {
                    // level page block par line word left top width height conf text
                    String[] f = row.split("\t", -1);
                    if (f.length < 12 || !Character.isDigit(f[0].charAt(0))) continue;
                    int left = Integer.parseInt(f[6]), top = Integer.parseInt(f[7]);
                    Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
                    String word = f[11].trim();
                    if (f[0].equals("2")) text.blocks.add(block = new Text.TextBlock());
                    else if (f[0].equals("4")) block.lines.add(line = new Text.Line(box));
                    else if (f[0].equals("5") && !word.isEmpty()) line.elements.add(new Text.Element(word, box));
                }
                return text;
            } finally {
                png.delete();
            }
        });
    }

    public void close() {}
}

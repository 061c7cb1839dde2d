/*
 * Packs JPEG byte arrays into a PDF 1.4 file with one A4 page per image, embedding each JPEG
 * unchanged as a DCTDecode image. readSize finds each image's frame header, and both canBuild and
 * write reject any list it fails on. write emits the catalog, the page tree and three objects per
 * page, recording byte offsets through Counting for the closing cross-reference table.
 */
package com.lannelix.rapscan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/**
 * Writes JPEG byte streams as an image-only PDF, one page each — pure Java, zero deps.
 * DCTDecode embeds them verbatim (no re-encode). Handles CMYK (Adobe's inverted-JPEG
 * quirk via /Decode). PDF coords are 1/72"; pages are A4.
 */
final class JpegPdf {
    static final int PAGE_W = 595;   // A4 @ 72pt
    static final int PAGE_H = 842;

    private JpegPdf() {
    }

    /** Parse a JPEG header → {width, height, components}, or null if not JPEG. */
    static int[] readSize(byte[] j) {
        if (j == null || j.length < 4 || (j[0] & 0xff) != 0xFF || (j[1] & 0xff) != 0xD8)
            return null;
        int i = 2;
        while (i + 3 < j.length) {
            if ((j[i] & 0xff) != 0xFF) {
                i++;
                continue;
            }
            int marker = j[i + 1] & 0xff;
            // Non-FF bytes and repeated FF fill bytes are skipped one at a time, so the scan
            // resyncs on the last FF before a marker.
            if (marker == 0xFF) {
                i++;
                continue;
            }
            // These markers have no length field, so only their two bytes are skipped.
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                i += 2;
                continue; // standalone markers
            }
            if (marker == 0xD9 || marker == 0xDA)
                return null; // EOI / SOS before a frame header
            // The big-endian length counts its own two bytes, so a value below 2 is corrupt.
            int seg = ((j[i + 2] & 0xff) << 8) | (j[i + 3] & 0xff);
            if (seg < 2)
                return null;
            // C4, C8 and CC fall in the SOF range but are not frame headers.
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                // SOFn: precision(1) height(2) width(2) components(1)
                if (i + 9 >= j.length || seg < 8)
                    return null;
                // After the marker, the length is at i+2, precision at i+4, height at i+5, width
                // at i+7 and the component count at i+9.
                int height = ((j[i + 5] & 0xff) << 8) | (j[i + 6] & 0xff);
                int width = ((j[i + 7] & 0xff) << 8) | (j[i + 8] & 0xff);
                int comps = j[i + 9] & 0xff;
                if (width <= 0 || height <= 0 || (comps != 1 && comps != 3 && comps != 4))
                    return null;
                return new int[]{width, height, comps};
            }
            // A length of 16 moves i forward 18 bytes, past the marker as well.
            i += 2 + seg;
        }
        return null;
    }

    static boolean canBuild(List<byte[]> jpegs) {
        if (jpegs == null || jpegs.isEmpty())
            return false;
        for (byte[] j : jpegs)
            if (readSize(j) == null)
                return false;
        return true;
    }

    static byte[] build(List<byte[]> jpegs) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        write(jpegs, bos);
        return bos.toByteArray();
    }

    /**
     * Streams the PDF to {@code out}, counting bytes for the xref offsets.
     * Caller owns the stream.
     */
    static void write(List<byte[]> jpegs, OutputStream out) throws IOException {
        if (jpegs == null || jpegs.isEmpty())
            throw new IllegalArgumentException("no pages");
        int n = jpegs.size();
        int[][] dims = new int[n][];
        // Every page is checked before anything is written, so a bad JPEG never leaves a partial
        // PDF in out.
        for (int p = 0; p < n; p++) {
            dims[p] = readSize(jpegs.get(p));
            if (dims[p] == null)
                throw new IllegalArgumentException("page " + (p + 1) + " is not a JPEG");
        }
        // Page p owns objects 3+3p (page), 4+3p (content) and 5+3p (image); with n = 2, total is 8
        // and offs has 9 slots indexed by object number.
        int total = 2 + 3 * n; // objects 1..total
        long[] offs = new long[total + 1];
        Counting w = new Counting(out);

        // Counting writes these characters as Latin-1, one byte each, so the offsets stay exact.
        w.put("%PDF-1.4\n%\u00E2\u00E3\u00CF\u00D3\n");

        offs[1] = w.n;
        w.put("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");

        offs[2] = w.n;
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < n; p++)
            kids.append(kids.length() == 0 ? "" : " ").append(3 + 3 * p).append(" 0 R");
        w.put("2 0 obj\n<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>\nendobj\n");

        for (int p = 0; p < n; p++) {
            int wImg = dims[p][0], hImg = dims[p][1], comps = dims[p][2];
            // Fit and centre, keeping the aspect ratio: a 1000x1000 image gets scale 0.595, a
            // 595x595 box and offsets 0 and 123.5.
            double scale = Math.min(PAGE_W / (double) wImg, PAGE_H / (double) hImg);
            double dw = wImg * scale, dh = hImg * scale;
            double dx = (PAGE_W - dw) / 2.0, dy = (PAGE_H - dh) / 2.0;
            String content = "q " + num(dw) + " 0 0 " + num(dh) + " " + num(dx) + " " + num(dy) + " cm /Im0 Do Q\n";

            int base = 3 + 3 * p; // page, content, image objects for this page
            offs[base] = w.n;
            w.put(base + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H
                    + "] /Resources << /XObject << /Im0 " + (base + 2) + " 0 R >> /ProcSet [/PDF /ImageC /ImageB] >>"
                    + " /Contents " + (base + 1) + " 0 R >>\nendobj\n");

            offs[base + 1] = w.n;
            w.put((base + 1) + " 0 obj\n<< /Length " + content.length() + " >>\nstream\n"
                    + content + "endstream\nendobj\n");

            offs[base + 2] = w.n;
            String cs = comps == 1 ? "/DeviceGray" : comps == 3 ? "/DeviceRGB" : "/DeviceCMYK";
            // The inverted /Decode flips every CMYK channel; other component counts use the
            // default.
            String decode = comps == 4 ? " /Decode [1 0 1 0 1 0 1 0]" : "";
            byte[] j = jpegs.get(p);
            w.put((base + 2) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + wImg
                    + " /Height " + hImg + " /ColorSpace " + cs + " /BitsPerComponent 8"
                    + " /Filter /DCTDecode" + decode + " /Length " + j.length + " >>\nstream\n");
            // The bytes go in verbatim; the newline before endstream is not counted in /Length.
            w.put(j);
            w.put("\nendstream\nendobj\n");
        }

        // startxref must give the offset of the xref keyword, so it is captured before the table.
        long xrefOff = w.n;
        StringBuilder xref = new StringBuilder();
        xref.append("xref\n0 ").append(total + 1).append("\n");
        xref.append("0000000000 65535 f \n");
        for (int obj = 1; obj <= total; obj++)
            xref.append(String.format(Locale.US, "%010d 00000 n \n", offs[obj]));
        xref.append("trailer\n<< /Size ").append(total + 1).append(" /Root 1 0 R >>\n");
        xref.append("startxref\n").append(xrefOff).append("\n%%EOF\n");
        w.put(xref.toString());
        // Flushed but not closed; the caller closes out.
        out.flush();
    }

    /** Counts bytes as they pass through, so offsets are known without buffering. */
    private static final class Counting {
        final OutputStream o;
        long n;

        Counting(OutputStream o) {
            this.o = o;
        }

        void put(String s) throws IOException {
            byte[] b = s.getBytes("ISO-8859-1");
            o.write(b);
            n += b.length;
        }

        void put(byte[] b) throws IOException {
            o.write(b);
            n += b.length;
        }
    }

    private static String num(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}

package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads business-card fields by their captions. Each caption is matched as a contiguous run of
 * words on a row, and its value is taken from the rows below it, in the caption's column.
 */
final class CaptionParser {

    private CaptionParser() {}

    static final class Caption {
        final String key;
        final String[][] alts;   // alternatives; each alternative is a phrase of ≥1 word tokens, any alternative matches
        Caption(String key, String[]... alts) {
            this.key = key;
            this.alts = alts;
        }
    }

    /** Maps each caption key to the text found below its first matched caption. */
    static LinkedHashMap<String, String> parse(List<OcrLine> tokens, List<Caption> captions) {
        List<List<OcrLine>> rows = IdText.rows(IdText.words(tokens));
        // caption regions (word ranges per row) and their keys, aligned by index
        final ArrayList<Region> regions = new ArrayList<>();
        final ArrayList<String> regionKeys = new ArrayList<>();
        for (int ri = 0; ri < rows.size(); ri++) {
            List<OcrLine> row = rows.get(ri);
            for (Caption c : captions) {
                int from = -1;
                int to = -1;
                for (String[] alt : c.alts) {
                    // all phrase tokens must match a contiguous word run
                    int s = 0;
                    while (s + alt.length <= row.size()) {
                        boolean all = true;
                        for (int k = 0; k < alt.length; k++) {
                            String w = IdUtil.letters(row.get(s + k).text);
                            boolean ok = TextAlign.sameWord(w, alt[k])
                                    // tokens shorter than 5 letters also match a word that equals them exactly
                                    || (alt[k].length() < 5 && w.equals(alt[k]));
                            if (!ok) {
                                all = false;
                                break;
                            }
                        }
                        if (all) {
                            // Across alternatives the region runs from the leftmost start to the
                            // rightmost end, so two alternatives matching apart also cover the
                            // words between them.
                            if (from < 0 || s < from) {
                                from = s;
                            }
                            if (s + alt.length - 1 > to) {
                                to = s + alt.length - 1;
                            }
                            // Only the leftmost match of each alternative counts.
                            break;
                        }
                        s++;
                    }
                }
                if (from >= 0) {
                    regions.add(new Region(IdText.union(row, from, to + 1), ri, from, to));
                    regionKeys.add(c.key);
                }
            }
        }
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < regions.size(); i++) {
            Region cap = regions.get(i);
            String key = regionKeys.get(i);
            // A key is skipped only once it has a value, so a later match of the same caption
            // still gets a try when an earlier one found nothing below it.
            if (out.containsKey(key)) {
                continue;
            }
            // value: the first row below the caption, within 4.5 caption heights, that has a word in
            // the caption's column
            float capH = cap.box.h();
            for (int ri = cap.row + 1; ri < rows.size(); ri++) {
                List<OcrLine> row = rows.get(ri);
                // A row's vertical position is its first word's center.
                float rowCy = row.get(0).cy();
                if (rowCy - cap.box.cy() > 4.5f * capH) {
                    // Stopping here rather than skipping treats every later row as even further
                    // down.
                    break;
                }
                // rows closer than 0.8 caption heights are skipped
                if (rowCy - cap.box.cy() < 0.8f * capH) {
                    continue;
                }
                int from = valueStart(row, cap, capH, regions, ri);
                if (from < 0) {
                    continue;
                }
                // last word: before a gap of 2.5 caption heights or a word inside a caption
                int to = from + 1;
                // With height 20, a gap under 50 keeps extending the value. The end index is
                // exclusive, so the value always has at least one word.
                while (to < row.size()
                        && row.get(to).l - row.get(to - 1).r < 2.5f * capH
                        && !insideAnyCaption(regions, ri, to)) {
                    to++;
                }
                out.put(key, IdText.join(row, from, to));
                break;
            }
        }
        return out;
    }

    private static final class Region {
        final OcrLine box;
        final int row;
        /**
         * Both word indices are inclusive.
         */
        int firstWord;
        int lastWord;
        Region(OcrLine box, int row, int from, int to) {
            this.box = box;
            this.row = row;
            this.firstWord = from;
            this.lastWord = to;
        }
    }

    /** Where the value starts in this row: the first word from one caption height left of the caption
     *  start up to just before its right edge that is not itself inside a caption; -1 if none. */
    private static int valueStart(List<OcrLine> row, Region cap, float capH, List<Region> regions, int ri) {
        for (int w = 0; w < row.size(); w++) {
            // With caption left 100, right 200 and height 20, a word's left edge must fall within
            // 80..196.
            if (row.get(w).l >= cap.box.l - 1.0f * capH
                    && row.get(w).l <= cap.box.r - 0.2f * capH
                    && !insideAnyCaption(regions, ri, w)) {
                return w;
            }
        }
        return -1;
    }

    private static boolean insideAnyCaption(List<Region> regions, int row, int word) {
        for (Region r : regions) {
            if (r.row == row && word >= r.firstWord && word <= r.lastWord) {
                return true;
            }
        }
        return false;
    }
}

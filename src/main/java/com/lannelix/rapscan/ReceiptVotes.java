/*
 * Pools parse results from several photos of one receipt: add records every non-empty field value
 * with its photo number and ok and learned flags, and merged picks one value per field, preferring
 * values the parser marked ok, then the most frequent, then the latest photo. Raw text, total
 * keyword and VAT check come whole from the highest-scoring result. clear resets the pool for a
 * new receipt, and complete rebuilds the merge on every call.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// cross-photo voting: per field the most frequent value wins, ties go to the latest photo,
// and values the parser marked ok take precedence.
final class ReceiptVotes {
    private static final class Obs {
        final String value; final boolean ok; final int photo; final boolean learned;
        Obs(String v, boolean ok, int photo, boolean learned) {
            this.value = v; this.ok = ok; this.photo = photo; this.learned = learned; }
    }
    private final LinkedHashMap<String, ArrayList<Obs>> seen = new LinkedHashMap<>();
    private Receipt.Result best;
    /**
     * Photo numbers start at 1 and rise with each add, so a higher number means a later photo.
     */
    private int photos;

    int photos() { return photos; }

    void clear() { seen.clear(); photos = 0; best = null; }

    void add(Receipt.Result r) {
        photos++;
        for (Map.Entry<String, String> e : r.fields.entrySet()) {
            if (e.getKey().equals("raw_text") || e.getValue().length() == 0) continue;
            ArrayList<Obs> l = seen.get(e.getKey());
            if (l == null) { l = new ArrayList<>(); seen.put(e.getKey(), l); }
            l.add(new Obs(e.getValue(), r.ok(e.getKey()), photos, r.learned.contains(e.getKey())));
        }
        // Using >= lets a later photo replace an earlier one that has an equal score.
        if (best == null || r.score() >= best.score()) best = r;
    }

    Receipt.Result merged() {
        Receipt.Result out = new Receipt.Result();
        for (String f : Receipt.FIELDS) {
            ArrayList<Obs> l = seen.get(f);
            if (l == null || l.isEmpty()) continue;
            HashMap<String, Integer> counts = new HashMap<>();
            for (Obs o : l) { Integer c = counts.get(o.value); counts.put(o.value, c == null ? 1 : c + 1); }
            String bestVal = null; int bestC = -1, bestP = -1; boolean bestOk = false, bestLearn = false;
            for (Obs o : l) {   // ok values first: most votes, ties to the latest photo
                if (!o.ok) continue;
                // The counts include votes from non-ok observations of the same value.
                if (counts.get(o.value) > bestC
                    || counts.get(o.value) == bestC && o.photo > bestP) {
                    bestVal = o.value; bestC = counts.get(o.value); bestP = o.photo; bestOk = true;
                    bestLearn = o.learned; }
            }
            if (bestVal == null)
                for (Obs o : l)
                    if (counts.get(o.value) > bestC
                        || counts.get(o.value) == bestC && o.photo > bestP) {
                        bestVal = o.value; bestC = counts.get(o.value); bestP = o.photo; }
            // A value chosen only from non-ok observations is still marked ok when two or more
            // photos agree, e.g. 12.50 read in photos 1 and 3.
            out.put(f, bestVal, bestOk || bestC >= 2);
            if (bestLearn) out.learned.add(f);
        }
        if (best != null) { out.put("raw_text", best.get("raw_text"), false);
            out.totalKeyword = best.totalKeyword; out.vatCheck = best.vatCheck; }
        return out;
    }

    // true once the merged result is finished
    boolean complete() { return merged().finished(); }
}

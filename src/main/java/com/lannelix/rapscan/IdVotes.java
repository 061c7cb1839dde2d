package com.lannelix.rapscan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Multi-photo voting for document fields. A field is confirmed once at least two photos return
 * the identical value; values read only once are kept as pending candidates. The required-field
 * list is supplied per document kind.
 */
final class IdVotes {
    /**
     * Maps each field key to its values and their vote counts. Insertion order makes a tie resolve
     * to the value seen first.
     */
    private final LinkedHashMap<String, LinkedHashMap<String, Integer>> counts = new LinkedHashMap<>();
    private int photos;
    private final String[] required;

    IdVotes(String... requiredKeys) {
        required = requiredKeys;
    }

    int photos() {
        return photos;
    }

    void add(Map<String, String> doc) {
        // Every call counts as a photo, even one with no usable fields.
        photos++;
        for (Map.Entry<String, String> e : doc.entrySet()) {
            // Null and empty values cast no vote.
            if (e.getValue() == null || e.getValue().length() == 0) continue;
            LinkedHashMap<String, Integer> m = counts.get(e.getKey());
            if (m == null) {
                m = new LinkedHashMap<>();
                counts.put(e.getKey(), m);
            }
            // Values must match exactly, so any normalization has to happen before add.
            Integer prev = m.get(e.getValue());
            m.put(e.getValue(), prev == null ? 1 : prev + 1);
        }
    }

    /** Most-voted value for a field, or null below min votes. */
    private static String best(LinkedHashMap<String, Integer> votes, int min) {
        String value = null;
        int top = 0;
        for (Map.Entry<String, Integer> e : votes.entrySet()) {
            // The strict comparison keeps the earliest value on a tie.
            if (e.getValue() > top) {
                top = e.getValue();
                value = e.getKey();
            }
        }
        return top >= min ? value : null;
    }

    /** Fields confirmed by at least two photos. */
    LinkedHashMap<String, String> confirmed() {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, Integer>> e : counts.entrySet()) {
            String v = best(e.getValue(), 2);
            if (v != null) out.put(e.getKey(), v);
        }
        return out;
    }

    /** Fields seen but never confirmed: their most-voted value as a pending candidate. */
    LinkedHashMap<String, String> pending() {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, Integer>> e : counts.entrySet()) {
            // A field with a confirmed value never appears here, whatever its other readings.
            if (best(e.getValue(), 2) != null) continue;
            String v = best(e.getValue(), 1);
            if (v != null) out.put(e.getKey(), v);
        }
        return out;
    }

    boolean complete() {
        LinkedHashMap<String, String> out = confirmed();
        // With no required keys this is always true.
        for (String key : required) if (!out.containsKey(key)) return false;
        return true;
    }

    void clear() {
        // The required keys survive a clear.
        counts.clear();
        photos = 0;
    }
}

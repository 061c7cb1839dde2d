package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Röstar över de senaste WINDOW rutorna: en skylt godtas först när den
 * syns i minst NEED av dem.
 */
final class PlateVote {
    /**
     * A plate is accepted once it has been seen in 3 of the last 6 frames.
     */
    static final int WINDOW = 6, NEED = 3;

    private final ArrayList<HashSet<String>> frames = new ArrayList<>();

    /** Lägger till rutan och returnerar första skylten som nått NEED röster, annars null. */
    String add(Collection<String> plates) {
        // Each frame is a set, so repeats within one frame count once. The oldest frame drops out
        // once there are more than WINDOW.
        frames.add(new HashSet<>(plates));
        while (frames.size() > WINDOW) frames.remove(0);
        // Only plates in the newest frame are checked. If several qualify, which one is returned
        // follows set order.
        for (String plate : new HashSet<>(plates)) {
            int seen = 0;
            for (HashSet<String> frame : frames) if (frame.contains(plate)) seen++;
            if (seen >= NEED) return plate;
        }
        return null;
    }

    int count(String plate) {
        int seen = 0;
        for (HashSet<String> frame : frames) if (frame.contains(plate)) seen++;
        return seen;
    }

    void reset() { frames.clear(); }

    /** Alla skyltar i fönstret utan dubbletter, äldsta rutan först. */
    List<String> recent() {
        ArrayList<String> out = new ArrayList<>();
        for (HashSet<String> frame : frames) for (String plate : frame) if (!out.contains(plate)) out.add(plate);
        return out;
    }
}

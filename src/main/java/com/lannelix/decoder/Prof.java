package com.lannelix.decoder;

/**
 * Profiling accumulator: time and call count per slot, kept only when FrameContext.PROF is set,
 * and printed at exit.
 */
final class Prof {
    static final long[] TM = new long[32];
    static final int[] CN = new int[32];
    static { if (FrameContext.PROF) Runtime.getRuntime().addShutdownHook(new Thread() { @Override public void run() {
        for (int i = 0; i < TM.length; i++) if (CN[i] > 0)
            System.err.printf("prof %2d %10.3f ms  n=%d%n", i, TM[i] / 1e6, CN[i]);
    } }); }

    private Prof() {}

    /** A start stamp for add(); 0 when profiling is off. */
    static long t() {
        return FrameContext.PROF ? System.nanoTime() : 0;
    }

    static void add(int slot, long start) {
        if (FrameContext.PROF) {
            TM[slot] += System.nanoTime() - start;
            CN[slot]++;
        }
    }
}

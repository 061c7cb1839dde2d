package com.lannelix.decoder;

import java.util.List;

/**
 * A barcode-family decoding strategy, run in stages: quick, escalate, finish.
 */
public interface SymbolDecoder {

    /** Barcode family this decoder serves. */
    int family();

    /** Fixed cost in ns. */
    long fixedNs();

    /** Cheap first pass; appends any results to the list. */
    int quick(FrameContext ctx, List<Result> results);

    /** Heavier pass after the quick stage; appends any results to the list. */
    void escalate(FrameContext ctx, List<Result> results);

    /** Final pass; appends any results to the list. */
    void finish(FrameContext ctx, List<Result> results);

    /** Whether a tracked symbol may be followed in this frame; false unless the decoder tracks. */
    default boolean hasTracks(FrameContext ctx) { return false; }
}

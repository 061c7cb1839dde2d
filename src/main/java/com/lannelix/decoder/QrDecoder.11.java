package com.lannelix.decoder;
import java.util.Arrays;

/** QR decoding: format extraction, unmasking, codeword de-interleaving, Reed-Solomon correction. */
final class QrDecoder implements SymbolDecoder {

    private static final double[] LOG2FACT = new double[256];
    static boolean debug = false;
    boolean trkDbg;
    private FrameContext ctx;
    @Override public int family() { return 0; }
    @Override public long fixedNs() { return 0L; }

    private final ReedSolomon rs = new ReedSolomon();
    private final QrBits bitsDec = new QrBits();

    /**
     * Sized for the largest QR grid, 177 by 177 modules.
     */
    private final byte[] bit  = new byte[31329];
    private final byte[] conf = new byte[31329];
    private final int[]  cwConf  = new int[3706];
    private final byte[] bitConf = new byte[29648];

    private final int[]  blk   = new int[256];
    private final int[]  work  = new int[256];
    private final int[]  bidx  = new int[256];
    private final int[]  order = new int[256];
    private final int[]  eras  = new int[32];

    private int corrections;
    private int eccTotal;
    private final byte[] data = new byte[2956];

    /** Result of the last {@code map} call and the transform applied to it. */
    private float mapU;
    private float mapV;
    private float offX;
    private float offY;
    private float scale;

    private final int[] fOrder = new int[64];
    private final int[] fKey   = new int[64];

    private Result decodeGrid(QrSpec.Layout L, boolean gridTransposed) {
        final int dim = L.dim;

        final int fvN  = fmtBits(dim, false, 0);
        final int fvN2 = fmtBits(dim, false, 1);
        final int fvT  = fmtBits(dim, true, 0);
        final int fvT2 = fmtBits(dim, true, 1);
        for (int c = 0; c < 64; c++) {
            final int p = QrSpec.FORMAT[c & 31];
            final int dN = Integer.bitCount((c < 32 ? fvN : fvT) ^ p);
            final int dT = Integer.bitCount(p ^ (c < 32 ? fvN2 : fvT2));
            // Sorts first by the closer of the two format copies, then by their summed distance;
            // 16 marks a candidate that is not within one bit of both copies.
            fKey[c] = Math.min(dN, dT) * 1024 + (dN + dT) * 32
                    + (Math.min(dN, dT) <= 1 && Math.max(dN, dT) <= 1 ? 0 : 16);
            fOrder[c] = c;
        }
        for (int i = 1; i < 64; i++) {
            final int v = fOrder[i];
            int j = i - 1;
            while (j >= 0 && fKey[fOrder[j]] > fKey[v]) { fOrder[j + 1] = fOrder[j]; j--; }
            fOrder[j + 1] = v;
        }
        int topKey = fKey[fOrder[0]];
        // A candidate confirmed by both copies, or one whose closer copy is under three bits away,
        // clears gridTransposed, so at most four candidates are tried.
        if ((topKey & 16) == 0 || (topKey >> 10) < 3) gridTransposed = false;

        for (int t = 0; t < 64; t++) {
            final int c = fOrder[t];
            final int score = fKey[c] >> 10;
            // Candidates more than three bits off are tried only while gridTransposed is set and
            // the frame time has not expired.
            if (score > 3 && (!gridTransposed || ctx.expired())) break;
            if (!gridTransposed && t >= 4) break;
            // Starting evidence: 12 when both copies agree within one bit, then 6, 2 or 0 as the
            // closer distance grows.
            final int conf = (fKey[c] & 16) == 0 ? 12 : score <= 1 ? 6 : score <= 3 ? 2 : 0;
            final Result r = decodeWith(L, QrSpec.EC_OF_BITS[(c & 31) >> 3], c & 7,
                                        c >= 32, conf);
            if (r != null) return r;
        }
        return null;
    }

    private Result decodeWith(QrSpec.Layout L, int ecBits, int mask, boolean transposed, int conf) {
        final int dim = L.dim;
        final int ver = L.version;
        final int total = L.nbits >> 3;
        final short[] ox = L.ox;
        final short[] oy = L.oy;

        final int nb = QrSpec.NUM_BLOCKS[ecBits][ver];
        final int ec = QrSpec.ECC_PER_BLOCK[ecBits][ver];
        // Short blocks come first; each of the nb - lo long blocks holds one more data codeword.
        // For example, 346 codewords in 4 blocks gives per 86 and lo 2.
        final int per = total / nb, lo = nb - total % nb, dataPer = per - ec;
        final int ne = nb * ec, nd = total - ne;
        double evidence = conf;
        corrections = 0;
        eccTotal = ne;
        int outLen = 0;
        for (int b = 0; b < nb; ++b) {
            final int dc = dataPer + (b < lo ? 0 : 1), c = dc + ec;
            // Data codewords are interleaved across blocks; a long block's extra codeword follows
            // the full rows, and the EC codewords start at nd.
            for (int i = 0; i < dataPer; ++i) bidx[i] = i * nb + b;
            if (b >= lo) bidx[dataPer] = dataPer * nb + (b - lo);
            for (int i = 0; i < ec; ++i) bidx[dc + i] = nd + i * nb + b;

            for (int i = 0; i < c; ++i) {
                final int idx = bidx[i];
                final int base = idx * 8;
                int v = 0, cc = 255;
                for (int bt = base, e = base + 8; bt < e; ++bt) {
                    final int cx = ox[bt], cy = oy[bt];
                    final int off = transposed ? cx * dim + cy : cy * dim + cx;
                    v = (v << 1) | (bit[off] ^ (QrSpec.mask(mask, cx, cy) ? 1 : 0));
                    final int cv = this.conf[off] & 0xff;
                    bitConf[bt] = (byte) cv;
                    // A codeword is only as reliable as its weakest bit.
                    if (cv < cc) cc = cv;
                }
                cwConf[idx] = cc;
                blk[i] = v;
            }
            final double bevE = decodeBlock(c, ec);
            if (bevE < 0) {
                if (trkDbg)
                    System.err.printf("    block %d/%d failed (ec=%d mask=%d n=%d E=%d)%n",
                            b, nb, ecBits, mask, c, ec);
                return null;
            }
            evidence += bevE;
            for (int i = 0; i < dc; ++i) data[outLen++] = (byte) work[i];
        }

        final String payload = bitsDec.decode(data, nd, ver);
        if (payload == null || payload.length() == 0) return null;
        evidence = bitsDec.padOk < 0 ? evidence - 16 : evidence + Math.min(24, bitsDec.padOk * 8);
        if (debug) System.err.printf("  decoded ec=%d mask=%d tr=%b evidence=%.1f corr=%d/%d%n", ecBits, mask, transposed, evidence, corrections, eccTotal);
        if (evidence < 36) return null;

        final float[] qf = new float[8];
        for (int ci = 0; ci < 4; ci++) {
            final int row = transposed ? (ci == 1 ? 3 : ci == 3 ? 1 : ci) : ci;
            final float tx = (row == 1 || row == 2) ? dim : 0;
            final float ty = row >= 2 ? dim : 0;
            map(tx, ty);
            qf[ci * 2] = mapU * scale + offX;
            qf[ci * 2 + 1] = mapV * scale + offY;
        }
        ctx.noteModule((float) Math.hypot(qf[2] - qf[0], qf[3] - qf[1]) / dim);
        // Corrections count 2 per error and 1 per erasure, matching how Reed-Solomon spends check
        // symbols. For example, 5 errors with 30 EC codewords gives 100 - 33 = 67.
        final int conf2 = 100 - corrections * 100 / Math.max(1, eccTotal);

        return new Result("QR_CODE", payload, Arrays.copyOf(data, nd),
                qf, Math.max(1, Math.min(100, conf2)), bitsDec.gs1 ? gs1Of(payload) : null);
    }

    private double decodeBlock(int c, int ec) {
        System.arraycopy(blk, 0, work, 0, c);
        int r = rs.decode(work, c, ec, eras, 0);
        if (r >= 0) {
            // Check bits left after paying for the error positions and values; fewer than 16 is
            // treated as too weak to trust.
            final double cb = ec * 8.0 - cost(c, r);
            if (cb >= 16) { corrections += r * 2; return cb; }
        }
        int nLow = 0, nTrue = 0;
        for (int i = 0; i < c; i++) {
            final int v = cwConf[bidx[i]];
            int j = i - 1;
            // Insertion sort of block positions by ascending codeword confidence, so the weakest
            // come first.
            while (j >= 0 && cwConf[bidx[order[j]]] > v) { order[j + 1] = order[j]; j--; }
            order[j + 1] = i;
            if (v < 64) ++nLow;
        }
        for (nTrue = 0; nTrue < c && cwConf[bidx[order[nTrue]]] <= 24; ++nTrue);

        // maxE leaves at least two check symbols. Only a repeat of the size just tried is skipped.
        final int maxE = ec - 2, eA = Math.min(nLow, maxE), eB = ec / 2, eC = Math.min(nTrue, maxE);
        int prev = 0;
        for (int tri = 0; tri < 4; tri++) {
            final int e = tri == 0 ? eC : tri == 1 ? eA : tri == 2 ? eB : maxE;
            if (e <= 0 || e == prev) continue;
            prev = e;
            for (int i = 0; i < e; i++) eras[i] = order[i];
            System.arraycopy(blk, 0, work, 0, c);
            final int re = rs.decode(work, c, ec, eras, e);
            if (re < 0) continue;
            final double pc = (ec - e) * 8.0 - cost(c - e, re);
            if (pc < 16) continue;
            int wrongBits = 0, atRiskBits = 0;
            for (int i = 0; i < e; i++) {
                final int cw = eras[i];
                final int diff = blk[cw] ^ work[cw], base = bidx[cw] * 8;
                for (int bt = 0; bt < 8; bt++) {
                    final boolean high = (bitConf[base + bt] & 0xff) >= 128;
                    if (high) atRiskBits++;
                    if (high && ((diff >> (7 - bt)) & 1) != 0) wrongBits++;
                }
            }
            // Rejects the result when a large share of high-confidence bits in the erased
            // codewords changed. For example, 16 such bits allow at most 5 changes.
            if (wrongBits * 4 > atRiskBits + 4) continue;
            corrections += re * 2 + e;
            return pc;
        }
        return -1;
    }

    /** Log2 of the number of error patterns with {@code errors} wrong bytes in a {@code total}-byte block. */
    private static double cost(int total, int errors) {
        return errors <= 0 ? 0 : errors * 8.0 + LOG2FACT[total] - LOG2FACT[errors] - LOG2FACT[total - errors];
    }
}

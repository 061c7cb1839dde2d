package com.lannelix.decoder;

/** Micro QR sampler and decoder driver. Checks the finder pattern of a candidate
 *  quad, tries the four orientations and a few pitch refinements, and returns the
 *  decoded result, if any. Holds per-call state in mutable fields; not thread-safe. */
final class MicroQr {

    static boolean debug;
    private final MicroQrCore core = new MicroQrCore();

    /**
     * 289 = 17 × 17, so dim must not exceed 17.
     */
    private byte[] grid = new byte[289];   // row-major module grid
    private float[] vals = new float[289]; // module-centre averages
    private final float[] fv = new float[7 * 7]; // finder module values
    private LumaImage im;
    private float dark, light, thr;
    private int dim;
    // geometry of current orientation: corner = o + x*u + y*v
    private float ox, oy, ux, uy, vx, vy;

    private float gray(float fx, float fy) {
        int W = im.width, H = im.height;
        // The 1.001 margin keeps x+1 and y+1 inside the image for the bilinear read.
        if (fx < 0 || fy < 0 || fx > W - 1.001f || fy > H - 1.001f) return Float.NaN;
        int x = (int)fx, y = (int)fy;
        float ax = fx - x, ay = fy - y;
        int q = y * im.rowStride + x;
        float a = im.data[q] & 255, b = im.data[q+1] & 255;
        float c = im.data[q + im.rowStride] & 255, d = im.data[q + im.rowStride + 1] & 255;
        return (a + (b - a) * ax) * (1 - ay) + (c + (d - c) * ax) * ay;
    }

    /** Gray sample of module (mx, my); module centre, averaged with ±0.2 module offsets.
     *  NaN off image. */
    private float mod(float mx, float my) {
        float bx = ox + ux * (mx + 0.5f) + vx * (my + 0.5f);
        float by = oy + uy * (mx + 0.5f) + vy * (my + 0.5f);
        float sum = 0; int n = 0;
        for (int i = 0; i < 5; i++) {
            float dx = i == 1 ? .2f : i == 2 ? -.2f : 0;
            float dy = i == 3 ? .2f : i == 4 ? -.2f : 0;
            float g = gray(bx + dx * ux + dy * vx, by + dx * uy + dy * vy);
            if (g != g) return Float.NaN;
            sum += g; n++;
        }
        return sum / n;
    }

    /**
     * Yields 1 when g lies on the same side of thr as the finder's dark modules, so either
     * polarity works. A NaN sample compares false and reads as 0.
     */
    private int bit(float g) { return ((g - thr) * (dark - thr)) > 0 ? 1 : 0; }

    /** Try one candidate. q holds the four finder corners as x,y pairs in cyclic order. Returns Result or null. */
    Result tryFinder(LumaImage im0, float[] q, boolean expectMicro) {
        this.im = im0;
        // The finder is symmetric under rotation, so one check at rotation 0 covers all four
        // orientations.
        setOrientation(q, 0);
        if (!finder()) return null;
        for (int rot = 0; rot < 4; rot++) {
            setOrientation(q, rot);
            Result r = orientation(expectMicro);
            if (r != null) return r;
        }
        return null;
    }

    private void setOrientation(float[] q, int rot) {
        // rotate corner assignment so module (0,0) is the quad corner nearest finder rot
        int a = rot * 2, b = ((rot + 1) & 3) * 2, c = ((rot + 3) & 3) * 2;
        ox = q[a]; oy = q[a+1];
        ux = (q[b] - ox) / 7f; uy = (q[b+1] - oy) / 7f;
        vx = (q[c] - ox) / 7f; vy = (q[c+1] - oy) / 7f;
    }

    private boolean finder() {
        // sample 7x7 finder from raw cap grays, require dark vs light ring separation
        float lightSum = 0, darkSum = 0; int nc = 0, nr = 0;
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 7; x++) {
                float g = mod(x, y);
                if (g != g) return false;
                fv[y*7+x] = g;
                boolean inLight = (x == 1 || x == 5 || y == 1 || y == 5);
                boolean inDark = (x == 0 || x == 6 || y == 0 || y == 6 || (x >= 2 && x <= 4 && y >= 2 && y <= 4));
                if (inDark) { darkSum += g; nr++; } else if (inLight) { lightSum += g; nc++; }
            }
        // 33 modules are expected dark (24 outer plus 9 centre) and 16 light. inDark is tested
        // first, so the centre 3x3 never counts as light.
        dark = darkSum / nr; light = lightSum / nc;
        if (Math.abs(dark - light) < 24) return false;
        thr = (dark + light) * .5f;
        int wrong = 0;
        for (int y = 0; y < 7; y++)
            for (int x = 0; x < 7; x++) {
                boolean expectDark = (x == 0 || x == 6 || y == 0 || y == 6 || (x >= 2 && x <= 4 && y >= 2 && y <= 4));
                if (bit(fv[y*7+x]) != (expectDark ? 1 : 0)) wrong++;
            }
        // Up to 4 of the 49 finder modules may disagree.
        return wrong <= 4;
    }

    private Result orientation(boolean expectMicro) {
        // timing pattern along row 0 beyond the finder: dark, light, dark
        if (bit(mod(8, 0)) != 1 || bit(mod(9, 0)) != 0 || bit(mod(10, 0)) != 1) return null;
        // timing pattern along column 0 beyond the finder: dark, light, dark
        if (bit(mod(0, 8)) != 1 || bit(mod(0, 9)) != 0 || bit(mod(0, 10)) != 1) return null;
        // separator row 7 and column 7 must be light
        int sepLight = 0;
        for (int i = 0; i < 8; i++) {
            if (bit(mod(7, i)) == 0) sepLight++;
            if (bit(mod(i, 7)) == 0) sepLight++;
        }
        // 16 separator samples; at most one may read dark.
        if (sepLight < 15) return null;
        // quiet zone outside the symbol (row -1, column -1) must be mostly light
        int qzLight = 0, axMax = 0;
        for (int t = -1; t < 11; t++) {
            float g1 = mod(t, -1), g2 = mod(-1, t);
            if (g1 != g1 || g2 != g2) return null;
            axMax += 2;
            if (bit(g1) == 0) qzLight++;
            if (bit(g2) == 0) qzLight++;
        }
        // 12 positions on each axis give 24 samples; at most 3 may read dark.
        if (qzLight < axMax - 3) return null; // quiet-zone tolerance
        // read the 15-bit format information
        int raw = 0;
        for (int i = 0; i < 15; i++)
            raw = (raw << 1) | bit(mod(MicroQrCore.fmtCol(i), MicroQrCore.fmtRow(i)));
        int[] dist = new int[1];
        int fmt = MicroQrCore.formatInfo(raw, 3, dist);
        if (debug) System.err.printf("  micro: orientation ok, format %s dist %d%n",
            fmt < 0 ? "none" : MicroQrCore.SN_NAME[fmt >> 2], dist[0]);
        if (fmt < 0) return null;
        int sn = fmt >> 2;
        // Symbol 0 is accepted only when a micro code is expected and the format matched exactly.
        if (sn == 0 && (!expectMicro || dist[0] != 0)) return null;
        dim = MicroQrCore.DIM[MicroQrCore.SN_VER[sn] - 1];
        // timing refine: per-axis pitch scan for maximum timing-module contrast strength
        float du = pitch(true), dv = pitch(false);
        // The pitch tries scale these saved vectors, so the multipliers do not compound across
        // iterations.
        float ssux = ux, ssuy = uy, ssvx = vx, ssvy = vy;
        float[] pu = { du, du * 1.012f, du / 1.012f };
        float[] pv = { dv, dv * 1.012f, dv / 1.012f };
        // decode at refined pitches; symbol 0 needs two agreeing decodes
        int maxCorrections = sn == 0 ? 0 : -1;
        String result = null; int agree = 0, tries = 0;
        // Up to 6 tries (3 pitches × 2 thresholds). Other symbols stop at the first accepted
        // decode; symbol 0 stops once two decodes agree.
        for (int ui = 0; ui < 3 && (sn != 0 ? result == null : agree < 2); ui++) {
            ux = ssux * pu[ui]; uy = ssuy * pu[ui];
            vx = ssvx * pv[ui]; vy = ssvy * pv[ui];
            for (int bin = 0; bin < 2 && (sn != 0 ? result == null : agree < 2); bin++) {
                tries++;
                String r = sample(bin == 1)
                    ? core.decode(grid, dim, fmt, maxCorrections) : null;
                // symbol 0 or corrected decodes need clean padding; corrected decodes
                // of other symbols also need a clean end
                if (r != null) {
                    boolean ok = !((sn == 0 || core.corrected > 0) && !core.padOk);
                    if (sn != 0 && core.corrected > 0 && !core.ended) ok = false;
                    if (!ok) r = null;
                }
                if (r == null) continue;
                if (result == null) { result = r; agree = 1; }
                else if (result.equals(r)) agree++;
                else return null; // two different decodes: discard symbol
            }
        }
        if (debug) System.err.printf("  micro: %s tried %d agree %d text %s%n",
            MicroQrCore.SN_NAME[sn], tries, agree, result);
        if (result == null) return null;
        if (sn == 0 && agree < 2) return null;
        // Corners use the scanned pitch pu[0]/pv[0], even when a ±1.2% variant produced the
        // decode.
        ux = ssux * pu[0]; uy = ssuy * pu[0];
        vx = ssvx * pv[0]; vy = ssvy * pv[0];
        float[] corners = {
            ox, oy,
            ox + dim*ux, oy + dim*uy,
            ox + dim*ux + dim*vx, oy + dim*uy + dim*vy,
            ox + dim*vx, oy + dim*vy
        };
        // Each corrected error costs 10; 2 corrections give 80.
        int conf = 100 - 10 * core.corrected;
        return new Result("MICRO_QR", result, null, corners, conf);
    }

    /** Scan the pitch multiplier along one axis (u if axisU, else v) that best matches
     *  the timing pattern from module 8 onward; 1 if no scan stays on the image. */
    private float pitch(boolean axisU) {
        float sx = axisU ? ux : vx, sy = axisU ? uy : vy;   // axis being scanned
        float tx = axisU ? vx : ux, ty = axisU ? vy : uy;   // orthogonal axis
        float a0 = sx, a1 = sy;
        // finder() rejected contrast under 24, so rng is at least 576 and never zero.
        float rng = (dark - light) * (dark - light);
        float best = 1, bestScore = -1e9f;
        for (int mi = -9; mi <= 9; mi++) {
            // There are 19 multipliers from 0.928 to 1.072 in steps of 0.008. If dim <= 8, every
            // score is just the penalty and 1 wins.
            float m = 1 + mi * .008f, score = 0; boolean ok = true;
            for (int i = 8; i < dim && ok; i++) {
                float g = gray(ox + (i + .5f) * m * a0 + .5f * tx, oy + (i + .5f) * m * a1 + .5f * ty);
                if (g != g) { ok = false; break; }
                // Even modules are expected dark. A dark sample on an even module scores positive
                // in either polarity.
                float s = (i % 2 == 0 ? 1 : -1) * (g - thr) * (dark - thr) / rng;
                score += s;
            }
            if (!ok) continue;
            score -= Math.abs(mi) * .01f; // prefer nominal pitch on ties
            if (score > bestScore) { bestScore = score; best = m; }
        }
        return best;
    }

    private boolean sample(boolean bin) {
        for (int y = 0; y < dim; y++)
            for (int x = 0; x < dim; x++) {
                float g = mod(x, y);
                if (g != g) return false;
                vals[y*dim+x] = g;
            }
        // This local threshold shadows the field, so bit() keeps using the finder threshold after
        // sampling.
        float thr = this.thr;
        if (bin) {
            // iterative global threshold over the sampled modules, starting at the
            // midpoint of the darkest and brightest module
            float lo = 1e9f, hi = -1e9f;
            for (int y = 0; y < dim; y++)
                for (int x = 0; x < dim; x++) {
                    float g = vals[y*dim+x];
                    if (g < lo) lo = g;
                    if (g > hi) hi = g;
                }
            thr = (lo + hi) * .5f;
            for (int it = 0; it < 8; it++) {
                float s0 = 0, s1 = 0; int n0 = 0, n1 = 0;
                for (int i = 0; i < dim * dim; i++) {
                    float g = vals[i];
                    if (g < thr) { s0 += g; n0++; } else { s1 += g; n1++; }
                }
                // If every module has the same value, one side is empty and the threshold stays at
                // lo.
                if (n0 == 0 || n1 == 0) break;
                thr = .5f * (s0 / n0 + s1 / n1);
            }
        }
        boolean darkFg = dark < light;
        // Polarity is taken from the finder, so grid holds 1 for modules on the finder's dark
        // side, whether the symbol is normal or inverted.
        for (int i = 0; i < dim * dim; i++) grid[i] = (byte)(((vals[i] < thr) == darkFg) ? 1 : 0);
        return true;
    }
}

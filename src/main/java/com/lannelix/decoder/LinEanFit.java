/*
 * Fits a synthetic intensity profile of an EAN-13, EAN-8 or UPC-E symbol to one row of samples and
 * reads the digits from the best fit. fitLayout seeds a module grid from the hinted span. It then
 * alternates between picking each digit's code (decide) and refitting white level and contrast
 * (levels), and may try a warped grid built from guard anchors. Gauss-Newton refines the geometry
 * before the residual, quiet zones and digit margins are scored. verify and verifyShort instead
 * impose the modules of a known text and only refine the geometry. setLayout must run first, and
 * prepare must run after any change of start, module, sigma or warp, because rebuild, decide and
 * jacobian read the kernel tables it fills; all of this is mutable instance state, so one instance
 * serves one fit at a time.
 */
package com.lannelix.decoder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Model-based fitter for one EAN/UPC scanline.
 *
 * The bar pattern is rendered as Gaussian-blurred module edges on a grid
 * (optionally warped), each digit is picked by least squares against the rest
 * of the model, and the grid start, module width, blur and warp are refined by
 * Gauss-Newton.
 */
final class LinEanFit {
    /**
     * Capacity of each kernel row in samples. prepare fails when a module's blurred footprint, its
     * width plus the edge ramp, would not fit, which caps sigma at roughly 13 pixels for small
     * modules.
     */
    static final int KW = 112;
    /**
     * Lowest accepted z of the weakest digit for EAN-13 and for sharp short layouts; see the zMin
     * check in fitLayout.
     */
    static final float Z_MIN = 3.5f;
    /**
     * Largest accepted sigma in module widths; a final fit blurrier than 1.5 modules is rejected.
     */
    static final float MAX_BLUR = 1.5f;

    /* Standard-normal CDF and PDF tables over [-4, 4] at 128 steps per unit. */
    private static final float[] PHI = new float[1026];
    /**
     * Entry i stands for z = (i - 512) / 128, so 512 is z = 0 and 1024 is z = 4; the extra entry
     * 1025 lets interpolation read k + 1 at the top end.
     */
    private static final float[] PDF = new float[1026];
    static {
        for (int i = 0; i < PDF.length; i++) {
            double z = (i - 512.0) / 128.0;
            PDF[i] = (float)(Math.exp(-0.5 * z * z) / Math.sqrt(2.0 * Math.PI));
        }
        // The CDF is filled as 0.5 * erfc(-z / sqrt 2).
        for (int i = 0; i < PHI.length; i++)
            PHI[i] = (float)(0.5 * erfc(-((i - 512.0) / 128.0) / Math.sqrt(2.0)));
    }
    private static double erfc(double x) { /* Abramowitz-Stegun 7.1.26 */
        // Rational approximation evaluated at |x|, so y is erf(|x|); the return maps it back as 1
        // - erf(x) for x >= 0 and 1 + erf(|x|) for x < 0.
        double tt = 1.0 / (1.0 + 0.3275911 * Math.abs(x));
        double y = 1.0 - (((((1.061405429 * tt - 1.453152027) * tt) +
            1.421413741) * tt - 0.284496736) * tt + 0.254829592)
            * tt * Math.exp(-x * x);
        return x >= 0 ? 1.0 - y : 1.0 + y;
    }
    
    /**
     * Standard-normal CDF by linear interpolation in PHI, saturating to 0 and 1 outside [-4, 4].
     * Example: z = 0.5 gives t = 576, so k = 576 with no fractional part; because z < 4 keeps t
     * below 1024, k + 1 never leaves the table.
     */
    private static float phi(float z) {
        if (z <= -4) return 0; if (z >= 4) return 1;
        float t = (z + 4) * 128f; int k = (int) t;
        return PHI[k] + (PHI[k + 1] - PHI[k]) * (t - k);
    }

    /* Module patterns of the L (0-9), G (10-19) and R (20-29) digit codes. */
    private static final int[][] CAND;
    static {
        // Rows 0-9, 10-19 and 20-29 hold the 7 module values (1 dark, 0 light) of the L, G and R
        // codes of each digit; decide and buildContrib index them as slotCodeBase plus candidate.
        CAND = new int[30][7];
        for (int digit = 0; digit < 10; digit++) {
            int[] pat = LinEan.L[digit];
            int[] mod = new int[7];
            int p = 0;
            // The four widths of LinEan.L alternate light and dark, starting light since e & 1 is
            // 0 for the first one; mod has 7 entries, so the widths must sum to 7.
            for (int e = 0; e < 4; e++)
                for (int i = 0; i < pat[e]; i++) { mod[p] = e & 1; p++; }
            for (int v = 0; v < 7; v++) {
                /* L from the widths, R is its complement, G the reversed complement. */
                CAND[digit][v] = mod[v];
                CAND[digit + 20][v] = 1 - mod[v];
                // Module v of the G code is the complement of L module 6 - v, so G runs the R
                // pattern backwards.
                CAND[digit + 10][v] = 1 - mod[6 - v];
            }
        }
    }

    /**
     * Row being fitted; the histogram treats values as 0-255 intensities, and only [rangeLo,
     * rangeHi) is modelled.
     */
    private float[] samples;
    private int sampleCount;
    /**
     * Half-open pixel window of the fit: the symbol span plus a 3.2-module margin each side. Every
     * SSE sum, level fit and rebuild stays inside it.
     */
    private int rangeLo;
    private int rangeHi;

    /**
     * Dark fraction per module in [0, 1]: 1 dark, 0 light, 0.5 for a data module not yet decided.
     * resetBits sets the guards.
     */
    private final float[] bits = new float[95];
    /**
     * kernel[k][j] is the blurred response of module k at pixel kernelStarts[k] + j: the CDF step
     * at its left edge minus the step at its right edge.
     */
    private final float[][] kernel = new float[95][KW];

    /**
     * One CDF ramp per edge, moduleCount + 1 edges, each sampled over edgeWidth pixels starting
     * about 4 sigma left of the edge.
     */
    private final float[][] edgeValues = new float[96][KW];
    /**
     * First pixel of each edge ramp, which is also the first pixel of the module kernel starting
     * at that edge.
     */
    private final int[] kernelStarts = new int[96];
    private final int[] kernelWidths = new int[95];
    /**
     * Length of every edge ramp, ceil(8 sigma) + 3 pixels.
     */
    private int edgeWidth;

    /**
     * Grid geometry: edge k sits at xStart + k * module (plus warp terms), blurred by a Gaussian
     * of sd sigma pixels.
     */
    private float xStart, module, sigma;
    /**
     * Modelled intensity is white - contrast * model[i], so dark modules lower the sample.
     */
    private float contrast, white;
    /**
     * Modelled darkness per sample, indexed like samples and grown to sampleCount. rebuild
     * recomputes it and decide patches it in place.
     */
    private float[] model = new float[0];
    private final int[] hist = new int[256];

    /**
     * Absolute code index per digit slot, 0-29 into CAND; subtracting slotCodeBase gives the
     * symbol passed to LinEan.finish.
     */
    private final int[] digit = new int[12];
    /**
     * False while a slot still holds the 0.5 placeholder bits; decide then derives the slot's
     * present contribution from bits instead of a stored candidate.
     */
    private final boolean[] decided = new boolean[12];
    /**
     * Squared-error gap between the best and second-best code of each slot, in squared intensity
     * units; fitLayout turns its square root into a z score.
     */
    private final float[] margin = new float[12];

    /**
     * Per slot and candidate, the model contribution over the slot window of contribLen samples
     * from contribStart; buffers are reused and only grown.
     */
    private final float[][][] contributions = new float[12][20][];
    private final int[] contribStart = new int[12];
    private final int[] contribLen = new int[12];
    /**
     * Reused work arrays for decide and rivalGain, grown to a slot window length plus 32 when too
     * short.
     */
    private float[] residual = new float[256], scratch = new float[256];
    /**
     * Whether contributions match the current kernels; prepare clears it, and the next decide
     * rebuilds them.
     */
    private boolean contribValid;

    /**
     * Scratch symbols for validText, reused across calls.
     */
    private final int[] validSymbols = new int[12];

    /**
     * Internal layout ids; the public calls and LinEan.finish use format codes 1, 2 and 8 instead.
     */
    private static final int LAY_E13 = 0, LAY_E8 = 1, LAY_UE = 2;
    /**
     * Active layout size; the EAN-13 values stand until setLayout runs.
     */
    private int moduleCount = 95, digitCount = 12;
    /**
     * Per digit slot: first module, offset into CAND (0 for L/G, 20 for R) and number of candidate
     * codes.
     */
    private final int[] slotStart = new int[12], slotCodeBase = new int[12],
            slotCount = new int[12];
    /**
     * -1 forces the first setLayout to fill the slot tables; formatMask is passed unchanged to
     * LinEan.finish.
     */
    private int layout = -1, formatMask;
    private final int[] validFormatOut = new int[1];

    /**
     * Fills the slot tables for a layout and caches it, so repeated fits of one layout skip the
     * work. EAN-13 has 6 left slots from module 3 with L or G codes and 6 right slots from module
     * 50 with R codes. EAN-8 has 4 L slots and 4 R slots from module 36; UPC-E has 6 L or G slots
     * and no right half. Example: EAN-13 slot 7 starts at 50 + 7 = 57.
     */
    private void setLayout(int lay) {
        if (layout == lay) return;
        layout = lay;
        if (lay == LAY_E13) {
            moduleCount = 95; digitCount = 12;
            for (int i = 0; i < 12; i++) {
                boolean right = i >= 6;
                slotStart[i] = right ? 50 + (i - 6) * 7 : 3 + i * 7;
                // Left EAN-13 slots try all 20 L and G codes, because the parity pattern carries
                // the leading digit.
                slotCodeBase[i] = right ? 20 : 0; slotCount[i] = right ? 10 : 20;
            }
        } else if (lay == LAY_E8) {
            moduleCount = 67; digitCount = 8;
            for (int i = 0; i < 8; i++) {
                boolean right = i >= 4;
                slotStart[i] = right ? 36 + (i - 4) * 7 : 3 + i * 7;
                // EAN-8 left slots try only the 10 L codes; right slots try the 10 R codes.
                slotCodeBase[i] = right ? 20 : 0; slotCount[i] = 10;
            }
        } else {
            // 51 modules: 3 start guard, 42 data, 6 end guard.
            moduleCount = 51; digitCount = 6;
            for (int i = 0; i < 6; i++) {
                slotStart[i] = 3 + i * 7; slotCodeBase[i] = 0; slotCount[i] = 20;
            }
        }
    }

    float contrast() { return contrast; }

    /* Multiplier on the initial blur estimate. */
    static final float SGMUL = Float.parseFloat(System.getProperty("sgmul", "1.3"));

    /* Print per-fit statistics to stderr. */
    static final boolean FITSTAT = Boolean.getBoolean("fitstat");
    /**
     * Global fit rho must not exceed the larger of this and 3.2 times the noise floor over
     * contrast; see the final checks in fitLayout.
     */
    static final float RHO_MAX = Float.parseFloat(System.getProperty("rhomax", "0.10"));
    /* Quiet-zone rho must not exceed this (or the noise-based bound). */
    static final float QUIET_MAX = Float.parseFloat(System.getProperty("quietmax", "0.08"));
    /* "Flat" quiet = residual SD about each side's mean plus half of the larger
       mean offset; an offset above QUIET_OFF of the contrast rejects the zone. */
    static final boolean QUIET_FLAT = !Boolean.getBoolean("noquietflat");
    /**
     * A malformed value in any of these properties throws NumberFormatException during class
     * initialisation.
     */
    static final float QUIET_OFF = Float.parseFloat(System.getProperty("quietoff", "0.3"));
    /* Append the model/residual profile of each decoded fit to this file. */
    static final String DUMP = System.getProperty("fitdump");
    /* Seed search stops early when a seed below this rho already decodes. */
    static final float SEED_VALID_RHO = Float.parseFloat(System.getProperty("seedvalid", "0.25"));
    /**
     * Weight of the width equations against the position equations in the warp anchor fit.
     */
    static final double SLOPE_W = Double.parseDouble(System.getProperty("slopew", "1"));
    /**
     * Ridge on the warp coefficients in the anchor fit, scaled by 1 / m0^2; the default 0 leaves
     * them unpenalised.
     */
    static final double PRIOR_A = Double.parseDouble(System.getProperty("priora", "0"));
    static final double PRIOR_B = Double.parseDouble(System.getProperty("priorb", "0"));
    /* Sigma multipliers tried for a warped seed. */
    private static final float[] WARP_SG = { 1.0f, 0.65f };
    /* Minimum guard score of the end anchors and of the middle anchor. */
    static final float WARP_ANCHOR = Float.parseFloat(System.getProperty("warpanchor", "0.8"));
    static final float WARP_ANCHOR_MID = Float.parseFloat(System.getProperty("warpanchormid", "0.65"));
    /**
     * A warped seed is dropped when both coefficients stay below this many nominal modules, since
     * the flat seeds already cover that case.
     */
    static final float WARP_MIN = Float.parseFloat(System.getProperty("warpmin", "0.3"));
    static final boolean WARP = !Boolean.getBoolean("nowarp");
    /* Try warp only when flat rho is above this. */
    static final float WARP_TRIG = Float.parseFloat(System.getProperty("warptrig", "0.10"));

    /* Short layouts blurrier than SHORT_BLUR modules need the higher z floor. */
    static final float SHORT_BLUR = Float.parseFloat(System.getProperty("shortblur", "1.2"));
    /**
     * z floor used instead of Z_MIN for EAN-8 and UPC-E fits blurrier than SHORT_BLUR modules.
     */
    static final float Z_MIN_SHORT_BLUR = Float.parseFloat(System.getProperty("zminshort", "4.5"));
    /**
     * Left-half parity of EAN-13 indexed by the leading digit, where G marks a slot using a G
     * code; verify turns a text into codes with it.
     */
    private static final String[] PAR = {"LLLLLL","LLGLGG","LLGGLG","LLGGGL","LGLLGG","LGGLLG","LGGGLL","LGLGLG","LGLGGL","LGGLGL"};

    /* Start module and width of each guard group, per layout. */
    private static final int[][][] GUARDS = {
        {{-6,9},{45,5},{92,9}}, {{-6,9},{31,5},{64,9}}, {{-6,9},{45,12}}
    };

    private static final int[][] GUARD_BITS = {{1,0,1},{0,1,0,1,0},{1,0,1}};
    private static final int[][][] DARK = new int[3][][];
    /**
     * GUARDS1 wraps each guard group in a one-element array so groupScore reads a single group in
     * the same shape as a group set.
     */
    private static final int[][][][] GUARDS1 = new int[3][][][];
    static {
        // For each guard group, DARK lists the guard modules within 3 modules of the group,
        // clipped to the symbol, that the template treats as dark. groupScore and guardScore
        // correlate against them. Example for the EAN-13 start group (start -6, width 9): j runs
        // from -9 to 5, and only modules 0 and 2 qualify.
        for (int lay = 0; lay < 3; lay++) {
            int modN = lay == LAY_E13 ? 95 : lay == LAY_E8 ? 67 : 51;
            DARK[lay] = new int[GUARDS[lay].length][];
            for (int gg = 0; gg < GUARDS[lay].length; gg++) {
                ArrayList<Integer> rel = new ArrayList<Integer>();
                for (int j = GUARDS[lay][gg][0] - 3;
                        j < GUARDS[lay][gg][0] + GUARDS[lay][gg][1] + 3; j++) {
                    if (j < 0 || j >= modN) continue;
                    // Start guard: modules 0 and 2. EAN-13 and EAN-8 end guards: their first and
                    // third module. Otherwise the even modules of the middle span, or of the UPC-E
                    // end span.
                    boolean tall = j < 3 ? (j & 1) == 0
                            : lay == 0 ? (j >= 45 && j < 50 ? (j & 1) == 0 : j >= 92 && ((j - 92) & 1) == 0)
                            : lay == 1 ? (j >= 31 && j < 36 ? (j & 1) == 0 : j >= 64 && ((j - 64) & 1) == 0)
                            : j >= 45 && (j & 1) == 0;
                    if (tall) rel.add(j);
                }
                DARK[lay][gg] = new int[rel.size()];
                for (int q = 0; q < rel.size(); q++) DARK[lay][gg][q] = rel.get(q);
            }
        }
        
        for (int lay = 0; lay < 3; lay++) {
            GUARDS1[lay] = new int[GUARDS[lay].length][][];
            for (int gg = 0; gg < GUARDS[lay].length; gg++)
                GUARDS1[lay][gg] = new int[][] { GUARDS[lay][gg] };
        }
    }

    /**
     * Minimum pooled guard score for a grid position to become a seed in guardSeeds0.
     */
    static final float GUARD_MIN = Float.parseFloat(System.getProperty("guardmin", "0.55"));
    
    /**
     * Scores one guard group placed with its first module at start and module width mw. The score
     * is the negative Pearson correlation between the samples and the blurred sum of its DARK
     * modules, so dark bars where the template expects them score near 1. Returns -1 when the span
     * leaves the row, covers fewer than 8 pixels, or either series is flat.
     */
    private float groupScore(float[] s, int ww, int lay, int modN, int gg,
                             float start, float mw, float sg) {
        int[] gd = GUARDS1[lay][gg][0]; int[] dk = DARK[lay][gg];
        float inv = 1f / sg;
        // Grid origin implied by the group start, so DARK's absolute module numbers can be placed.
        float rx0 = start - gd[0] * mw;
        int p0 = (int) Math.floor(start), p1 = (int) Math.ceil(start + gd[1] * mw);
        if (p0 < 0 || p1 >= ww) return -1f;
        double n = 0, xs = 0, ts = 0, xx = 0, tt = 0, xt = 0;
        for (int p = p0; p <= p1; p++) {
            // Template evaluated at the pixel centre.
            float c = p + 0.5f;
            float t = 0;
            for (int q = 0; q < dk.length; q++) {
                float ba = rx0 + dk[q] * mw, ea = ba + mw;
                // Each dark module adds the mass of its blurred indicator at this pixel, the
                // difference of two CDF values.
                t += phi((c - ba) * inv) - phi((c - ea) * inv);
            }
            float x = s[p]; n++; xs += x; ts += t; xx += x * x; tt += t * t; xt += x * t;
        }
        if (n < 8) return -1f;

        // Centred sums of squares; the centred cross sum divided by the root of their product is
        // the correlation.
        double vx = xx - xs * xs / n, vt = tt - ts * ts / n;
        if (vx < 1e-6 || vt < 1e-6) return -1f;
        return (float) (-(xt - xs * ts / n) / Math.sqrt(vx * vt));
    }

    /* Build a warped seed: lock every guard group as a local anchor (position
       and module width), then fit start, module and the two warp coefficients
       to the anchors by weighted least squares. */
    private boolean warpSeed(int lay, float[] s, int ww, float xs, float xe,
            float m0, float sg) {
        int n = moduleCount;
        final int g = GUARDS[lay].length;
        final float bestMin = 0.50f;
        /* Both end guard groups must show up before the anchors are searched. */
        for (int anchor = 0; anchor < g; anchor += Math.max(1, g - 1)) {
            float nominal = xs + GUARDS[lay][anchor][0] * m0;
            float aScore = -2f;
            for (int dx = -4; dx <= 4; dx++) {
                for (int dw = 0; dw < 2; dw++) {
                    float q = groupScore(s, ww, lay, n, anchor, nominal + dx * 0.4f * m0,
                            m0 * (1f - dw * 0.2f), sg);
                    if (q > aScore) aScore = q;
                }
            }
            // Either end guard failing to reach 0.55 ends the warp attempt before the costlier
            // search.
            if (aScore < 0.55f) return false;
        }
        // Full search per group: 11 offsets 0.45 m0 apart times 7 widths from 0.6 to 1.2 m0, then
        // a finer 5 by 5 pass around the best in steps of 0.15 m0 and 4 percent width.
        for (int anchor = 0; anchor < g; anchor++) {
            int gd0 = GUARDS[lay][anchor][0];
            float nominal = xs + gd0 * m0;
            float aScore = -2f, aStart = nominal, aWidth = m0;
            for (int dx = -5; dx <= 5; dx++) {
                float s0 = nominal + dx * 0.45f * m0;
                for (int dw = -4; dw <= 2; dw++) {
                    float w0 = m0 * (1f + 0.10f * dw);
                    float q = groupScore(s, ww, lay, n, anchor, s0, w0, sg);
                    if (q > aScore) { aScore = q; aStart = s0; aWidth = w0; }
                }
            }
            // bestMin gates the coarse result. The stricter WARP_ANCHOR, or WARP_ANCHOR_MID for
            // index 1 (the middle group in the three-group layouts), gates the refined one, which
            // can only be higher.
            if (aScore < bestMin) return false;
            float bestAStart = aStart, bestAWidth = aWidth;
            for (int dx = -2; dx <= 2; dx++) {
                float s0 = bestAStart + dx * 0.15f * m0;
                for (int dw = -2; dw <= 2; dw++) {
                    float w0 = bestAWidth * (1f + 0.04f * dw);
                    float q = groupScore(s, ww, lay, n, anchor, s0, w0, sg);
                    if (q > aScore) { aScore = q; aStart = s0; aWidth = w0; }
                }
            }

            if (aScore < (anchor == 1 ? WARP_ANCHOR_MID : WARP_ANCHOR)) return false;
            // Anchor module index at the group centre: 1.5 is the middle of modules 0-2, n - 1.5
            // the middle of the last three, and 47.5 or 33.5 the middle of the centre guard.
            anchorIndex[anchor] = anchor == 0 ? 1.5f
                : anchor == g - 1 ? n - 1.5f
                : lay == LAY_E13 ? 47.5f : 33.5f;
            // aStart is where module gd0 lies, so the centre follows by stepping (index - gd0)
            // local module widths.
            anchorX[anchor] = aStart + (anchorIndex[anchor] - gd0) * aWidth;
            anchorWidth[anchor] = aWidth;

            if (LinDecoder.debug) System.err.printf("    anchor %d: score %.2f centre %.1f "
                    + "(nominal %.1f) width %.2f (m0 %.2f)%n", anchor, aScore, anchorX[anchor],
                nominal + (anchorIndex[anchor] - gd0) * m0, aWidth, m0);
        }

        // Normal equations for the unknowns x0, m, a, b of x(i) = x0 + m i + a (u^2 - 1) + b (u^3
        // - u), with u = (2i - n) / n. Each anchor adds a position row av matched to anchorX, and
        // a width row bv, the derivative dx/di, matched to anchorWidth.
        double[][] aug = new double[4][5];
        // Weights are inverse expected errors: about 0.15 module plus 0.3 pixel for positions, 7
        // percent of a module for widths. Example: m0 = 2 gives wa = 1/0.6 and, with SLOPE_W = 1,
        // wb = 1/0.14.
        double wa = 1.0 / (0.15 * m0 + 0.30), wb = SLOPE_W / (0.07 * m0);
        for (int k = 0; k < g; k++) {
            double ix = anchorIndex[k];
            double u = (2 * ix - n) / n;
            double[] av = { 1, ix, u * u - 1, u * u * u - u };
            // d(u^2 - 1)/di = 2u * 2/n and d(u^3 - u)/di = (3u^2 - 1) * 2/n, because du/di = 2/n.
            double[] bv = { 0, 1, 2 * 2 * u / n, 2 * (3 * u * u - 1) / n };
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++)
                    aug[i][j] += wa * wa * av[i] * av[j] + wb * wb * bv[i] * bv[j];
                aug[i][4] += wa * wa * av[i] * anchorX[k] + wb * wb * bv[i] * anchorWidth[k];
            }
        }
        // A tiny ridge keeps every diagonal entry nonzero before elimination.
        for (int i = 0; i < 4; i++) aug[i][i] += 1e-6;
        aug[2][2] += PRIOR_A / (m0 * m0);
        aug[3][3] += PRIOR_B / (m0 * m0);

        double[] sol = solveN(aug, 4);
        if (sol == null) return false;
        float m = (float) sol[1];
        // Rejects a warp that bends local module width outside warpOk's bounds, and a fitted width
        // outside 0.7 to 1.4 times m0.
        if (!warpOk((float) sol[2], (float) sol[3], m) || m < 0.7f * m0 || m > 1.4f * m0)
            return false;
        if (Math.abs(sol[2]) < WARP_MIN * m0 && Math.abs(sol[3]) < WARP_MIN * m0) return false;

        // The solution becomes the current geometry, and prepare rebuilds kernels for it; a blur
        // too wide for KW makes the seed fail.
        xStart = (float) sol[0]; module = m; warpA = (float) sol[2]; warpB = (float) sol[3]; sigma = sg;
        warp = true;
        return prepare();
    }

    /**
     * EAN-13 entry. xs and xe are the hinted symbol start and end in samples; the result is a hit
     * or null.
     */
    LinHit fit(float[] samples, int count, float xs, float xe, float sigHint, float minSig,
            int fmtMask) {
        return fitLayoutTimed(LAY_E13, samples, count, xs, xe, sigHint, minSig, fmtMask);
    }

    LinHit fitShort(float[] samples, int count, float xs, float xe, float sigHint, float minSig,
            int fmtMask, int fmt) {
        // Short layouts come in as format codes 2 (EAN-8) and 8 (UPC-E); any other code yields
        // null.
        if (fmt != LinHit.EAN8 && fmt != LinHit.UPCE) return null;
        return fitLayoutTimed(fmt == LinHit.EAN8 ? LAY_E8 : LAY_UE, samples, count, xs, xe,
                sigHint, minSig, fmtMask);
    }

    private LinHit fitLayoutTimed(int lay, float[] samples, int count, float xs, float xe,
            float sigHint, float minSig, int knownFmtMask) {
        // The finally records the elapsed time under counter 13 on every exit, including early
        // null returns and exceptions.
        final long t0 = Prof.t();
        try {
            return fitLayout(lay, samples, count, xs, xe, sigHint, minSig, knownFmtMask);
        } finally {
            Prof.add(13, t0);
        }
    }

    private LinHit fitLayout(int lay, float[] samples, int count, float xs, float xe,
            float sigHint, float minSig, int knownFmtMask) {
        this.samples = samples;
        sampleCount = count;
        this.formatMask = knownFmtMask;
        // Every fit starts flat; a warp survives only if a warped seed wins below.
        warp = false; warpA = 0; warpB = 0;
        setLayout(lay);
        // Nominal module width; outside 0.9 to 8 pixels the fit is refused. Example: xs = 100 and
        // xe = 290 for EAN-13 give m0 = 2.
        float m0 = (xe - xs) / moduleCount;
        if (m0 < 0.9f || m0 > 8f) return null;
        // The window needs 3.2 modules of context on both sides. Example: m0 = 2 gives a pad of
        // 6.4 and the window [93, 297).
        final float pad = 3.2f * m0;
        if (xs - pad < 0 || xe + pad > sampleCount) return null;

        rangeLo = Math.max(0, (int) Math.floor(xs - pad));
        rangeHi = Math.min(sampleCount, (int) Math.ceil(xe + pad));
        Arrays.fill(hist, 0);
        int n = 0;
        // Histogram of the window, with values clamped to 0..255.
        for (int i = rangeLo; i < rangeHi; i++) {
            int v = (int) samples[i];
            hist[v < 0 ? 0 : v > 255 ? 255 : v]++; n++;
        }
        int acc = 0, lo = 0;
        // lo is the first level at which the darkest 3 percent of pixels have been counted, and hi
        // the level at which the brightest 8 percent have. Example: with n = 200, lo is reached at
        // 6 pixels and hi at 16.
        for (; lo < 256; lo++) if ((acc += hist[lo]) * 100 >= n * 3) break;
        acc = 0; int hi = 255;
        for (; hi >= 0; hi--) if ((acc += hist[hi]) * 100 >= n * 8) break;
        white = hi; contrast = hi - lo;

        // Fewer than 12 levels between the two percentiles is too flat to fit.
        if (contrast < 12f) return null;
        if (model.length < sampleCount) model = new float[sampleCount];

        // Set on entry; cleared only when no seed reaches rho 0.30.
        structure = true;
        /* Initial blur from the hint, clamped to the module width. */
        float sg0 = sigHint > 0 ? Math.max(0.35f * m0, Math.min(1.5f * m0, sigHint)) : 0.8f * m0;
        // Example: m0 = 2 and sigHint 0.5 clamp to 0.7; times the default 1.3 this gives 0.91.
        sg0 *= SGMUL;
        // Seeds are centred on the hinted span, so an error in span length is shared by both ends
        // rather than piled onto one.
        final float c0 = (xs + xe) * 0.5f;

        /* Try several start offsets and keep the best-fitting seed. */
        final float margCap = 0.25f;

        // Bits and digit codes of the best seed so far, restored after the search.
        float[] svB = new float[95];
        int[] dgB = new int[12];
        float bestX = xs, bestW = m0, bestS = 1e9f;
        float wsW = sg0, waW = 0, wbW = 0;
        boolean warpWon = false;
        // Each pass shifts the start by SEEDS nominal modules (0, -0.6, 0.6, -1.2, 1.2) and runs a
        // cold decode: reset bits, one decide sweep, then two level-and-decide rounds.
        for (int pass = 0; pass < SEEDS.length; pass++) {
            // The deadline is checked only between passes, so the first seed always completes.
            if (pass > 0 && late()) return null;
            module = SCALES[pass] * m0;
            xStart = c0 - moduleCount * 0.5f * module + SEEDS[pass] * m0;
            sigma = sg0;
            if (!prepare()) return null;
            resetBits(); rebuild(model); levels();
            for (int d = 0; d < digitCount; d++) decide(d);
            for (int it = 0; it < 2; it++) {
                levels();
                for (int d = 0; d < digitCount; d++) decide(d);
            }
            float rh = rmsRho();
            if (LinDecoder.debug) System.err.printf("    fit seed %d: start %.1f module %.2f sigma %.2f rho0 %.3f%n",
                    pass, xStart, module, sigma, rh);
            if (rh < bestS) { bestS = rh; bestX = xStart; bestW = module; System.arraycopy(bits, 0, svB, 0, 95); System.arraycopy(digit, 0, dgB, 0, 12); }
            // Stops on a very close fit, on a decodable fit below SEED_VALID_RHO, or when the best
            // so far is above margCap (0.25); a first seed that poor ends the search at once.
            if (rh < 0.09f) break;
            if (rh < SEED_VALID_RHO && validText() != null) break;
            if (bestS > margCap) break;
        }

        /* Try a warped grid when the flat seeds fit poorly; it wins only on lower rho. */
        if (WARP && bestS > WARP_TRIG && lay != LAY_UE && !late()) {
            // warpSeed leaves start, module and warp terms set on success; they are saved so each
            // sigma multiplier starts from the same seed.
            if (warpSeed(lay, samples, count, xs, xe, m0, sg0)) {
                float wxS = xStart, wmS = module, waS = warpA, wbS = warpB;
                for (int wt = 0; wt < WARP_SG.length; wt++) {
                    warp = true; xStart = wxS; module = wmS; warpA = waS; warpB = wbS;
                    sigma = WARP_SG[wt] * sg0;
                    if (!prepare()) break;
                    resetBits(); rebuild(model); levels();
                    for (int d = 0; d < digitCount; d++) decide(d);
                    for (int it = 0; it < 2; it++) {
                        levels();
                        for (int d = 0; d < digitCount; d++) decide(d);
                    }

                    // Up to two rounds, each of three Gauss-Newton passes with the warp free
                    // followed by two decide sweeps. They stop early once the text checks and rho
                    // is below 0.12.
                    boolean ok = true;
                    for (int it = 0; it < 2 && ok; it++) {
                        java.util.Arrays.fill(decided, true);
                        ok = refineGN(3); levels();
                        for (int cc = 0; cc < 2; cc++) {
                            for (int d = 0; d < digitCount; d++) decide(d);
                            levels();
                        }

                        if (validText() != null && rmsRho() < 0.12f) break;
                    }
                    float wr = ok ? rmsRho() : 1e9f;
                    if (LinDecoder.debug) System.err.printf("    warp seed (sigma x%.2f): start %.1f "
                            + "module %.2f sigma %.2f wa %.2f wb %.2f rho %.3f (flat %.3f)%n",
                        WARP_SG[wt], xStart, module, sigma, warpA, warpB, wr, bestS);
                    // A warped result replaces the flat best only with lower rho, and then carries
                    // its own sigma and warp terms.
                    if (wr < bestS) {
                        bestS = wr; bestX = xStart; bestW = module;
                        wsW = sigma; waW = warpA; wbW = warpB; warpWon = true;
                        System.arraycopy(bits, 0, svB, 0, 95);
                        System.arraycopy(digit, 0, dgB, 0, 12);
                    }

                    if (wr < 0.12f && validText() != null) break;
                }
            }
            // Warp state is cleared here and reinstated below only if a warped seed won.
            warp = false; warpA = 0; warpB = 0;
        }
        // No seed reached rho 0.30, so the fit gives up.
        if (bestS > 0.30f) { structure = false; return null; }
        warp = warpWon;
        warpA = waW; warpB = wbW;
        xStart = bestX; module = bestW; sigma = warpWon ? wsW : sg0;
        System.arraycopy(svB, 0, bits, 0, 95);
        System.arraycopy(dgB, 0, digit, 0, 12);
        // Every slot now holds a real code, so decide may take the stored contribution as the
        // slot's current share.
        java.util.Arrays.fill(decided, true);

        // prepare clears contribValid, so the next decide recomputes candidates for the restored
        // geometry.
        if (!prepare()) return null;
        rebuild(model); levels();

        // Two rounds of refinement and re-decoding. A round whose text checks ends the loop;
        // failing the second round, or rho above 0.2 after the first, rejects.
        for (int it = 0; it < 2; it++) {
            if (late()) return null;
            if (!refineGN(3)) return null;
            for (int cc = 0; cc < 2; cc++) {
                levels();
                for (int d = 0; d < digitCount; d++) decide(d);
            }
            boolean ok = validText() != null;
            if (LinDecoder.debug) System.err.printf("    fit round %d: x0 %.2f module %.3f sigma "
                  + "%.2f rho %.3f valid %b%n", it, xStart, module, sigma, rmsRho(), ok);
            if (ok) break;
            if (it == 1 || rmsRho() > 0.2f) return null;
        }

        // Final geometry polish, then one decide sweep, repeated once if any digit changed.
        if (!refineGN(2)) return null;
        levels();
        boolean flipped = false;
        for (int d = 0; d < digitCount; d++) flipped |= decide(d);
        if (flipped) { levels(); for (int d = 0; d < digitCount; d++) decide(d); }

        int[] sym = new int[12];
        // Symbols relative to their slot group: 0-19 for L/G slots (10-19 meaning G) and 0-9 for R
        // slots.
        for (int d = 0; d < digitCount; d++) sym[d] = digit[d] - slotCodeBase[d];
        int[] fmt = new int[1];
        // Format codes 1, 2 and 8 select EAN-13, EAN-8 and UPC-E; a null text rejects the fit, and
        // fmt[0] later becomes hit.fmt.
        String text = LinEan.finish(lay == LAY_E13 ? LinHit.EAN13 : lay == LAY_E8 ? LinHit.EAN8
                : LinHit.UPCE, sym, formatMask, fmt);
        if (text == null) return null;
        if (LinDecoder.debug) System.err.println("    fit text " + text);
        // One header line, then pixel, sample and modelled intensity per line; I/O errors are
        // ignored.
        if (DUMP != null) { try {
            PrintWriter pw = new PrintWriter(new FileWriter(DUMP, true));
            pw.println("# fit " + text + " x0 " + xStart + " mw " + module + " sg " + sigma
                    + " white " + white + " contrast " + contrast + " lo " + rangeLo
                    + " hi " + rangeHi);
            for (int p = rangeLo; p < rangeHi; p++)
                pw.println(p + " " + samples[p] + " " + (white - contrast * model[p]));
            pw.close();
        } catch (IOException e) { /* dump is best-effort */ } }

        float rho2 = 0, quiet = 0;
        int rn = 0, qn = 0, leftN = 0, rightN = 0;
        float leftSum = 0, rightSum = 0, leftSq = 0, rightSq = 0;
        // Symbol extent; samples more than 0.7 module beyond either end count as quiet zone.
        float qx0 = xStart, qx1 = xStart + module * moduleCount;
        for (int i = rangeLo; i < rangeHi; i++) {
            float r = samples[i] - (white - contrast * model[i]);
            rho2 += r * r; rn++;
            if (i < qx0 - module * 0.7f) { quiet += r * r; qn++; leftSum += r; leftSq += r * r; leftN++; }
            else if (i > qx1 + module * 0.7f) { quiet += r * r; qn++; rightSum += r; rightSq += r * r; rightN++; }
        }
        // rho is the RMS residual over the window as a fraction of contrast. Example: residual RMS
        // 5 with contrast 100 gives 0.05.
        rho = (float) Math.sqrt(rho2 / Math.max(1, rn)) / contrast;
        // With no quiet pixels at all quietRho is 1, which fails the quiet check.
        quietRho = qn > 0 ? (float) Math.sqrt(quiet / qn) / contrast : 1f;

        // The flat measure tolerates a constant offset per side. It takes the residual spread
        // about each side's mean, or half the larger mean offset if that is bigger. Example:
        // contrast 100, spread 3 and left mean 10 give max(0.03, 0.05) = 0.05. A mean offset above
        // 30 sets it to 1, and the smaller quiet measure is kept.
        if (QUIET_FLAT && qn > 0) {
            float sse = 0, off = 0;
            if (leftN > 0) {
                float mean = leftSum / leftN;
                // Sum of squares about the side's mean; float rounding can push it below zero,
                // which the clamp on sse handles.
                sse += leftSq - leftN * mean * mean;
                off = Math.max(off, Math.abs(mean));
            }
            if (rightN > 0) {
                float mean = rightSum / rightN;
                sse += rightSq - rightN * mean * mean;
                off = Math.max(off, Math.abs(mean));
            }
            float sd = (float) Math.sqrt(Math.max(0f, sse) / qn);
            float flatQ = Math.max(sd / contrast, 0.5f * off / contrast);

            if (off > QUIET_OFF * contrast) flatQ = 1f;
            if (flatQ < quietRho) quietRho = flatQ;
        }

        // Noise floor from the caller's minSig, never below 0.5 intensity levels.
        float sn = Math.max(minSig, 0.5f);

        // Digit margins are judged against the larger of that floor and the fit residual in
        // intensity units.
        float noise = Math.max(sn, rho * contrast);
        if (LinDecoder.debug) System.err.printf("    fit rho %.3f quiet %.3f white %.1f contrast %.1f%n",
                rho, quietRho, white, contrast);
        // Example: sn = 2 and contrast 100 give a limit of max(0.10, 0.064) = 0.10.
        if (rho > Math.max(RHO_MAX, 3.2f * sn / contrast)) {
            if (LinDecoder.debug) System.err.printf("    fit REJECT rho %.3f > %.3f%n",
                    rho, Math.max(RHO_MAX, 3.2f * sn / contrast));
            return null;
        }

        if (quietRho > Math.max(QUIET_MAX, 3.0f * sn / contrast)) {
            if (LinDecoder.debug) System.err.printf("    fit REJECT quiet %.3f > %.3f (sn %.2f)%n",
                    quietRho, Math.max(QUIET_MAX, 3.0f * sn / contrast), sn);
            return null;
        }
        float zMin = 1e9f;
        for (int d = 0; d < digitCount; d++) {
            // margin is a squared-error gap, so its root is an intensity amplitude; over noise it
            // becomes a z score, and the weakest digit decides.
            float z = (float) Math.sqrt(Math.max(0f, margin[d])) / noise;
            if (z < zMin) zMin = z;
        }
        this.zMin = zMin;
        if (LinDecoder.debug) System.err.printf("    fit zMin %.1f noise %.2f sigma/module %.2f%n",
                zMin, noise, sigma / module);
        // Short layouts blurrier than SHORT_BLUR modules must reach Z_MIN_SHORT_BLUR; every other
        // fit needs Z_MIN.
        float zFloor = lay != LAY_E13 && sigma > SHORT_BLUR * module
            ? Z_MIN_SHORT_BLUR : Z_MIN;
        if (zMin < zFloor || sigma > MAX_BLUR * module) {
            if (LinDecoder.debug) System.err.printf("    fit REJECT zMin %.1f < %.1f or blur %.2f > %.2f%n",
                    zMin, zFloor, sigma / module, MAX_BLUR);
            return null;
        }
        if (FITSTAT) System.err.printf(Locale.ROOT, "FITSTAT %d %.2f %.3f %.3f %.3f %s%n",
            lay, zMin, sigma / module, rho, quietRho, text);
        LinHit hit = new LinHit();
        hit.fmt = fmt[0];
        // Short layouts report the format LinEan.finish produced.
        hit.layout = lay == LAY_E13 ? LinHit.EAN13 : fmt[0];
        hit.text = text;
        hit.sym = Arrays.copyOf(sym, digitCount);
        hit.nSym = digitCount;
        hit.unknown = 0;
        hit.checksum = true;
        // Extent, module width and warp of the fitted grid, in sample coordinates.
        hit.xs = xStart;
        hit.xe = xStart + module * moduleCount;
        hit.module = module;
        hit.ms = hit.me = module;
        hit.e0 = 0;
        hit.warp = warp; hit.wa = warpA; hit.wb = warpB;
        // Confidence grows linearly with zMin and saturates at 40. Example: zMin 10 gives 0.25.
        hit.conf = Math.min(1f, zMin / 40f);
        // Half the white-to-dark span.
        hit.contrast = contrast * 0.5f;
        return hit;
    }

    float verify(float[] samples, int count, float xs, float xe, float sigHint, String text) {
        // Flat-grid verify with no warp terms.
        return verify(samples, count, xs, xe, sigHint, text, false, 0, 0);
    }

    /* Fits the grid to a known EAN-13 text and returns the residual rho
       (1 when the fit cannot be made). */
    float verify(float[] samples, int count, float xs, float xe, float sigHint, String text,
                 boolean wrp, float wa, float wb) {
        // Like fitLayout, except the digits come from text and only geometry, sigma and levels are
        // refined.
        this.samples = samples;
        sampleCount = count;
        warp = wrp; warpA = wa; warpB = wb;
        setLayout(LAY_E13);
        float m0 = (xe - xs) / 95f;
        final float margin = 3.2f * m0;
        // text must have 13 characters; the span and window rules match fitLayout.
        if (text == null || text.length() != 13 || m0 < 0.9f || m0 > 8f
                || xs - margin < 0 || xe + margin > sampleCount) {
            if (LinDecoder.debug) System.err.printf("    verify: out of range m0 %.2f xs %.1f xe %.1f n %d%n",
                    m0, xs, xe, sampleCount);
            return 1f;
        }

        rangeLo = Math.max(0, (int) Math.floor(xs - margin));
        rangeHi = Math.min(sampleCount, (int) Math.ceil(xe + margin));
        Arrays.fill(hist, 0);
        int n = 0;
        for (int i = rangeLo; i < rangeHi; i++) {
            int v = (int) samples[i]; hist[v < 0 ? 0 : v > 255 ? 255 : v]++; n++;
        }
        int acc = 0, lo = 0;
        for (; lo < 256; lo++) if ((acc += hist[lo]) * 100 >= n * 3) break;
        acc = 0; int hi = 255;
        // Same percentile levels as fitLayout.
        for (int i = 255; i >= 0; i--) if ((acc += hist[i]) * 100 >= n * 8) { hi = i; break; }
        white = hi; contrast = hi - lo;
        if (contrast < 12f) {
            if (LinDecoder.debug) System.err.printf("    verify: contrast %.1f white %.1f xs %.1f xe %.1f n %d lo %d hi %d%n",
                    contrast, white, xs, xe, sampleCount, rangeLo, rangeHi);
            return 1f;
        }
        if (model.length < sampleCount) model = new float[sampleCount];
        xStart = xs; module = m0;

        // Sigma starts from the clamped hint, without SGMUL.
        sigma = sigHint > 0 ? Math.max(0.35f * m0, Math.min(1.5f * m0, sigHint))
                            : 0.8f * m0;
        resetBits();
        // The leading digit selects the parity row. A G slot adds 10 to pick the G code, and right
        // slots add 20 for R codes. Example: leading 1 gives LLGLGG, so a third left digit 5
        // becomes code 15.
        String par = PAR[text.charAt(0) - '0'];
        for (int i = 0; i < 6; i++)
            digit[i] = (text.charAt(1 + i) - '0') + (par.charAt(i) == 'G' ? 10 : 0);
        for (int i = 6; i < 12; i++)
            digit[i] = text.charAt(1 + i) - '0' + 20;
        // Writes each code's 7 modules into bits; resetBits already set the guards.
        for (int d = 0; d < 12; d++) {
            int[] c = CAND[digit[d]];
            int s0 = d < 6 ? 3 + d * 7 : 50 + (d - 6) * 7;
            for (int v = 0; v < 7; v++) bits[s0 + v] = c[v];
        }
        // decided is set because every slot now holds an imposed code rather than placeholders.
        java.util.Arrays.fill(decided, true);
        if (!prepare()) {
            if (LinDecoder.debug) System.err.println("    verify: prepare failed");
            return 1f;
        }
        rebuild(model); levels();
        if (!refineGN(3)) {
            if (LinDecoder.debug) System.err.println("    verify: GN failed");
            return 1f;
        }
        // A second round runs only while rho stays above 0.06.
        if (rmsRho() > 0.06f && !refineGN(3)) {
            if (LinDecoder.debug) System.err.println("    verify: GN2 failed");
            return 1f;
        }
        // rivalGain is stored for the caller alongside the returned rho.
        rivalGain = rivalGain(); return rmsRho();
    }

    /**
     * Short-layout analog of {@link #verify}: fits the EAN-8 (format 2) or
     * UPC-E (format 8) grid to a known 8-character text and returns the residual
     * rho, or 1 when the fit cannot be made.
     */
    float verifyShort(float[] samples, int count, float xs, float xe, float sigHint,
                      int fmt, String text) {
        this.samples = samples;
        sampleCount = count;
        warp = false; warpA = 0; warpB = 0;
        // Format code 2 is EAN-8 and 8 is UPC-E, as in fitShort.
        boolean e8 = fmt == LinHit.EAN8;
        if (!e8 && fmt != LinHit.UPCE) return 1f;
        setLayout(e8 ? LAY_E8 : LAY_UE);

        float m0 = (xe - xs) / moduleCount;
        if (text == null || text.length() != 8 || m0 < 0.9f || m0 > 8f)
            return 1f;

        final float margin = 3.2f * m0;
        if (xs - margin < 0 || xe + margin > sampleCount) return 1f;
        rangeLo = Math.max(0, (int) Math.floor(xs - margin));
        rangeHi = Math.min(sampleCount, (int) Math.ceil(xe + margin));
        Arrays.fill(hist, 0);
        int n = 0;
        for (int i = rangeLo; i < rangeHi; i++) {
            int v = (int) samples[i]; hist[v < 0 ? 0 : v > 255 ? 255 : v]++; n++;
        }
        int acc = 0, lo = 0;
        for (; lo < 256; lo++) if ((acc += hist[lo]) * 100 >= n * 3) break;
        acc = 0; int hi = 255;
        for (; hi >= 0; hi--) if ((acc += hist[hi]) * 100 >= n * 8) break;
        white = hi; contrast = hi - lo;
        if (contrast < 12f) return 1f;
        if (model.length < sampleCount) model = new float[sampleCount];
        xStart = xs; module = m0;

        sigma = sigHint > 0 ? Math.max(0.35f * m0, Math.min(1.5f * m0, sigHint))
                            : 0.8f * m0;
        resetBits();
        // EAN-8: four L codes, then four R codes (20 + digit).
        if (e8) {
            for (int i = 0; i < 4; i++) digit[i] = text.charAt(i) - '0';
            for (int i = 4; i < 8; i++) digit[i] = text.charAt(i) - '0' + 20;
        } else {
            // UPC-E text is number system, six data digits, then check digit, and only systems 0
            // and 1 are accepted. The check digit picks a parity word from LinEan.UPCE_PAR,
            // inverted in all six bits for system 1, and bit 5 - i set gives slot i a G code.
            // Example: 0b101000 makes slots 0 and 2 G.
            int ns = text.charAt(0) - '0', cd = text.charAt(7) - '0';
            if (ns > 1 || cd < 0 || cd > 9) return 1f;
            int pat = LinEan.UPCE_PAR[cd] ^ (ns == 1 ? 63 : 0);
            for (int i = 0; i < 6; i++)
                digit[i] = (text.charAt(1 + i) - '0') + (((pat >> (5 - i)) & 1) != 0 ? 10 : 0);
        }
        for (int d = 0; d < digitCount; d++) {
            int[] c = CAND[digit[d]];
            for (int v = 0; v < 7; v++) bits[slotStart[d] + v] = c[v];
        }
        java.util.Arrays.fill(decided, 0, digitCount, true);

        if (!prepare()) return 1f;
        rebuild(model); levels();
        // Two full Gauss-Newton rounds, whatever rho the first leaves.
        for (int it = 0; it < 2; it++)
            if (!refineGN(3)) return 1f;
        rivalGain = rivalGain(); return rmsRho();
    }

    /**
     * Up to four grid seeds (start, module width, guard score) found by scoring
     * the guard groups over a range of offsets and widths, best first.
     */
    final float[] seedX = new float[4], seedM = new float[4],
                  seedS = new float[4];
    /**
     * Number of valid entries in seedX, seedM and seedS after guardSeeds.
     */
    int nSeedFound;

    /**
     * Timed wrapper; counter 7 receives the elapsed time on every exit.
     */
    void guardSeeds(float[] s, int ww, int lay, float xs, float xe, float sgHint) {
        final long t0 = Prof.t();
        try {
            guardSeeds0(s, ww, lay, xs, xe, sgHint);
        } finally {
            Prof.add(7, t0);
        }
    }

    /**
     * Grid search over 7 widths (m0 plus or minus 15 percent in 5 percent steps) and 33 starts
     * (plus or minus 6.4 modules in 0.4-module steps around the centred grid), scoring all guard
     * groups at once. Positions below GUARD_MIN are dropped, and the rest merge into at most four
     * seeds.
     */
    private void guardSeeds0(float[] s, int ww, int lay, float xs, float xe, float sgHint) {
        nSeedFound = 0;
        // lay here takes the internal ids LAY_E13, LAY_E8 and LAY_UE.
        int modN = lay == LAY_E13 ? 95 : lay == LAY_E8 ? 67 : 51;
        float m0 = (xe - xs) / modN;
        if (m0 < 0.9f || m0 > 8f) return;
        float c0 = (xs + xe) * 0.5f;

        float sgB = sgHint > 0 ? Math.max(0.35f * m0, Math.min(1.5f * m0, sgHint)) : 0.8f * m0;

        // -1e9 marks empty scores so any real score beats them.
        Arrays.fill(seedS, -1e9f);
        for (int mi = -3; mi <= 3; mi++) {
            float m = m0 * (1f + 0.05f * mi);
            for (int si = -16; si <= 16; si++) {
                float x0 = c0 - modN * 0.5f * m + si * 0.4f * m;
                float g = guardScore(s, ww, lay, modN, x0, m, sgB);
                if (g < GUARD_MIN) continue;

                // A start within 1.2 modules of a stored seed counts as that seed and replaces it
                // only when better.
                int slot = -1;
                for (int q = 0; q < nSeedFound; q++)
                    if (Math.abs(seedX[q] - x0) < 1.2f * m) { slot = q; break; }
                if (slot < 0) {
                    if (nSeedFound < 4) { slot = nSeedFound++; }
                    else {
                        // With four seeds stored, the weakest is replaced, but only by a strictly
                        // better score.
                        slot = 0;
                        for (int q = 1; q < 4; q++)
                            if (seedS[q] < seedS[slot]) slot = q;
                        if (g <= seedS[slot]) continue;
                    }
                    seedS[slot] = g; seedX[slot] = x0; seedM[slot] = m;
                } else if (g > seedS[slot]) {
                    seedS[slot] = g; seedX[slot] = x0; seedM[slot] = m;
                }
            }
        }

        // Insertion sort, best score first, moving all three arrays together.
        for (int a = 1; a < nSeedFound; a++)
            for (int b = a; b > 0 && seedS[b] > seedS[b - 1]; b--) {
                float t = seedS[b]; seedS[b] = seedS[b-1]; seedS[b-1] = t;
                t = seedX[b]; seedX[b] = seedX[b-1]; seedX[b-1] = t;
                t = seedM[b]; seedM[b] = seedM[b-1]; seedM[b-1] = t;
            }
    }

    private float guardScore(float[] s, int ww, int lay, int modN, float x0, float m, float sg) {
        // Pools every guard group of the layout.
        return guardScore(s, ww, lay, modN, x0, m, sg, -1);
    }

    /**
     * With one >= 0 only that group is scored; otherwise the pixels of all groups are pooled into
     * one correlation, and any group leaving the row gives -1. x0 is the grid origin, whereas
     * groupScore takes the group's own start.
     */
    private float guardScore(float[] s, int ww, int lay, int modN, float x0, float m, float sg, int one) {
        int[][] gdSets = one < 0 ? GUARDS[lay] : new int[][] { GUARDS[lay][one] };
        float inv = 1f / sg;
        /* Negative correlation of the samples with the blurred dark-module template. */
        double xs = 0, ts = 0, xx = 0, tt = 0, xt = 0; int n = 0;
        for (int gi = 0; gi < gdSets.length; gi++) {
            int[] gd = gdSets[gi];
            int[] dk = DARK[lay][one < 0 ? gi : one];
            // Pixel span from the group's first module to its end at width m.
            int p0 = (int) Math.floor(x0 + gd[0] * m), p1 = (int) Math.ceil(x0 + (gd[0]+gd[1]) * m);
            if (p0 < 0 || p1 >= ww) return -1f;
            for (int p = p0; p <= p1; p++) {
                float c = p + 0.5f;
                float t = 0;
                for (int q = 0; q < dk.length; q++) {
                    float ba = x0 + dk[q] * m, ea = ba + m;
                    t += phi((c - ba) * inv) - phi((c - ea) * inv);
                }
                float x = s[p]; xs += x; ts += t; xx += x * x; tt += t * t; xt += x * t; n++;
            }
        }
        if (n < 8) return -1f;
        double vx = xx - xs * xs / n, vt = tt - ts * ts / n;
        if (vx < 1e-6 || vt < 1e-6) return -1f;
        return (float) (-(xt - xs * ts / n) / Math.sqrt(vx * vt));
    }

    /**
     * Largest drop of squared error, relative to the total, obtained by
     * replacing any one digit with a rival code of the same group while the
     * rest of the model is held.
     */
    private float rivalGain() {
        // The total squared error normalises the gains; jEps keeps the division finite for a
        // perfect fit.
        float sse = sumSquaredError();
        final float jEps = Math.max(1e-6f, sse);
        // Rebuilt every time so the candidates match the current kernels.
        buildContrib();
        float white = this.white, contrast = this.contrast;
        float best = 0f;
        for (int di = 0; di < digitCount; di++) {
            int base = slotCodeBase[di]; boolean right = base == 20;
            int cur = digit[di] - base;
            // Rivals stay in the slot's own group: L codes for an L digit, G codes for a G digit,
            // R codes for right slots.
            int g0 = right ? 0 : cur < 10 ? 0 : 10, g1 = g0 + 10;
            int a = contribStart[di], len = contribLen[di];
            if (residual.length < len) {
                residual = new float[len + 32]; scratch = new float[len + 32];
            }
            float[] own = contributions[di][cur];

            // Residual with this digit's current contribution removed, as in decide.
            for (int k = 0; k < len; k++)
                residual[k] = samples[a + k] - white + contrast * (model[a + k] - own[k]);

            float ownCost = 0;
            for (int k = 0; k < len; k++) {
                float e = residual[k] + contrast * own[k];
                ownCost += e * e;
            }
            for (int r = g0; r < g1; r++) {
                if (r == cur) continue;
                float[] alt = contributions[di][r];
                float rivalCost = 0;
                for (int k = 0; k < len; k++) {
                    float e = residual[k] + contrast * alt[k];
                    rivalCost += e * e;
                }
                // Example: total error 1000, own cost 500 and rival 450 give a gain of 0.05; 0
                // means no rival lowers the error.
                float gain = (ownCost - rivalCost) / jEps;
                if (gain > best) best = gain;
            }
        }
        return best;
    }

    /**
     * Start offsets in nominal modules for the flat seeds, tried in this order.
     */
    private static final float[] SEEDS  = { 0f, -0.6f, 0.6f, -1.2f, 1.2f };
    /**
     * Module-width factor per seed pass.
     */
    private static final float[] SCALES = { 1f, 1f, 1f, 1f, 1f };

    boolean structure;

    private boolean late() {
        // A zero deadline means no time limit.
        return deadlineNs != 0 && System.nanoTime() > deadlineNs;
    }
    long deadlineNs;
    /**
     * Results of the last fit or verify, left for the caller to read.
     */
    float zMin, rho, quietRho, rivalGain;

    /**
     * Sets every module to 0.5, then gives the guard modules their fixed values. The 1 0 1 end
     * guard is skipped for UPC-E, whose last six modules the middle loop covers. All slots become
     * undecided.
     */
    private void resetBits() {
        for (int i = 0; i < moduleCount; i++) bits[i] = 0.5f;
        for (int q = 0; q < 3; q++) bits[q] = q % 2 == 0 ? 1f : 0f;
        if (layout == LAY_E13)
            for (int i = 45; i < 50; i++) bits[i] = i % 2 == 0 ? 1f : 0f;
        else if (layout == LAY_E8)
            for (int i = 31; i < 36; i++) bits[i] = i % 2 == 0 ? 1f : 0f;
        else
            for (int i = 45; i < 51; i++) bits[i] = i % 2 == 0 ? 1f : 0f;
        if (layout != LAY_UE)
            for (int q = moduleCount - 3; q < moduleCount; q++)
                bits[q] = (q - moduleCount) % 2 == 0 ? 0f : 1f;
        java.util.Arrays.fill(decided, false);
    }

    private String validText() {
        // Uses reused arrays and returns the text LinEan.finish gives, or null.
        for (int d = 0; d < digitCount; d++) validSymbols[d] = digit[d] - slotCodeBase[d];
        int fmt = layout == LAY_E13 ? LinHit.EAN13 : layout == LAY_E8 ? LinHit.EAN8 : LinHit.UPCE;
        return LinEan.finish(fmt, validSymbols, formatMask, validFormatOut);
    }

    private float rmsRho() {
        // RMS residual over the window as a fraction of contrast.
        return (float) Math.sqrt(sumSquaredError() / Math.max(1, rangeHi - rangeLo)) / contrast;
    }

    /** Edge position: affine grid, optionally with the fitted warp terms. */
    private float edgeX(int k) {
        if (!warp) return xStart + k * module;
        // u runs from -1 at edge 0 to 1 at the last edge. Both warp terms vanish at u = plus or
        // minus 1, so the end edges stay on the affine line and only interior edges bend; u^3 - u
        // also vanishes at the centre.
        float u = (2 * k - moduleCount) / (float) moduleCount;
        return xStart + k * module + warpA * (u * u - 1) + warpB * (u * u * u - u);
    }

    /**
     * Accepts |a| up to 10 percent and |b| up to 20 percent of the symbol length. The local module
     * width, m + (2/n)(2 a u + b (3u^2 - 1)), must also stay between 0.45 and 1.8 m at the nine
     * points u = -1, -0.75, ..., 1.
     */
    private boolean warpOk(float a, float b, float m) {
        if (Math.abs(a) > 0.10f * moduleCount * m
                || Math.abs(b) > 0.20f * moduleCount * m) return false;
        for (int k = -4; k <= 4; k++) {
            float u = k / 4f;
            float w = 2f / moduleCount * (2 * a * u + (3 * u * u - 1) * b) + m;
            if (w < 0.45f * m || w > 1.8f * m) return false;
        }
        return true;
    }
    private boolean warp;
    private float warpA, warpB;
    /**
     * Per guard group: fitted centre pixel, local module width and module index of the centre,
     * filled by warpSeed.
     */
    private final float[] anchorX = new float[3];
    private final float[] anchorWidth = new float[3];
    private final float[] anchorIndex = new float[3];

    /**
     * Recomputes the edge ramps and module kernels for the current geometry. It must run after any
     * change of xStart, module, sigma or warp, and before rebuild, decide or jacobian. Returns
     * false when a ramp or module footprint would exceed KW samples. Example: sigma 1.5 and module
     * 2 give edgeWidth 15 and kernel rows of about 17 samples.
     */
    private boolean prepare() {
        contribValid = false;
        int order = (int) Math.ceil(sigma * 8) + 3;
        edgeWidth = order;
        if (edgeWidth + (int) Math.ceil(module) + 3 > KW) return false;
        float invSg = 1f / sigma;
        for (int k = 0; k <= moduleCount; k++) {
            float xe = edgeX(k);
            // Ramps start about 4 sigma left of the edge, where the CDF is already 0.
            int byb = (int) Math.floor(xe - 4 * sigma);
            kernelStarts[k] = byb;
            float[] row = edgeValues[k];
            for (int j = 0; j < edgeWidth; j++)
                row[j] = phi((byb + j - xe) * invSg);
        }
        // A module kernel spans from its left ramp start to the end of its right ramp, so the gap
        // between the edges must fit as well.
        for (int k = 0; k < moduleCount; k++)
            if (kernelStarts[k + 1] - kernelStarts[k] + edgeWidth > KW) return false;
        for (int k = 0; k < moduleCount; k++) {
            int b0 = kernelStarts[k];
            int w = kernelWidths[k] = kernelStarts[k + 1] - b0 + edgeWidth;
            float[] kRow = kernel[k], rk = edgeValues[k], rk1 = edgeValues[k + 1];
            int off = kernelStarts[k + 1] - b0;
            for (int j = 0; j < w; j++) {
                // Past its own ramp the left CDF stays at 1, and before the right ramp begins its
                // CDF is 0, so kRow rises to 1 and falls back to 0 across the module.
                float a = j < edgeWidth ? rk[j] : 1f;
                int q = j - off;
                kRow[j] = a - (q < 0 ? 0f : q >= edgeWidth ? 1f : rk1[q]);
            }
        }
        return true;
    }

    /**
     * Sums bits-weighted module kernels into tgt inside the window only; zero bits are skipped,
     * while 0.5 placeholders add half a module.
     */
    private void rebuild(float[] tgt) {
        for (int i = rangeLo; i < rangeHi; i++) tgt[i] = 0;
        for (int k = 0; k < moduleCount; k++) {
            float b = bits[k];
            if (b == 0f) continue;
            float[] kRow = kernel[k];
            int b0 = kernelStarts[k];
            int lo = Math.max(0, rangeLo - b0), hi = Math.min(kernelWidths[k], rangeHi - b0);
            for (int j = lo; j < hi; j++) tgt[b0 + j] += kRow[j] * b;
        }
    }

    /** minimize sum of (I_white - contrast*model - s)^2 over the range */
    private void levels() {
        // Ordinary least squares of samples on model, samples about inter + slope * model, giving
        // white = inter and contrast = -slope. When model takes fewer than two distinct values,
        // det is near zero and the levels stay unchanged.
        int n = rangeHi - rangeLo;
        double sm = 0, ss = 0, smm = 0, sms = 0;
        for (int i = rangeLo; i < rangeHi; i++) {
            double mv = model[i], sv = samples[i];
            sm += mv; ss += sv; smm += mv * mv; sms += mv * sv;
        }
        double det = n * smm - sm * sm;
        if (det < 1e-6) return;
        double slope = (n * sms - sm * ss) / det;
        // The new values are taken only for a slope between -2 and -0.3 times the current
        // contrast. Example: contrast 100 accepts slopes from -200 to -30; anything else keeps
        // white and contrast as they were.
        double inter = (ss - slope * sm) / n;
        /* accept only a slope that keeps dark-bar polarity and a plausible contrast */
        if (!(slope < -2 * contrast) && !(slope > -0.3 * contrast))
            { contrast = (float) -slope; white = (float) inter; }
    }

    private float sumSquaredError() {
        float sse = 0;
        for (int i = rangeLo; i < rangeHi; i++) {
            float r = samples[i] - (white - contrast * model[i]);
            sse += r * r;
        }
        return sse;
    }

    /**
     * Each slot window runs from the first module's kernel start to the end of the seventh
     * module's kernel, clipped to the fit window. Each candidate's contribution is the plain sum
     * of the kernels of its dark modules.
     */
    private void buildContrib() {
        for (int d = 0; d < digitCount; d++) {
            int sst = slotStart[d];
            int a = Math.max(rangeLo, kernelStarts[sst]);
            int b = Math.min(rangeHi, kernelStarts[sst + 6] + kernelWidths[sst + 6]);
            if (b < a) b = a;
            contribStart[d] = a; contribLen[d] = b - a;
            int base = slotCodeBase[d], cnt = slotCount[d];
            for (int r = 0; r < cnt; r++) {
                float[][] store = contributions[d];
                float[] buf = store[r];
                // Buffers grow only when too short, with 16 samples of slack.
                if (buf == null || buf.length < b - a) { buf = new float[b - a + 16]; store[r] = buf; }
                java.util.Arrays.fill(buf, 0, b - a, 0f);
                int[] pat = CAND[base + r];
                for (int i = 0; i < 7; i++) {
                    if (pat[i] == 0) continue;
                    float[] kRow = kernel[sst + i];
                    int b0 = kernelStarts[sst + i];
                    int lo = Math.max(0, a - b0), hi = Math.min(kernelWidths[sst + i], b - b0);
                    for (int j = lo; j < hi; j++) buf[b0 + j - a] += kRow[j];
                }
            }
        }
        contribValid = true;
    }

    /**
     * Coordinate step for one digit: pick the code whose contribution best
     * explains the data against the rest of the model, record the margin to
     * the runner-up and update the model and bits. Returns whether the digit
     * changed.
     */
    private boolean decide(int d) {
        // Contributions are rebuilt lazily after prepare has cleared them.
        if (!contribValid) buildContrib();
        int sst = slotStart[d], base = slotCodeBase[d], cnt = slotCount[d];
        int a = contribStart[d], len = contribLen[d];
        if (residual.length < len) {
            residual = new float[len + 32]; scratch = new float[len + 32];
        }

        float[] own;
        // An undecided slot still holds 0.5 bits in the model, so its present share is recomputed
        // from bits; a decided slot's share is its stored candidate.
        if (!decided[d]) {
            own = scratch;
            java.util.Arrays.fill(own, 0, len, 0f);
            for (int i = 0; i < 7; i++) {
                float b = bits[sst + i];
                if (b == 0f) continue;
                float[] kRow = kernel[sst + i]; int b0 = kernelStarts[sst + i];
                int lo = Math.max(0, a - b0), hi = Math.min(kernelWidths[sst + i], a + len - b0);
                for (int j = lo; j < hi; j++) own[b0 + j - a] += kRow[j] * b;
            }
        } else own = contributions[d][digit[d] - base];
        float w = contrast;
        for (int j = 0; j < len; j++)
            residual[j] = samples[a + j] - white + w * (model[a + j] - own[j]);
        float bestCost = 1e30f, secondCost = 1e30f; int best = -1;
        for (int r = 0; r < cnt; r++) {
            float[] cand = contributions[d][r];
            float cost = 0;
            for (int j = 0; j < len; j++) {
                float e = residual[j] + w * cand[j]; cost += e * e;
            }
            // Tracks the best and the runner-up; on a tie the lower code stays best.
            if (cost < bestCost) { secondCost = bestCost; bestCost = cost; best = r; }
            else if (cost < secondCost) secondCost = cost;
        }
        boolean changed = !decided[d] || digit[d] != base + best;
        digit[d] = base + best;
        // Example: costs 400 and 900 give margin 500, whose root is about 22.4 intensity levels.
        margin[d] = secondCost - bestCost;

        float[] nw = contributions[d][best];
        // Patches the model in place, so later slots see this choice without a full rebuild.
        for (int j = 0; j < len; j++) model[a + j] += nw[j] - own[j];
        int[] pat = CAND[base + best];
        for (int i = 0; i < 7; i++) bits[sst + i] = pat[i];
        decided[d] = true;
        return changed;
    }

    /* Gauss-Newton on the grid geometry: rows are d/d start, module width,
       sigma and, when warped, the two warp coefficients. */
    private float[][] jacobian = new float[5][0];
    /**
     * Its length tracks the sample capacity of the jacobian rows; refineGN grows both together.
     */
    private float[] residualBuf = new float[0];

    /**
     * Fills bb rows with the derivative of the modelled intensity over the window. The model is a
     * sum over edges b of the step dw = bits[b] - bits[b-1] times the CDF at that edge, so each
     * edge adds contrast * dw * pdf(z) / sigma times its derivative. That derivative is 1 for
     * start, b for module, z for sigma, and u^2 - 1 or u^3 - u for the warp terms.
     */
    private void jacobian(int bb) {
        for (int k = 0; k < bb; k++) java.util.Arrays.fill(jacobian[k], rangeLo, rangeHi, 0f);
        final float invSg = 1f / sigma;
        final float[][] jcb = jacobian;
        final float[] jcx = jcb[0], jct = jcb[1], jcs = jcb[2];
        for (int b = 0; b <= moduleCount; b++) {
            float dw = (b < moduleCount ? bits[b] : 0f) - (b > 0 ? bits[b - 1] : 0f);
            // Edges between equal bits carry no step and are skipped.
            if (dw > -1e-6f && dw < 1e-6f) continue;
            float xe = edgeX(b);
            int j0 = Math.max(rangeLo, (int) Math.floor(xe - 4 * sigma));
            int j1 = Math.min(rangeHi - 1, (int) Math.ceil(4 * sigma + xe));
            float fk = b;
            float u = (2f * fk - moduleCount) / moduleCount;
            float u2 = u * u;
            float wqa = u2 - 1f, wqb = u2 * u - u;
            final float ig = contrast * dw * invSg;
            for (int j = j0; j <= j1; j++) {
                float zz = (j - xe) * invSg, av = (zz + 4f) * 128f;
                // Pixels beyond the PDF table contribute nothing.
                if (av < 0 || av >= 1024) continue;
                int k = (int) av;
                float p = (PDF[k] + (PDF[k + 1] - PDF[k]) * (av - k)) * ig;
                jcx[j] += p; jct[j] += p * fk; jcs[j] += zz * p;
                if (bb > 3) {
                    jcb[3][j] += p * wqa;
                    jcb[4][j] += p * wqb;
                }
            }
        }
    }

    /**
     * Runs up to passLimit damped Gauss-Newton passes on start, module width and sigma, plus the
     * warp terms when warp is on. Each step is tried at full, half and quarter length. A trial
     * must respect the limits and sigma range, pass warpOk and prepare, and lower the squared
     * error after levels is refitted. If no trial improves, the geometry is restored and the loop
     * ends.
     */
    private boolean refineGN(int passLimit) {
        final int bb = warp ? 5 : 3;
        if (residualBuf.length < sampleCount) {
            residualBuf = new float[sampleCount];
            for (int k = 0; k < 5; k++) jacobian[k] = new float[sampleCount];
        }
        float cost = sumSquaredError();
        for (int pass = 0; pass < passLimit; pass++) {
            float bx = xStart, bmw = module, bsg = sigma, bwa = warpA, bwb = warpB;
            jacobian(bb);

            // Accumulates J^T J and J^T r, upper triangle first, then mirrored.
            double[][] aug = new double[bb][bb + 1];
            for (int i = rangeLo; i < rangeHi; i++) {
                double r = samples[i] - (white - contrast * model[i]);
                for (int p = 0; p < bb; p++) {
                    aug[p][bb] += jacobian[p][i] * r;
                    for (int q = p; q < bb; q++) aug[p][q] += jacobian[p][i] * jacobian[q][i];
                }
            }
            for (int p = 0; p < bb; p++) {
                for (int q = 0; q < p; q++) aug[p][q] = aug[q][p];
                // A 0.1 percent diagonal boost plus a tiny ridge damps the step.
                aug[p][p] *= 1.001; aug[p][p] += 1e-9;
            }
            double[] delta = solveN(aug, bb);
            // A singular system rebuilds kernels for the unchanged geometry and stops the
            // refinement.
            if (delta == null) {
                prepare();
                break;
            }
            float mwC = module;

            // Per-trial limits: start 0.5 module, width 2 percent, sigma 30 percent, each warp
            // term 1.5 modules. Example: module 2 lets the start move 1 pixel and the width 0.04.
            float[] lim = { 0.5f * mwC, 0.02f * mwC, sigma * 0.3f, mwC * 1.5f, mwC * 1.5f };
            boolean improved = false;
            for (int att = 0; att < 3 && !improved; att++) {
                float scale = 1f / (1 << att);
                float nxStart = bx + (float) delta[0] * scale;
                float nmw = bmw + (float) delta[1] * scale;
                float nsg = bsg + (float) delta[2] * scale;
                // Sigma must also stay between 0.25 and 2.2 module widths.
                if (Math.abs(nxStart - bx) > lim[0] || Math.abs(nmw - bmw) > lim[1] ||
                    Math.abs(nsg - bsg) > lim[2] || nsg < 0.25f * nmw || nsg > 2.2f * nmw)
                    continue;
                float nwa = bb > 3 ? bwa + (float) delta[3] * scale : 0;
                float nwb = bb > 3 ? bwb + (float) delta[4] * scale : 0;
                if (bb > 3) {
                    if (Math.abs(nwa - bwa) > lim[3] || Math.abs(nwb - bwb) > lim[4])
                        continue;
                    if (!warpOk(nwa, nwb, nmw)) continue;
                }
                xStart = nxStart; module = nmw; sigma = nsg;
                if (bb > 3) { warpA = nwa; warpB = nwb; }
                // A geometry whose kernels do not fit KW is undone before the next, shorter trial.
                if (!prepare()) {
                    xStart = bx; module = bmw; sigma = bsg; warpA = bwa; warpB = bwb;
                    continue;
                }
                rebuild(model); levels();
                float c = sumSquaredError();
                // A trial that does not lower the error restores the pass's starting geometry.
                if (c < cost) { cost = c; improved = true; }
                else { xStart = bx; module = bmw; sigma = bsg; warpA = bwa; warpB = bwb; }
            }
            if (!improved) {
                xStart = bx; module = bmw; sigma = bsg; warpA = bwa; warpB = bwb;
                // Model and levels are rebuilt because the last trial left them at a rejected
                // geometry.
                prepare(); rebuild(model); levels();
                break;
            }
        }
        return true;
    }

    private static double[] solveN(double[][] a, int n) {
        /* Gaussian elimination with partial pivoting on a copy of aug[n][n+1];
           returns the solution or null when singular */
        double[][] m = new double[n][n + 1];
        for (int i = 0; i < n; i++) System.arraycopy(a[i], 0, m[i], 0, n + 1);
        for (int c = 0; c < n; c++) {
            int pr = c;
            for (int r = c + 1; r < n; r++) if (Math.abs(m[r][c]) > Math.abs(m[pr][c])) pr = r;
            // A pivot below 1e-12 in absolute value counts as singular.
            if (Math.abs(m[pr][c]) < 1e-12) return null;
            double[] t = m[c]; m[c] = m[pr]; m[pr] = t;
            for (int r = c + 1; r < n; r++) {
                double f = m[r][c] / m[c][c];
                for (int k = c; k <= n; k++) m[r][k] -= f * m[c][k];
            }
        }
        double[] x = new double[n];
        // Back substitution on the upper-triangular result.
        for (int r = n - 1; r >= 0; r--) {
            double s = m[r][n];
            for (int k = r + 1; k < n; k++) s -= m[r][k] * x[k];
            x[r] = s / m[r][r];
        }
        return x;
    }

    private static double[] solve3(double[][] a3, double[] b3) {
        double[][] m = { { a3[0][0], a3[0][1], a3[0][2], b3[0] },
                         { a3[1][0], a3[1][1], a3[1][2], b3[1] },
                         { a3[2][0], a3[2][1], a3[2][2], b3[2] } };
        for (int c = 0; c < 3; c++) {
            int pr = c;
            for (int r = c + 1; r < 3; r++) if (Math.abs(m[r][c]) > Math.abs(m[pr][c])) pr = r;
            if (Math.abs(m[pr][c]) < 1e-12) return null;
            double[] t = m[c]; m[c] = m[pr]; m[pr] = t;
            for (int r = c + 1; r < 3; r++) {
                double f = m[r][c] / m[c][c];
                for (int k = c; k < 4; k++) m[r][k] -= f * m[c][k];
            }
        }
        double[] x = new double[3];
        for (int r = 2; r >= 0; r--) {
            double s = m[r][3];
            for (int k = r + 1; k < 3; k++) s -= m[r][k] * x[k];
            x[r] = s / m[r][r];
        }
        return x;
    }

    /* Fixed guard value of module j in the layout (1 or 0), 0 outside the
       symbol and -1 for data modules. */
    private int guardBit(int lay, int j) {
        if (j < 0 || j >= (lay == LAY_E13 ? 95 : lay == LAY_E8 ? 67 : 51)) return 0;
        if (j < 3) return (j & 1) != 0 ? 0 : 1;
        if (lay == LAY_E13) {
            if (j >= 45 && j < 50) return (j & 1) == 0 ? 0 : 1;
            if (j >= 92) return ((j - 92) & 1) != 0 ? 0 : 1;
            return -1;
        }
        if (lay == LAY_E8) {
            if (j >= 31 && j < 36) return (j & 1) == 0 ? 0 : 1;
            if (j >= 64) return ((j - 64) & 1) != 0 ? 0 : 1;
            return -1;
        }
        if (j >= 45) return (j & 1) == 0 ? 0 : 1;
        return -1;
    }

}

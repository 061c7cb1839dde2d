package com.lannelix.decoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Aztec Code decoder core: compact and full-range matrix parsing (mode message,
 * orientation pattern, spiral bit extraction), Reed-Solomon over
 * GF(2^4/6/8/10/12), and the high-level decode of the Aztec code tables
 * including binary shift. Operates on a module grid (true = dark) plus optional
 * per-module confidence.
 */
final class AztecCore {
    private AztecCore() {
    }

    static final Gf GF16 = new Gf(4, 0x13);
    static final Gf GF64 = new Gf(6, 0x43);
    static final Gf GF256 = new Gf(8, 0x12D);
    static final Gf GF1024 = new Gf(10, 0x409);
    static final Gf GF4096 = new Gf(12, 0x1069);

    static final class Gf {
        final int q, nm1;
        final int[] exp, log;

        Gf(int m, int primitive) {
            q = 1 << m;
            nm1 = q - 1;
            exp = new int[q * 2];
            log = new int[q];
            int x = 1;
            for (int i = 0; i < nm1; i++) {
                exp[i] = x;
                log[x] = i;
                x <<= 1;
                if (x >= q) {
                    x ^= primitive;
                }
            }
            for (int i = nm1; i < q * 2; i++) {
                exp[i] = exp[i - nm1];
            }
        }

        int mul(int a, int b) {
            return (a == 0 || b == 0) ? 0 : exp[log[a] + log[b]];
        }

        int div(int a, int b) {
            return a == 0 ? 0 : exp[log[a] + nm1 - log[b]];
        }
    }

    /**
     * Reed-Solomon decode of n-symbol block in place (first consecutive root
     * exponent b=1, ecRoots check symbols). Returns corrections (>=0)
     * or -1 when uncorrectable. Supports errors and erasures.
     */
    static int rsDecode(Gf gf, int[] r, int n, int ecRoots, int[] eraseIdx, int eraseCount, int locatorLen) {
        if (n <= ecRoots || n > gf.nm1 || eraseCount > ecRoots - locatorLen) {
            return -1;
        }
        int[] S = new int[ecRoots];
        boolean any = false;
        for (int j = 0; j < ecRoots; j++) {
            int x = gf.exp[(j + 1) % gf.nm1], v = 0;
            for (int i = 0; i < n; i++) {
                v = gf.mul(v, x) ^ r[i];
            }
            S[j] = v;
            if (v != 0) {
                any = true;
            }
        }
        if (!any) {
            return 0;
        }
        // erasure-locator polynomial
        int[] gamma = new int[ecRoots + 2];
        gamma[0] = 1;
        int gg = 0;
        for (int e = 0; e < eraseCount; e++) {
            int x = gf.exp[(n - 1 - eraseIdx[e]) % gf.nm1];
            for (int j = gg + 1; j >= 1; j--) {
                gamma[j] ^= gf.mul(gamma[j - 1], x);
            }
            gg++;
        }
        // modified syndromes (full set); key-equation runs over the unerased part
        int[] T = new int[ecRoots];
        for (int k = 0; k < ecRoots; k++) {
            int v = 0;
            for (int i = 0; i <= Math.min(k, gg); i++) {
                v ^= gf.mul(gamma[i], S[k - i]);
            }
            T[k] = v;
        }
        int ko = ecRoots - eraseCount;
        int[] C = new int[ko + 2], B = new int[ko + 2];
        C[0] = 1;
        B[0] = 1;
        int L = 0, m = 1, bb = 1;
        for (int k = 0; k < ko; k++) {
            int d = T[k + eraseCount];
            for (int i = 1; i <= L; i++) {
                d ^= gf.mul(C[i], T[k + eraseCount - i]);
            }
            if (d != 0) {
                int coef = gf.div(d, bb);
                if (2 * L <= k) {
                    int[] t = C.clone();
                    for (int i = 0; i + m < ko + 2; i++) {
                        C[i + m] ^= gf.mul(coef, B[i]);
                    }
                    L = k + 1 - L;
                    B = t;
                    bb = d;
                    m = 1;
                } else {
                    for (int i = 0; i + m < ko + 2; i++) {
                        C[i + m] ^= gf.mul(coef, B[i]);
                    }
                    m++;
                }
            } else {
                m++;
            }
        }
        if (2 * L + eraseCount > ecRoots - locatorLen) {
            return -1;
        }
        // combined locator = C * gamma
        int[] lam = new int[L + gg + 1];
        for (int i = 0; i <= L; i++) {
            if (C[i] == 0) {
                continue;
            }
            for (int j = 0; j <= gg; j++) {
                lam[i + j] ^= gf.mul(C[i], gamma[j]);
            }
        }
        int degree = lam.length - 1;
        while (degree > 0 && lam[degree] == 0) {
            degree--;
        }
        if (degree != L + gg) {
            return -1;
        }
        int[] pos = new int[degree];
        int pc = 0;
        for (int i = 0; i < n; i++) {
            int x = gf.exp[(gf.nm1 - ((n - 1 - i) % gf.nm1)) % gf.nm1];
            int v = 0;
            for (int j = degree; j >= 0; j--) {
                v = gf.mul(v, x) ^ lam[j];
            }
            if (v == 0) {
                if (pc == degree) {
                    return -1;
                }
                pos[pc++] = i;
            }
        }
        if (pc != degree) {
            return -1;
        }
        // evaluator omega = S*lam mod x^ecRoots
        int[] om = new int[ecRoots];
        for (int k = 0; k < ecRoots; k++) {
            int v = 0;
            for (int i = 0; i <= Math.min(k, degree); i++) {
                v ^= gf.mul(lam[i], S[k - i]);
            }
            om[k] = v;
        }
        int[] mag = new int[pc];
        for (int p = 0; p < pc; p++) {
            int X = gf.exp[(gf.nm1 - ((n - 1 - pos[p]) % gf.nm1)) % gf.nm1], v = 0;
            for (int i = ecRoots - 1; i >= 0; i--) {
                v = gf.mul(v, X) ^ om[i];
            }
            int Xi = gf.mul(X, X), pow = 1, den = 0;
            for (int i = 1; i <= degree; i += 2) {
                den ^= gf.mul(lam[i], pow);
                pow = gf.mul(pow, Xi);
            }
            if (den == 0) {
                return -1;
            }
            mag[p] = gf.div(v, den);
        }
        for (int p = 0; p < pc; p++) {
            r[pos[p]] ^= mag[p];
        }
        for (int j = 0; j < ecRoots; j++) {
            int x = gf.exp[(j + 1) % gf.nm1], v = 0;
            for (int i = 0; i < n; i++) {
                v = gf.mul(v, x) ^ r[i];
            }
            if (v != 0) {
                return -1;
            }
        }
        return L;
    }

    /** Map bit-layer count to the Aztec word size. */
    static int wordSize(int layers) {
        return layers <= 2 ? 6 : layers <= 8 ? 8 : layers <= 22 ? 10 : 12;
    }

    static Gf field(int wordSize) {
        return wordSize == 6 ? GF64 : wordSize == 8 ? GF256 : wordSize == 10 ? GF1024 : GF4096;
    }

    /** Matrix size (modules per side) for a symbol with the given layer count. */
    static int matrixSize(boolean compact, int layers) {
        int base = (compact ? 11 : 14) + layers * 4;
        return compact ? base : base + 1 + 2 * ((base / 2 - 1) / 15);
    }

    /** Mode-message bit positions for the bullseye ring (in spiral order). */
    static int[][] modeRing(boolean compact) {
        int r = compact ? 5 : 7, side = compact ? 7 : 10;
        int[][] out = new int[side * 4][2];
        int idx = 0;
        for (int edge = 0; edge < 4; edge++) {
            for (int i = 0; i < side; i++) {
                int t = compact ? i - 3 : i - 5 + i / 5;
                int x, y;
                switch (edge) {
                    case 0:
                        x = t;
                        y = -r;
                        break;
                    case 1:
                        x = r;
                        y = t;
                        break;
                    case 2:
                        x = -t;
                        y = r;
                        break;
                    default:
                        x = -r;
                        y = -t;
                        break;
                }
                out[idx][0] = x;
                out[idx][1] = y;
                idx++;
            }
        }
        return out;
    }

    /** Orientation pattern fixed bits {x, y, value} around the mode ring. */
    static int[][] orientation(boolean compact) {
        int r = compact ? 5 : 7;
        return new int[][]{
                {-r, -r, 1}, {-r + 1, -r, 1}, {-r, -r + 1, 1}, {r, -r, 1}, {r, -r + 1, 1},
                {r - 1, -r, 0}, {r, r - 1, 1}, {r, r, 0}, {r - 1, r, 0},
                {-r, r, 0}, {-r + 1, r, 0}, {-r, r - 1, 0}};
    }

    /** Decode the mode message into {totalLayers, dataWords, corrections} or null. */
    static int[] modeMessage(int[] nibbles, boolean compact) {
        int n = compact ? 7 : 10, k = compact ? 2 : 4;
        int[] word = Arrays.copyOf(nibbles, n);
        int fixed = rsDecode(GF16, word, n, n - k, null, 0, 2);
        if (fixed < 0) {
            return null;
        }
        int v = 0;
        for (int i = 0; i < k; i++) {
            v = (v << 4) | word[i];
        }
        return compact ? new int[]{(v >> 6) + 1, (v & 63) + 1, fixed} : new int[]{(v >> 11) + 1, (v & 2047) + 1, fixed};
    }

    /**
     * Extract the spiral bit stream. @return codeword bits, null when the grid
     * is inconsistent with the parsed mode (size mismatch etc.).
     */
    static boolean[] extract(boolean[] modules, float[] conf, int side, boolean compact, int layers,
                             float[] confOut) {
        int baseSize = (compact ? 11 : 14) + layers * 4;
        if (matrixSize(compact, layers) != side) {
            return null;
        }
        int[] map = new int[baseSize];
        if (compact) {
            for (int i = 0; i < baseSize; i++) {
                map[i] = i;
            }
        } else {
            int half = baseSize / 2, mid = side / 2;
            for (int i = 0; i < half; i++) {
                int off = mid - (i + i / 15) - 1, hi = mid + (i + i / 15) + 1;
                map[half - i - 1] = off;
                map[half + i] = hi;
            }
        }
        int total = (compact ? 88 : 112) + 16 * layers;
        boolean[] out = new boolean[total * layers];
        int row = 0;
        for (int i = 0; i < layers; i++) {
            int rowSize = (layers - i) * 4 + (compact ? 9 : 12);
            int low = i * 2, high = baseSize - 1 - low;
            for (int j = 0; j < rowSize; j++) {
                int colOffset = j * 2;
                for (int k = 0; k < 2; k++) {
                    int idxA = map[low + j] * side + map[low + k];
                    int idxB = map[high - k] * side + map[low + j];
                    int idxC = map[high - j] * side + map[high - k];
                    int idxD = map[low + k] * side + map[high - j];
                    out[row + colOffset + k] = modules[idxA];
                    out[row + (rowSize * 2) + colOffset + k] = modules[idxB];
                    out[row + (rowSize * 4) + colOffset + k] = modules[idxC];
                    out[row + (rowSize * 6) + colOffset + k] = modules[idxD];
                    if (confOut != null) {
                        confOut[row + colOffset + k] = conf == null ? 1f : conf[idxA];
                        confOut[row + (rowSize * 2) + colOffset + k] = conf == null ? 1f : conf[idxB];
                        confOut[row + (rowSize * 4) + colOffset + k] = conf == null ? 1f : conf[idxC];
                        confOut[row + (rowSize * 6) + colOffset + k] = conf == null ? 1f : conf[idxD];
                    }
                }
            }
            row += rowSize * 8;
        }
        return out;
    }

    /**
     * Decode the data codewords for a fixed layer count, retrying with
     * low-confidence codewords treated as erasures (thresholds from
     * ERASE_STEPS) and re-running Reed-Solomon + high-level decode for each
     * hypothesis. Returns the result with its mode fields filled in, or null.
     */
    static Decoded decodeLayers(boolean[] modules, float[] conf, int side, boolean compact, int layers,
                                int dataWords) {
        int ws = wordSize(layers);
        float[] moduleConf = new float[((compact ? 88 : 112) + 16 * layers) * layers];
        boolean[] bits = extract(modules, conf, side, compact, layers, moduleConf);
        if (bits == null) {
            return null;
        }
        int n = bits.length / ws, skip = bits.length % ws;
        if (n < dataWords || dataWords < 1) {
            return null;
        }
        int[] words = new int[n];
        float[] wconf = new float[n];
        for (int i = 0, offset = skip; i < n; i++, offset += ws) {
            int v = 0;
            float c = 1f;
            for (int b = 0; b < ws; b++) {
                v = (v << 1) | (bits[offset + b] ? 1 : 0);
                if (moduleConf[offset + b] < c) {
                    c = moduleConf[offset + b];
                }
            }
            words[i] = v;
            wconf[i] = c;
        }
        int ecWords = n - dataWords;
        Gf gf = field(ws);
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Float.compare(wconf[a], wconf[b]));
        int lastTried = -1;
        for (int step = 0; step < ERASE_STEPS.length; step++) {
            int e = 0;
            while (e < n && e < ecWords - 2 && wconf[order[e]] < ERASE_STEPS[step]) {
                e++;
            }
            if (e == lastTried) {
                continue;
            }
            lastTried = e;
            int[] erasel = new int[e];
            for (int i = 0; i < e; i++) {
                erasel[i] = order[i];
            }
            int[] trial = words.clone();
            int fix = rsDecode(gf, trial, n, ecWords, erasel, e, 2);
            if (fix < 0) {
                continue;
            }
            Decoded high = highLevel(trial, dataWords, ws);
            if (high != null) {
                high.compact = compact;
                high.layers = layers;
                high.dataWords = dataWords;
                high.corrected = fix;
                high.erasures = e;
                return high;
            }
        }
        return null;
    }

    /**
     * Try compact then full-range interpretation in all four rotations: read
     * the mode ring, check the orientation marks (at most one mismatch), and
     * decode the layers the mode message announces.
     */
    static Decoded decodeMatrix(boolean[] modules, float[] conf, int side) {
        for (int pass = 0; pass < 2; pass++) {
            boolean compact = pass == 0;
            boolean plausible = compact ? (side - 11) % 4 == 0 && side >= 15 && side <= 27 : side >= 19;
            if (!plausible) {
                continue;
            }
            int center = side / 2;
            int[][] ring = modeRing(compact);
            int[][] orient = orientation(compact);
            for (int rot = 0; rot < 4; rot++) {
                boolean[] grid = rotate(modules, side, rot);
                float[] gridConf = conf == null ? null : rotate(conf, side, rot);
                int[] nibbles = new int[compact ? 7 : 10];
                for (int i = 0; i < ring.length; i++) {
                    int[] p = ring[i];
                    int bit = grid[(center + p[1]) * side + center + p[0]] ? 1 : 0;
                    nibbles[i / 4] = (nibbles[i / 4] << 1) | bit;
                }
                int mismatches = 0;
                for (int[] p : orient) {
                    if ((grid[(center + p[1]) * side + center + p[0]] ? 1 : 0) != p[2]) {
                        mismatches++;
                    }
                }
                if (mismatches > 1) {
                    continue;
                }
                int[] mode = modeMessage(nibbles, compact);
                if (mode == null || matrixSize(compact, mode[0]) != side) {
                    continue;
                }
                Decoded d = decodeLayers(grid, gridConf, side, compact, mode[0], mode[1]);
                if (d != null) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Rotate a square grid by a quarter turn the given number of times. */
    private static boolean[] rotate(boolean[] grid, int side, int turns) {
        boolean[] out = new boolean[side * side];
        for (int r = 0; r < side; r++) {
            for (int c = 0; c < side; c++) {
                int rr = r, cc = c;
                for (int t = 0; t < turns; t++) {
                    int nc = side - 1 - rr;
                    rr = cc;
                    cc = nc;
                }
                out[r * side + c] = grid[rr * side + cc];
            }
        }
        return out;
    }

    /** Rotate a square confidence grid by a quarter turn the given number of times. */
    private static float[] rotate(float[] grid, int side, int turns) {
        float[] out = new float[side * side];
        for (int r = 0; r < side; r++) {
            for (int c = 0; c < side; c++) {
                int rr = r, cc = c;
                for (int t = 0; t < turns; t++) {
                    int nc = side - 1 - rr;
                    rr = cc;
                    cc = nc;
                }
                out[r * side + c] = grid[rr * side + cc];
            }
        }
        return out;
    }

    /** Result of a successful decode. */
    static final class Decoded {
        byte[] raw;
        String text;
        boolean gs1;
        boolean compact;
        int layers;
        int dataWords;
        int corrected;
        int erasures;
    }

    /**
     * Decode the code-table stream from data codewords MSB-first.
     * @return decoded result or null on malformed sequences.
     */
    static Decoded highLevel(int[] codewords, int dataWords, int ws) {
        boolean[] bits = new boolean[dataWords * ws];
        int n = unstuff(codewords, dataWords, ws, bits);
        if (n < 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArrayList<int[]> markers = new ArrayList<>();
        int mode = UPPER, state = UPPER, pos = 0, saved = 0;
        boolean gs1 = false;
        while (pos < n) {
            if (state == BINARY) {
                if (n - pos < 5) {
                    if (!allOnes(bits, saved, n)) {
                        return null;
                    }
                    break;
                }
                int len = read(bits, pos, 5);
                pos += 5;
                if (len == 0) {
                    if (n - pos < 11) {
                        if (!allOnes(bits, saved, n)) {
                            return null;
                        }
                        break;
                    }
                    len = read(bits, pos, 11) + 31;
                    pos += 11;
                }
                if (n - pos < len * 8) {
                    if (!allOnes(bits, saved, n)) {
                        return null;
                    }
                    break;
                }
                for (int i = 0; i < len; i++) {
                    out.write(read(bits, pos, 8));
                    pos += 8;
                }
                state = mode;
                continue;
            }
            int width = state == DIGIT ? 4 : 5;
            if (n - pos < width) {
                if (!allOnes(bits, pos, n)) {
                    return null;
                }
                break;
            }
            int code = read(bits, pos, width);
            saved = pos;
            pos += width;
            String toks = state == UPPER ? UPPER_T[code] : state == LOWER ? LOWER_T[code]
                    : state == MIXED ? MIXED_T[code] : state == PUNCT ? PUNCT_T[code] : DIGIT_T[code];
            if (toks.length() == 2 && Character.isUpperCase(toks.charAt(0)) && Character.isUpperCase(toks.charAt(1))) {
                char c = toks.charAt(0);
                int next;
                switch (c) {
                    case 'U':
                        next = UPPER;
                        break;
                    case 'L':
                        next = LOWER;
                        break;
                    case 'M':
                        next = MIXED;
                        break;
                    case 'D':
                        next = DIGIT;
                        break;
                    case 'P':
                        next = PUNCT;
                        break;
                    default:
                        next = BINARY;
                        break;
                }
                // shifts apply to one token only; latches change the base mode
                if (!toks.equals("PS") && !toks.equals("US") && !toks.equals("BS")) {
                    mode = next;
                }
                state = next;
                continue;
            }
            if (toks.equals("FLG")) {
                if (n - pos < 3) {
                    return null;
                }
                int flg = read(bits, pos, 3);
                pos += 3;
                if (flg == 7) {
                    return null; // FLG7 reserved
                }
                if (flg == 0) {
                    // FNC1 / GS1: the first one marks Application Identifier 1
                    if (out.size() == 0 && markers.isEmpty() && !gs1) {
                        gs1 = true;
                    } else {
                        out.write(0x1D); // GS separator
                    }
                } else {
                    int eci = 0;
                    for (int i = 0; i < flg; i++) {
                        if (n - pos < 4) {
                            return null;
                        }
                        int dv = read(bits, pos, 4);
                        pos += 4;
                        if (dv < 2 || dv > 11) {
                            return null;
                        }
                        eci = eci * 10 + (dv - 2);
                    }
                    markers.add(new int[]{out.size(), eci});
                }
                state = mode;
                continue;
            }
            for (int i = 0; i < toks.length(); i++) {
                out.write(toks.charAt(i));
            }
            state = mode;
        }
        Decoded d = new Decoded();
        d.raw = out.toByteArray();
        d.gs1 = gs1;
        d.text = Pdf417Core.toText(d.raw, markers);
        return d;
    }

    // Code table tokens
    private static final int UPPER = 0, LOWER = 1, MIXED = 2, PUNCT = 3, DIGIT = 4, BINARY = 5;
    private static final String[] UPPER_T = {"PS", " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "LL", "ML", "DL", "BS"};
    private static final String[] LOWER_T = {"PS", " ", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k",
            "l", "m",
            "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "US", "ML", "DL", "BS"};
    private static final String[] MIXED_T = {"PS", " ", "\1", "\2", "\3", "\4", "\5", "\6", "\7", "\b", "\t",
            "\n",
            "\u000B", "\f", "\r", "\u001B", "\u001C", "\u001D", "\u001E", "\u001F", "@", "\\", "^", "_",
            "`",
            "|", "~", "\u007F", "LL", "UL", "PL", "BS"};
    private static final String[] PUNCT_T = {"FLG", "\r", "\r\n", ". ", ", ", ": ", "!", "\"", "#", "$", "%",
            "&",
            "'", "(", ")", "*", "+", ",", "-", ".", "/", ":", ";", "<", "=", ">", "?", "[", "]", "{", "}",
            "UL"};
    private static final String[] DIGIT_T = {"PS", " ", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ",",
            ".",
            "UL", "US"};

    private static boolean allOnes(boolean[] bits, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!bits[i]) {
                return false;
            }
        }
        return true;
    }

    private static int read(boolean[] bits, int offset, int count) {
        int v = 0;
        for (int i = 0; i < count; i++) {
            v = (v << 1) | (bits[offset + i] ? 1 : 0);
        }
        return v;
    }

    /**
     * Reverse bit stuffing. @return bit count, or -1 when an all-0/all-1
     * codeword appears.
     */
    private static int unstuff(int[] codewords, int n, int ws, boolean[] out) {
        int bound = (1 << ws) - 1, count = 0;
        for (int i = 0; i < n; i++) {
            int cw = codewords[i];
            if (cw == 0 || cw == bound) {
                return -1;
            }
            if (cw == 1 || cw == bound - 1) {
                boolean bit = cw > 1;
                for (int b = 0; b < ws - 1; b++) {
                    out[count++] = bit;
                }
            } else {
                for (int b = ws - 1; b >= 0; b--) {
                    out[count++] = ((cw >> b) & 1) != 0;
                }
            }
        }
        return count;
    }

    /**
     * Confidence thresholds, in escalating order; codewords below the current
     * threshold are tried as erasures.
     */
    static final float[] ERASE_STEPS = {0f, 0.15f, 0.3f, 0.5f, 1.01f};
}

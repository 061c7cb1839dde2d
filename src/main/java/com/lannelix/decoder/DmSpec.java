/*
 * Holds the fixed table of DataMatrix symbol sizes and derives, for each, the codeword counts and
 * per-region sizes the decoder needs. The static block builds one instance per table row into ALL,
 * in table order, so find can do a linear lookup by size. function tells fixed border modules from
 * data modules. placement runs the diagonal walk once per size, using utah and corner to mark
 * eight-module codeword shapes through module, which wraps off-edge positions. It then shifts the
 * walk's result out of the inner mapping area into full-symbol module indices.
 */
package com.lannelix.decoder;

import java.util.Arrays;

/**
 * DataMatrix symbol geometry (ECC 200): 24 square sizes, then 6 rectangular ones.
 */
final class DmSpec {

    /**
     * Entries of ALL below index NSQUARE are square sizes; the rest are rectangular.
     */
    static final int NSQUARE = 24;
    private static final int[][] SPECS = {
        // rows cols regR regC data ecc blocks
        { 10, 10, 1, 1, 3, 5, 1 },
        { 12, 12, 1, 1, 5, 7, 1 },
        { 14, 14, 1, 1, 8, 10, 1 },
        { 16, 16, 1, 1, 12, 12, 1 },
        { 18, 18, 1, 1, 18, 14, 1 },
        { 20, 20, 1, 1, 22, 18, 1 },
        { 22, 22, 1, 1, 30, 20, 1 },
        { 24, 24, 1, 1, 36, 24, 1 },
        { 26, 26, 1, 1, 44, 28, 1 },
        { 32, 32, 2, 2, 62, 36, 1 },
        { 36, 36, 2, 2, 86, 42, 1 },
        { 40, 40, 2, 2, 114, 48, 1 },
        { 44, 44, 2, 2, 144, 56, 1 },
        { 48, 48, 2, 2, 174, 68, 1 },
        { 52, 52, 2, 2, 204, 84, 2 },
        { 64, 64, 4, 4, 280, 112, 2 },
        { 72, 72, 4, 4, 368, 144, 4 },
        { 80, 80, 4, 4, 456, 192, 4 },
        { 88, 88, 4, 4, 576, 224, 4 },
        { 96, 96, 4, 4, 696, 272, 4 },
        { 104, 104, 4, 4, 816, 336, 6 },
        { 120, 120, 6, 6, 1050, 408, 6 },
        { 132, 132, 6, 6, 1304, 496, 8 },
        { 144, 144, 6, 6, 1558, 620, 10 },
        // rectangular rows cols regR regC data ecc blocks
        { 8, 18, 1, 1, 5, 7, 1 },
        { 8, 32, 1, 2, 10, 11, 1 },
        { 12, 26, 1, 1, 16, 14, 1 },
        { 12, 36, 1, 2, 22, 18, 1 },
        { 16, 36, 1, 2, 32, 24, 1 },
        { 16, 48, 1, 2, 49, 28, 1 },
    };

    static final DmSpec[] ALL = new DmSpec[SPECS.length];
    static {
        for (int i = 0; i < SPECS.length; i++) ALL[i] = new DmSpec(SPECS[i]);
    }

    final int rows, cols;              // symbol size incl. finder border
    final int regR, regC;              // logical data regions
    final int data, ec, blocks, total; // codeword counts
    final int cellR, cellC;            // single-region size incl. alignment borders
    final int mapR, mapC;              // inner area of the whole symbol (before re-adding finder)

    private int[] place;               // memoized placement() result

    private DmSpec(int[] row) {
        this.rows = row[0]; this.cols = row[1];
        this.regR = row[2]; this.regC = row[3];
        this.data = row[4]; this.ec = row[5]; this.blocks = row[6];
        this.total = data + ec;
        // Example for 32x32 with 2x2 regions: cellR = cellC = 16 and mapR = mapC = 28, since each
        // region loses two border modules per axis, and total = 62 + 36 = 98.
        this.cellR = rows / regR; this.cellC = cols / regC;
        this.mapR = rows - 2 * regR; this.mapC = cols - 2 * regC;
    }

    static DmSpec find(int rows, int cols) {
        // Linear scan over ALL; a size that matches no entry exactly yields null, so callers must
        // check.
        for (DmSpec s : ALL) if (s.rows == rows && s.cols == cols) return s;
        return null;
    }

    /**
     * Classifies a module by position: nonzero for finder/timing modules (1 and 2 tell
     * the alternating pattern apart), 0 for data modules.
     */
    int function(int row, int col) {
        // Positions are reduced to their place inside one region, so every region repeats the same
        // border layout. The left column and bottom row are solid, the top row alternates by
        // column parity and the right column alternates by row parity. For 10x10, (0,3) gives 2,
        // (9,5) gives 1 and (4,4) gives 0.
        int r = row % cellR, c = col % cellC;
        if (c == 0 || r == cellR - 1) return 1;
        if (r == 0) return (c & 1) != 0 ? 2 : 1;
        if (c == cellC - 1) return (r & 1) == 0 ? 2 : 1;
        return 0;
    }

    /**
     * Table mapping result[codeword*8 + bit] to the module index row*cols+col in the
     * full symbol, or -1 if that bit is not placed. Built once with the diagonal
     * placement walk over the mapping matrix and cached.
     */
    synchronized int[] placement() {
        // Later calls return the same cached array; synchronized keeps two threads from building
        // it at once.
        if (place != null) return place;
        int nr = mapR, nc = mapC;
        int[] map = new int[nr * nc];
        // The walk starts at row 4, column 0 of the mapping matrix; idx counts codewords in
        // placement order, so codeword k is the k-th shape placed.
        int idx = 0, r = 4, c = 0;
        do {
            // Corner shapes are placed only at walk positions chosen by the matrix size modulo 4
            // or 8.
            if (r == nr && c == 0) corner(map, idx++, 1);
            if (r == nr - 2 && c == 0 && (nc % 4) != 0) corner(map, idx++, 2);
            if (r == nr - 2 && c == 0 && (nc % 8) == 4) corner(map, idx++, 3);
            if (r == nr + 4 && c == 2 && (nc % 8) == 0) corner(map, idx++, 4);
            for (;;) {
                // Upward-right sweep; a cell already nonzero was claimed by an earlier wrapped or
                // corner shape and is skipped, not overwritten.
                if (r < nr && c >= 0 && map[r * nc + c] == 0) utah(map, r, c, idx++);
                r -= 2; c += 2;
                if (r < 0 || c >= nc) break;
            }
            // Moves to the start of the downward-left sweep.
            r += 1; c += 3;
            for (;;) {
                if (r >= 0 && c < nc && map[r * nc + c] == 0) utah(map, r, c, idx++);
                r += 2; c -= 2;
                if (r >= nr || c < 0) break;
            }
            // Next pair of sweeps; the walk ends once both r and c are past the matrix edge.
            r += 3; c += 1;
        } while (r < nr || c < nc);

        int[] result = new int[total * 8];
        Arrays.fill(result, -1);
        for (int rr = 0; rr < nr; rr++)
            for (int cc = 0; cc < nc; cc++) {
                int v = map[rr * nc + cc];
                if (v == 0) continue;               // module not assigned to any codeword
                // Decodes the (cw + 1) * 8 + bit value written by module; for example, 11 gives
                // codeword 0, bit 3.
                int cw = (v >> 3) - 1, bit = v & 7;
                // Drops any codeword index past total, so result indexing stays in range.
                if (cw >= total) continue;
                // Adds back the outer border plus two border lines for each region boundary
                // crossed. For 32x32 (cellR - 2 = 14), rr = 14 maps to row 17, past border rows 15
                // and 16.
                int row = rr + 1 + (rr / (cellR - 2)) * 2;
                int col = cc + 1 + (cc / (cellC - 2)) * 2;
                result[cw * 8 + bit] = row * cols + col;
            }
        place = result;
        return result;
    }

    private void module(int[] map, int row, int col, int cw, int bit) {
        int nr = mapR, nc = mapC;
        // A position above or to the left of the matrix wraps to the opposite edge with a shift;
        // for nr = 10, (14 % 8) = 6, so col moves by -2. Storing cw + 1 keeps 0 free to mean
        // unassigned.
        if (row < 0) { row += nr; col += 4 - ((nr + 4) % 8); }
        if (col < 0) { col += nc; row += 4 - ((nc + 4) % 8); }
        map[row * nc + col] = (cw + 1) * 8 + bit;
    }

    private void utah(int[] map, int r, int c, int cw) {
        // Places one codeword's eight bits with bit 7 at (r, c): two modules on row r - 2, then
        // three on each of the next two rows.
        module(map, r - 2, c - 2, cw, 0); module(map, r - 2, c - 1, cw, 1);
        module(map, r - 1, c - 2, cw, 2); module(map, r - 1, c - 1, cw, 3);
        module(map, r - 1, c, cw, 4);
        module(map, r, c - 2, cw, 5); module(map, r, c - 1, cw, 6); module(map, r, c, cw, 7);
    }

    private void corner(int[] map, int cw, int kind) {
        // Each kind splits one codeword's eight bits between the bottom-left and top-right parts
        // of the matrix; all positions are non-negative, so module does no wrapping here.
        int nr = mapR, nc = mapC;
        if (kind == 1) {
            module(map, nr - 1, 0, cw, 0); module(map, nr - 1, 1, cw, 1); module(map, nr - 1, 2, cw, 2);
            module(map, 0, nc - 2, cw, 3); module(map, 0, nc - 1, cw, 4);
            module(map, 1, nc - 1, cw, 5); module(map, 2, nc - 1, cw, 6); module(map, 3, nc - 1, cw, 7);
        } else if (kind == 2) {
            module(map, nr - 3, 0, cw, 0); module(map, nr - 2, 0, cw, 1); module(map, nr - 1, 0, cw, 2);
            module(map, 0, nc - 4, cw, 3); module(map, 0, nc - 3, cw, 4); module(map, 0, nc - 2, cw, 5);
            module(map, 0, nc - 1, cw, 6); module(map, 1, nc - 1, cw, 7);
        } else if (kind == 3) {
            module(map, nr - 3, 0, cw, 0); module(map, nr - 2, 0, cw, 1); module(map, nr - 1, 0, cw, 2);
            module(map, 0, nc - 2, cw, 3); module(map, 0, nc - 1, cw, 4);
            module(map, 1, nc - 1, cw, 5); module(map, 2, nc - 1, cw, 6); module(map, 3, nc - 1, cw, 7);
        } else {
            module(map, nr - 1, 0, cw, 0); module(map, nr - 1, nc - 1, cw, 1);
            module(map, 0, nc - 3, cw, 2); module(map, 0, nc - 2, cw, 3);
            module(map, 0, nc - 1, cw, 4); module(map, 1, nc - 3, cw, 5);
            module(map, 1, nc - 2, cw, 6); module(map, 1, nc - 1, cw, 7);
        }
    }
}

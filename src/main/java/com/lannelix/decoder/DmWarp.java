/*
 * Turns a Data Matrix candidate into a grid of module gray values. run rasterises the candidate
 * into a square luma buffer and scans each side inwards for the first dark edge to build four
 * border curves, which it intersects into corners. It then reads the top and right timing tracks
 * to get the column and row counts, blends the curves into a node grid and samples every module
 * into decoder.vals. Interior nodes are then refined ring by ring from the phase of nearby edge
 * energy, and the grid is sampled again. Each step leaves its result in instance fields that the
 * next step reads, so the helpers only work in run's order. Buffers only grow and are reused
 * between calls; a false return leaves a short reason in why.
 */
package com.lannelix.decoder;

import java.util.Arrays;

/**
 * Warps a Data Matrix candidate onto its module grid: rasterises the region, traces the four
 * borders, finds the corners, counts the timing tracks between them, builds and refines a node
 * grid and samples every module into {@link DmDecoder#vals}.
 */
final class DmWarp {
  /**
   * Floor on raster pixels per module; run rejects a candidate below it, both for the seed
   * estimate and for the measured mean pitch.
   */
  static final float MIN_PITCH = 2.4f;
  static final int NMAX = 220;
  static final float MG = 0.2f;
  /**
   * Coherence floor. measure ramps its weight from 0 at this coherence to 1 at 0.25 above it, and
   * slide ignores a phase whose coherence does not exceed it.
   */
  static final float COH_MIN = 0.12f;
  /** Read from the dm.sweeps system property, default 4. */
  static final int SWEEPS = Integer.getInteger("dm.sweeps", 4);
  /**
   * One full turn in 64 steps; phase indices are masked with 63 so they wrap around the tables.
   */
  private static final float[] COS = new float[64], SIN = new float[64];

  private final DmDecoder decoder;
  /**
   * Module columns and rows found by run; vals is indexed as row*C+column.
   */
  int C, R;
  String why;
  private final FrameContext edgeCtx = new FrameContext();
  /**
   * Square raster of side size, row-major, filled by decoder.raster.
   */
  private float[] luma = new float[0];
  private int size;
  /**
   * Module size in raster pixels; it sets filter widths, scan depths and search windows
   * throughout.
   */
  private float pitch;
  private float range;
  /**
   * Top and bottom curves give a y for each x column, and left and right curves give an x for each
   * y row. After close, each curve is either fully defined or all NaN.
   */
  private float[] topCurve = new float[0], bottomCurve, leftCurve, rightCurve;
  private float[] tmp, tmp2;
  private final byte[] prof = new byte[448];
  /**
   * Crossing positions in profile samples; count trims them and moves the kept ones to the front.
   */
  private final float[] edges = new float[512];
  /**
   * Column x along the top and row y along the right border, C+1 and R+1 entries; count admits at
   * most 143 crossings, so 144 cells still fit.
   */
  private float[] colX = new float[146], rowY = new float[146];
  private final float[] botX = new float[146], lefY = new float[146];
  private final float[] dsp = new float[146];
  /**
   * Node grid of (R+1)*(C+1) points, row-major with stride C+1.
   */
  private float[] nodeX = new float[0], nodeY;
  /**
   * Offsets of each node from its unrefined position; the nodes only move by them at the end of
   * rings.
   */
  private float[] offsetX, offsetY;
  /**
   * Nodes whose offset is final and may feed a neighbour's estimate: the border from the start,
   * then each ring once it is done.
   */
  private boolean[] set;
  private float[] smoothX, smoothY;
  private float phaseX, phaseY, weightX, weightY;

  static {
    for (int i = 0; i < 64; i++) {
      double a = i * 6.283185307179586 / 64.0;
      COS[i] = (float) Math.cos(a);
      SIN[i] = (float) Math.sin(a);
    }
  }

  DmWarp(DmDecoder decoder) { this.decoder = decoder; }

  /** Warps and samples; true and the module grid in {@link DmDecoder#vals}, or false and why. */
  boolean run(float seedMod, float seedLi, int seedR, int seedC) {
    // Example: seedMod=100, seedLi=10, modulePx above 10 gives contrast 10, s=140, n=min(224, 70)=70,
    // so size 70 and pitch 5.
    float span = Math.max(1f, Math.min(seedLi, decoder.modulePx));
    float contrast = seedMod / span;
    float s = seedMod * 1.4f;
    int n = (int) Math.min(1.6f * s, contrast * 1.4f * 5f);
    size = Math.max(64, Math.min(NMAX, n));
    pitch = seedLi * (size / s);
    // With a seed grid the pitch comes from it instead: size 70 with a 10x10 seed gives 70/14 = 5.
    if (seedC > 0) pitch = size / (Math.max(seedR, seedC) * 1.4f);
    if (pitch < MIN_PITCH) { why = "pitch"; return false; }
    long tp = DmDecoder.PROF ? System.nanoTime() : 0;
    // firstEdge needs a drop of 0.45 of this gray range, and count derives its minimum step from
    // it.
    range = decoder.gHi - decoder.gLo;
    if (luma.length < size * size) luma = new float[size * size];
    if (topCurve.length < size) {
      topCurve = new float[size]; bottomCurve = new float[size];
      leftCurve = new float[size]; rightCurve = new float[size];
      tmp = new float[size]; tmp2 = new float[size];
    }
    decoder.raster(luma, size, MG);
    if (DmDecoder.PROF) { WT[0] += System.nanoTime() - tp; WN[0]++; tp = System.nanoTime(); }
    // Sides run top, right, bottom, left. Top and left are passed as near because their coordinate
    // grows inwards, so close mirrors only the other two.
    for (int side = 0; side < 4; side++) {
      float[] cv = side == 0 ? topCurve : side == 1 ? rightCurve : side == 2 ? bottomCurve : leftCurve;
      for (int i = 0; i < size; i++) cv[i] = firstEdge(side, i);
      close(cv, side == 0 || side == 3);
    }
    if (DmDecoder.PROF) { WT[1] += System.nanoTime() - tp; tp = System.nanoTime(); }

    // Locate the four corners by walking the borders to their own crossings.
    float mP = size * 0.14285715f;
    float fx = mP, lx = size - mP, tY = mP, bY = size - mP;
    float[] cx = {fx, lx, lx, fx}, cy = {tY, tY, bY, bY};
    // Corners are ordered top-left, top-right, bottom-right, bottom-left, each seeded one seventh
    // of the raster in from its sides.
    for (int c = 0; c < 4; c++) {
      float ax = cx[c], ay = cy[c];
      // Fixed-point walk: x is read from the side curve at the current y, then y from the top or
      // bottom curve at that x. Four rounds settle near the crossing.
      for (int iter = 0; iter < 4; iter++) {
        float nx = curveAt(c == 0 || c == 3 ? leftCurve : rightCurve, ay);
        float ny = curveAt(c < 2 ? topCurve : bottomCurve, ax);
        // curveAt gives NaN only when both samples are NaN, so this means close rejected a whole
        // border.
        if (Float.isNaN(nx) || Float.isNaN(ny)) { why = "corner"; return false; }
        ax = nx; ay = ny;
      }
      cx[c] = ax; cy[c] = ay;
    }
    if (cx[1] - cx[0] < 14.400001f || cx[2] - cx[3] < 14.400001f
        || cy[3] - cy[0] < 14.400001f || cy[2] - cy[1] < 14.400001f) { why = "small"; return false; }

    // The first attempt tracks with the seed pitch. The second is reached only through continue
    // and uses the corner spans divided by the first attempt's counts.
    for (int att = 0; att < 2; att++) {
      float my = att == 0 ? pitch : (cy[3] - cy[0] + cy[2] - cy[1]) * 0.5f / R;
      float mx = att == 0 ? pitch : (cx[1] - cx[0] + cx[2] - cx[3]) * 0.5f / C;

      // Count the cells along the tracked edges between the corners.
      int nC = trackTop(cx[0], cx[1], my * 0.5f, mx);
      int nR = trackRight(cy[1], cy[2], mx * 0.5f, my);
      if (DmDecoder.debug) System.err.println("dm warp tracks " + nR + "x" + nC + " pitch " + pitch + " n=" + size);
      // Counts pass when either orientation matches a DmSpec size; by then trackTop and trackRight
      // have filled colX and rowY between the corners.
      if (nC > 0 && nR > 0 && (DmSpec.find(nR, nC) != null || DmSpec.find(nC, nR) != null)) {
        // A second reading equal to the first confirms the counts.
        if (att == 1 && nC == C && nR == R) break;
        C = nC; R = nR;
        float np = Math.min((cx[1] - cx[0]) / nC, (cy[2] - cy[1]) / nR);
        // Example: pitch 5 with np 4.5 differs by 0.5, under 1.25, so it stops. np 3.5 differs by
        // 1.5 and retracks with pitch 3.5.
        if (att == 0 && Math.abs(np - pitch) < pitch * 0.25f) break;
        pitch = np;
        continue;
      }
      // The fallback needs a seed and at least one successful track, and each success must be
      // within two of the seed. A failed track reads -1 and is let through.
      if (seedC > 0 && (nC > 0 || nR > 0)
          && (nC < 0 || Math.abs(nC - seedC) <= 2) && (nR < 0 || Math.abs(nR - seedR) <= 2)) {
        // readings missing or close to the seed: keep the seed's size on a uniform grid
        R = seedR; C = seedC;
        uniform(cx, cy);
        break;
      }
      why = "tracks " + nR + "x" + nC; return false;
    }
    // Mean pitch from both pairs of opposite sides; for example, spans 100 and 96 with C 14 give
    // 7.
    float pXm = (cx[1] - cx[0] + cx[2] - cx[3]) * 0.5f / C;
    float pYm = (cy[3] - cy[0] + cy[2] - cy[1]) * 0.5f / R;
    if (Math.min(pXm, pYm) < MIN_PITCH) { why = "pitch"; return false; }
    if (DmDecoder.PROF) { WT[2] += System.nanoTime() - tp; tp = System.nanoTime(); WN[2]++; }

    // The node grid between the tracks.
    int w1 = C + 1;
    int total = (R + 1) * w1;
    if (nodeX.length < total) {
      nodeX = new float[total]; nodeY = new float[total]; offsetX = new float[total]; offsetY = new float[total];
      set = new boolean[total]; smoothX = new float[total]; smoothY = new float[total];
    }
    // The tracks filled the inner entries; the ends are pinned to the corners.
    colX[0] = cx[0]; colX[C] = cx[1];
    rowY[0] = cy[1]; rowY[R] = cy[2];
    // Each top column is carried to the same fraction of the bottom side, and each right-side row
    // to the same fraction of the left side. A column halfway along the top maps halfway between
    // cx[3] and cx[2].
    for (int i = 0; i <= C; i++) botX[i] = cx[3] + (colX[i] - cx[0]) / (cx[1] - cx[0]) * (cx[2] - cx[3]);
    for (int j = 0; j <= R; j++) lefY[j] = cy[0] + (rowY[j] - cy[1]) / (cy[2] - cy[1]) * (cy[3] - cy[0]);
    // Bands are offsets from each curve, in pitches. The top and right bands cover the first
    // module inside, while the bottom and left bands lie 1.1 to 2.4 pitches inside.
    slide(colX, C, topCurve, true, pYm * 0.1f, pYm * 1.1f, pXm);
    slide(botX, C, bottomCurve, true, pYm * -2.4f, pYm * -1.1f, pXm);
    slide(lefY, R, leftCurve, false, pXm * 1.1f, pXm * 2.4f, pYm);
    slide(rowY, R, rightCurve, false, pXm * -1.1f, pXm * -0.1f, pYm);
    // Each node blends linearly between the top and bottom curves and between the left and right
    // curves, minus the bilinear corner blend. Nodes on row 0 therefore take the top curve's
    // height exactly.
    for (int j = 0; j <= R; j++) {
      float tj = (float) j / R;
      float ly = lefY[j], led = curveAt(leftCurve, ly);
      float ry = rowY[j], red = curveAt(rightCurve, ry);
      if (Float.isNaN(led) || Float.isNaN(red)) { why = "border"; return false; }
      for (int i = 0; i <= C; i++) {
        float ti = (float) i / C;
        float cxv = colX[i], top = curveAt(topCurve, cxv);
        float cb = botX[i], bot = curveAt(bottomCurve, cb);
        if (Float.isNaN(top) || Float.isNaN(bot)) { why = "border"; return false; }
        float bx = cxv * (1 - tj) + cb * tj, by = (1 - tj) * top + bot * tj;
        float cornersX = (1 - ti) * (1 - tj) * cx[0] + ti * (1 - tj) * cx[1]
            + ti * tj * cx[2] + (1 - ti) * tj * cx[3];
        float cornersY = (1 - ti) * (1 - tj) * cy[0] + ti * (1 - tj) * cy[1]
            + ti * tj * cy[2] + (1 - ti) * tj * cy[3];
        nodeX[j * w1 + i] = bx + (1 - ti) * led + ti * red - cornersX;
        nodeY[j * w1 + i] = by + (1 - ti) * ly + ti * ry - cornersY;
        offsetX[j * w1 + i] = 0; offsetY[j * w1 + i] = 0;
        set[j * w1 + i] = i == 0 || j == 0 || i == C || j == R;
      }
    }
    // A coarse first sampling lets the finder check drop the candidate before the costly
    // refinement.
    sampleAll(w1);
    if (decoder.finderShare(R, C) < 0.85f) { why = "finder"; return false; }
    if (DmDecoder.PROF) WN[3]++;
    boolean done = rings(w1);
    if (DmDecoder.PROF) WT[3] += System.nanoTime() - tp;
    if (!done) { why = "time"; return false; }
    // The refined nodes are sampled again, overwriting the coarse values.
    return sampleAll(w1);
  }

  /**
   * Profiling nanoseconds and counts for raster, curves, tracks and rings. WN[0] counts runs past
   * the raster and WN[3] runs reaching the rings, which divide the printed averages.
   */
  static final long[] WT = new long[4];
  static final int[] WN = new int[4];
  static { if (DmDecoder.PROF) Runtime.getRuntime().addShutdownHook(new Thread() {
    @Override
    public void run() {
      System.err.printf("warp: calls %d raster %.3f ms curves %.3f ms tracks %.3f ms rings %.3f ms (%d reached rings)%n",
          WN[0], WT[0] / 1e6 / Math.max(1, WN[0]), WT[1] / 1e6 / Math.max(1, WN[0]),
          WT[2] / 1e6 / Math.max(1, WN[0]), WT[3] / 1e6 / Math.max(1, WN[3]), WN[3]);
    } }); }

  /** Sample each module on the bilinear quad, 5-point averaged, grayscale. */
  private boolean sampleAll(int w1) {
    for (int j = 0; j < R; j++) {
      for (int i = 0; i < C; i++) {
        // The centre is the mean of the cell's four nodes; ax and ay are the cell's mean width and
        // height.
        float cmx = (nodeX[j * w1 + i] + nodeX[j * w1 + i + 1] + nodeX[(j + 1) * w1 + i] + nodeX[(j + 1) * w1 + i + 1]) * 0.25f;
        float cmy = (nodeY[j * w1 + i] + nodeY[j * w1 + i + 1] + nodeY[(j + 1) * w1 + i] + nodeY[(j + 1) * w1 + i + 1]) * 0.25f;
        float ax = Math.abs(nodeX[j * w1 + i + 1] + nodeX[(j + 1) * w1 + i + 1] - nodeX[j * w1 + i] - nodeX[(j + 1) * w1 + i]) * 0.5f;
        float ay = Math.abs(nodeY[(j + 1) * w1 + i] + nodeY[(j + 1) * w1 + i + 1] - nodeY[j * w1 + i] - nodeY[j * w1 + i + 1]) * 0.5f;
        // The four outer samples sit 0.28 of the cell size from the centre, at least half a pixel
        // away; a 10-pixel cell samples 2.8 pixels off centre.
        float s = Math.max(0.5f, ax * 0.28f), sy = Math.max(0.5f, ay * 0.28f);
        decoder.vals[j * C + i] = 0.2f * (sampleGrid(cmx - s, cmy - sy) + sampleGrid(cmx + s, cmy - sy)
            + sampleGrid(cmx - s, cmy + sy) + sampleGrid(cmx + s, cmy + sy) + sampleGrid(cmx, cmy));
      }
    }
    return true;
  }

  /** Refines the interior nodes ring by ring from the border inwards, each from its already placed
   *  neighbours, then once more over all interior nodes with smoothed offsets; false when the
   *  decoder runs out of time. */
  private boolean rings(int w1) {
    // Example: R 12 and C 16 give six rings, the last being nodes 6 to 10 of row 6.
    int maxRing = (Math.min(R, C) + 1) / 2;
    for (int ring = 1; ring <= maxRing; ring++) {
      if (decoder.expired()) return false;
      // Only nodes on the ring's outline are refined, drawing only on already placed neighbours.
      // Marking happens after the whole ring, so nodes of one ring never feed each other and
      // visiting order does not matter.
      for (int j = ring; j <= R - ring; j++) {
        for (int i = ring; i <= C - ring; i++) {
          if (j != ring && j != R - ring && i != ring && i != C - ring) continue;
          ringNode(i, j, w1, true, 1.4f);
        }
      }
      for (int j = ring; j <= R - ring; j++) {
        for (int i = ring; i <= C - ring; i++) {
          if (j == ring || j == R - ring || i == ring || i == C - ring) set[j * w1 + i] = true;
        }
      }
    }
    // Pass 0 re-measures each interior node from all eight neighbours in raster order, so later
    // nodes see updated offsets. Pass 1 smooths the offsets and only then applies them.
    for (int pass = 0; pass < 2; pass++) {
      for (int j = 1; j < R; j++) {
        for (int i = 1; i < C; i++) {
          int id = j * w1 + i;
          if (pass == 0) { ringNode(i, j, w1, false, 1.4f); smoothX[id] = offsetX[id]; smoothY[id] = offsetY[id]; }
          else {
            // Centre counts twice, and border neighbours keep offset 0: offsets 6, 0, 0, 0, 0
            // become 2.
            smoothX[id] = (2 * offsetX[id] + offsetX[id - 1] + offsetX[id + 1] + offsetX[id - w1] + offsetX[id + w1]) / 6;
            smoothY[id] = (2 * offsetY[id] + offsetY[id - 1] + offsetY[id + 1] + offsetY[id - w1] + offsetY[id + w1]) / 6;
          }
        }
      }
      // Offsets are applied only here; every measurement so far used node plus offset on the
      // unrefined grid.
      if (pass == 1) for (int j = 1; j < R; j++) for (int i = 1; i < C; i++) {
        nodeX[j * w1 + i] += smoothX[j * w1 + i];
        nodeY[j * w1 + i] += smoothY[j * w1 + i];
      }
    }
    return true;
  }

  /** Moves one node by its neighbours' mean offset plus the measured edge phase around it. */
  private void ringNode(int i, int j, int w1, boolean setOnly, float scale) {
    int id = j * w1 + i;
    float sumX = 0, sumY = 0; int count = 0;
    for (int dj = -1; dj <= 1; dj++) for (int di = -1; di <= 1; di++) {
      int k = id + dj * w1 + di;
      if (di == 0 && dj == 0) continue;
      if (!setOnly || set[k]) { sumX += offsetX[k]; sumY += offsetY[k]; count++; }
    }
    if (count > 0) { sumX /= count; sumY /= count; }
    // The local pitch comes from the unrefined neighbouring nodes, so the node must be interior.
    float px = Math.abs(nodeX[id + 1] - nodeX[id - 1]) * 0.5f, py = Math.abs(nodeY[id + w1] - nodeY[id - w1]) * 0.5f;
    measure(nodeX[id] + sumX, nodeY[id] + sumY, px, py, scale, scale);
    // The new offset is the neighbours' mean plus the measured shift scaled by its coherence
    // weight.
    offsetX[id] = sumX + weightX * phaseX;
    offsetY[id] = sumY + weightY * phaseY;
  }

  private void measure(float cxn, float cyn, float dx, float dy, float sxy) { measure(cxn, cyn, dx, dy, sxy, 0.5f); }

  /** Phase and coherence weight of the vertical and horizontal edges in a window around a point. */
  private void measure(float cxn, float cyn, float dx, float dy, float sxy, float sx) {
    phaseX = 0; phaseY = 0; weightX = 0; weightY = 0;
    // Below 1.5 pixels per module, both weights stay zero.
    if (dx < 1.5f || dy < 1.5f) return;
    // Scaled so that one pitch is a full turn of the tables.
    float rx = 64 / dx, ry = 64 / dy;
    int minX = Math.max(1, Math.round(cxn - sx * dx)), maxX = Math.min(size - 2, Math.round(cxn + sx * dx) - 1);
    int minY = Math.max(1, (int) (cyn - sxy * dy)), maxY = Math.min(size - 2, (int) (cyn + sxy * dy) + 1);
    float dxc = 0, dxs = 0, dxm = 0;
    // The first window sums the horizontal gradient, which peaks at column edges, as phasors at
    // each pixel's x offset from the point, in turns of a pitch.
    for (int y = minY; y <= maxY; y++) { int r = size * y;
      for (int x = minX; x <= maxX; x++) {
        float m = Math.abs(luma[r + x + 1] - luma[r + x - 1]);
        // Adding 6400.5 keeps the argument positive so the cast rounds to nearest and the mask
        // wraps. Within the window the scaled offset stays far above -6400.
        int ai = (int) ((x + 0.5f - cxn) * rx + 6400.5f) & 63;
        dxc += COS[ai] * m; dxs += SIN[ai] * m; dxm += m; } }
    float dyc = 0, dys = 0, dym = 0;
    minX = Math.max(1, (int) (cxn - sxy * dx)); maxX = Math.min(size - 2, (int) (cxn + sxy * dx) + 1);
    minY = Math.max(1, Math.round(cyn - sx * dy)); maxY = Math.min(size - 2, Math.round(cyn + sx * dy) - 1);
    // The second window does the same along y with the vertical gradient; there the angle depends
    // on the row only.
    for (int y = minY; y <= maxY; y++) { int r = size * y; int ai = (int) ((y + 0.5f - cyn) * ry + 6400.5f) & 63;
      for (int x = minX; x <= maxX; x++) {
        float m = Math.abs(luma[r + x + size] - luma[r + x - size]);
        dyc += COS[ai] * m; dys += SIN[ai] * m; dym += m; } }
    if (dxm > 1e-3f) {
      // Coherence is the summed phasor's length over the summed magnitude. A coherence of 0.12
      // gives weight 0, and 0.37 or more gives weight 1.
      weightX = Math.max(0f, Math.min(1f, ((float) Math.sqrt(dxc * dxc + dxs * dxs) / dxm - COH_MIN) / 0.25f));
      // The mean angle in turns times the pitch gives the shift, so edges a quarter pitch to the
      // right give +0.25 pitch. The shift is clamped to 0.4 pitch either way.
      phaseX = Math.max(-0.4f * dx, Math.min(0.4f * dx, (float) (Math.atan2(dxs, dxc) / (2 * Math.PI)) * dx));
    }
    if (dym > 1e-3f) {
      weightY = Math.max(0f, Math.min(1f, ((float) Math.sqrt(dyc * dyc + dys * dys) / dym - COH_MIN) / 0.25f));
      phaseY = Math.max(-0.4f * dy, Math.min(0.4f * dy, (float) (Math.atan2(dys, dyc) / (2 * Math.PI)) * dy));
    }
  }

  private void uniform(float[] cx, float[] cy) {
    for (int i = 0; i <= C; i++) colX[i] = cx[0] + (cx[1] - cx[0]) * i / C;
    for (int j = 0; j <= R; j++) rowY[j] = cy[1] + (cy[2] - cy[1]) * j / R;
  }

  /** Subpixel height of a continuous curve at a coordinate along it. */
  private float curveAt(float[] cv, float pos) {
    // Sample k stands for raster line centre k+0.5: pos 10.75 gives i 10 and f 0.25. Beyond the
    // ends the end value holds, and one NaN neighbour yields the other sample.
    float p = pos - 0.5f;
    int i = (int) Math.floor(p);
    if (i < 0) i = 0;
    if (i > size - 2) i = size - 2;
    float f = Math.max(0f, Math.min(1f, p - i));
    float a = cv[i], b = cv[i + 1];
    if (Float.isNaN(a)) return b;
    if (Float.isNaN(b)) return a;
    return a + f * (b - a);
  }

  /** Bilinear luma at a raster point, clamped inside the raster. */
  private float sampleGrid(float x, float y) {
    // Clamping to pixel centres, and capping i and j at size-2, keeps all four pixels read inside
    // the raster.
    if (x < 0.5f) x = 0.5f; else if (x > size - 0.5f) x = size - 0.5f;
    if (y < 0.5f) y = 0.5f; else if (y > size - 0.5f) y = size - 0.5f;
    float px = x - 0.5f, py = y - 0.5f;
    int i = (int) px, j = (int) py;
    if (i > size - 2) i = size - 2;
    if (j > size - 2) j = size - 2;
    float fx = px - i, fy = py - j;
    int id = j * size + i;
    float top = luma[id] + (luma[id + 1] - luma[id]) * fx;
    return top + fy * (luma[id + size] + fx * (luma[id + size + 1] - luma[id + size]) - top);
  }

  /** Position of the first bright-to-dark edge met scanning in from one side along line i; NaN if none. */
  private float firstEdge(int side, int i) {
    int half = size / 2, depth = Math.max(1, Math.round(pitch * 0.45f));
    // An edge needs a drop of 0.45 of the gray range below the brightest value seen so far on the
    // line, within half the raster.
    float drop = range * 0.45f;
    float maxW = -1, prev = 0;
    for (int k = 0; k < half; k++) {
      int id = side == 0 ? k * size + i : side == 2 ? (size - 1 - k) * size + i
          : side == 3 ? i * size + k : i * size + size - 1 - k;
      float v = luma[id];
      if (v > maxW) maxW = v;
      // The pixel 0.45 pitch further in, capped before the middle, must also be below maxW minus
      // 0.7 of the drop; otherwise the scan goes on past this dip.
      if (k > 0 && v < maxW - drop) {
        int id2 = side == 0 ? Math.min(half - 1, k + depth) * size + i
            : side == 2 ? (size - 1 - Math.min(half - 1, k + depth)) * size + i
            : side == 3 ? Math.min(half - 1, k + depth) + size * i
            : i * size + size - 1 - Math.min(half - 1, k + depth);
        if (luma[id2] < maxW - 0.7f * drop) {
          // Subpixel crossing of the threshold between prev and v. With prev 200, v 100 and
          // threshold 160, f is 0.4, so at k 5 the edge is at 4.9; far sides are then mirrored.
          float f = prev - v > 1e-3f ? (prev - (maxW - drop)) / (prev - v) : 0.5f;
          float p = (k - 1) + Math.max(0f, Math.min(1f, f)) + 0.5f;
          return side == 0 || side == 3 ? p : size - p;
        }
      }
      prev = v;
    }
    return Float.NaN;
  }

  /** Cleans one border curve: a min-max closing towards the outside, a box smoothing, then the
   *  steady run around the middle with both ends continued on fitted lines; all NaN when the
   *  middle is missing or the run is too short. */
  private void close(float[] cv, boolean near) {
    // The opening window reaches 1.3 pitch each way, so inward excursions narrower than it are cut
    // back to the outer edge.
    int reach = Math.max(1, Math.round(pitch * 1.3f));
    float sign = near ? 1f : -1f;
    // A minimum, then a maximum, over the same window on sign-mirrored values. NaNs are skipped,
    // and a window holding only NaN gives NaN.
    for (int i = 0; i < size; i++) {
      float best = Float.MAX_VALUE;
      for (int k = Math.max(0, i - reach); k <= Math.min(size - 1, i + reach); k++)
        if (!Float.isNaN(cv[k]) && cv[k] * sign < best) best = cv[k] * sign;
      tmp[i] = best;
    }
    for (int i = 0; i < size; i++) {
      float best = -Float.MAX_VALUE;
      for (int k = Math.max(0, i - reach); k <= Math.min(size - 1, i + reach); k++)
        if (tmp[k] != Float.MAX_VALUE && tmp[k] > best) best = tmp[k];
      tmp2[i] = best != -Float.MAX_VALUE ? best * sign : Float.NaN;
    }
    int bw = Math.max(1, Math.round(pitch * 0.5f));
    for (int i = 0; i < size; i++) {
      float s = 0; int cnt = 0;
      for (int k = Math.max(0, i - bw); k <= Math.min(size - 1, i + bw); k++)
        if (!Float.isNaN(tmp2[k])) { s += tmp2[k]; cnt++; }
      tmp[i] = cnt > 0 && !Float.isNaN(tmp2[i]) ? s / cnt : Float.NaN;
    }
    // The steady run around the middle; beyond it the curve follows a line fitted to each end.
    int runLo = Math.max(0, (int) (size * 0.14285715f + pitch * 2));
    int runHi = Math.min(size - 1, (int) (size - size * 0.14285715f - pitch * 2));
    int mid = size / 2;
    int w = Math.max(3, Math.round(pitch * 3));
    if (Float.isNaN(tmp[mid])) { Arrays.fill(cv, 0, size, Float.NaN); return; }
    int lo = mid;
    while (lo > runLo && !Float.isNaN(tmp[lo - 1]) && Math.abs(tmp[lo - 1] - tmp[lo]) < pitch * 0.5f) lo--;
    int hi = mid;
    while (hi < runHi && !Float.isNaN(tmp[hi + 1]) && Math.abs(tmp[hi + 1] - tmp[hi]) < pitch * 0.5f) hi++;
    int usable = hi - lo;
    // A missing middle, or a run of under two pitches, rejects the whole curve.
    if (usable < pitch * 2) { Arrays.fill(cv, 0, size, Float.NaN); return; }
    int gw = Math.min(w, usable);
    // A least-squares line through gw+1 samples at each end of the run continues the curve
    // outwards. A degenerate fit falls back to a flat line at the mean.
    for (int side = 0; side < 2; side++) {
      int a0 = side == 0 ? lo : hi - gw, a1 = side == 0 ? lo + gw : hi;
      double sx = 0, sy = 0, sxx = 0, sxy = 0, cnt = 0;
      for (int x = a0; x <= a1; x++) { sx += x; sy += tmp[x]; sxx += (double) x * x; sxy += (double) x * tmp[x]; cnt++; }
      double denom = sxx * cnt - sx * sx;
      double a = denom > 1e-9 ? (sxy * cnt - sx * sy) / denom : 0, b = (sy - a * sx) / cnt;
      if (side == 0) for (int x = 0; x < lo; x++) tmp[x] = (float) (b + a * x);
      else for (int x = hi + 1; x < size; x++) tmp[x] = (float) (b + a * x);
    }
    System.arraycopy(tmp, 0, cv, 0, size);
  }

  /** Counts the modules of the timing track inside the right border; fills rowY with its edges. */
  private int trackRight(float y0, float y1, float half, float my) {
    int maxRow = prof.length;
    // Two samples per pixel of span, at most 448 and at least 16, read half a pitch inside the
    // right curve.
    int sn = Math.min(maxRow, (int) ((y1 - y0) * 2));
    if (sn < 16) return -1;
    for (int r = 0; r < sn; r++) {
      float yy = y0 + (r + 0.5f) * (y1 - y0) / sn;
      float rc = curveAt(rightCurve, yy);
      if (Float.isNaN(rc)) return -1;
      prof[r] = (byte) (sampleGrid(rc - half, yy) + 0.5f);
    }
    // Expected module length in samples is my*sn/(y1-y0): span 100, sn 200 and my 7 give 14.
    int n = count(sn, my * 2 * sn / ((y1 - y0) * 2));
    if (n < 0) return -1;
    // n crossings bound n+1 modules; they fill rowY entries 1 to n in raster y.
    for (int k = 0; k < n; k++) rowY[k + 1] = y0 + edges[k] * (y1 - y0) / sn;
    return n + 1;
  }

  /** Counts the modules of the timing track inside the top border; fills colX with its edges. */
  private int trackTop(float x0, float x1, float half, float mx) {
    int maxCol = prof.length;
    int sn = Math.min(maxCol, (int) ((x1 - x0) * 2));
    if (sn < 16) return -1;
    for (int c = 0; c < sn; c++) {
      float xx = x0 + (c + 0.5f) * (x1 - x0) / sn;
      float rc = curveAt(topCurve, xx);
      if (Float.isNaN(rc)) return -1;
      prof[c] = (byte) (sampleGrid(xx, rc + half) + 0.5f);
    }
    int n = count(sn, mx * 2 * sn / ((x1 - x0) * 2));
    if (n < 0) return -1;
    for (int k = 0; k < n; k++) colX[k + 1] = x0 + edges[k] * (x1 - x0) / sn;
    return n + 1;
  }

  /** Walk one profile to its crossings and admit them only as a plausible uniform track count. */
  private int count(int sn, float step0) {
    // minD is a fifth of the gray range, at least 6.
    int minD = (int) Math.max(range / 5, 6);
    int n = edgeCtx.trackEdges(prof, 0, 1, sn, minD, edges);
    // Crossings within 0.4 module of either end are dropped.
    float guard = step0 * 0.4f;
    int lo = 0, hi = n;
    while (lo < hi && edges[lo] < guard) lo++;
    while (hi > lo && edges[hi - 1] > sn - guard) hi--;
    if (lo > 0) System.arraycopy(edges, lo, edges, 0, hi - lo);
    n = hi - lo;
    // An odd count from 7 to 143 means an even module count from 8 to 144.
    if (n < 7 || n > 143 || (n & 1) == 0) return -1;
    float u = (float) sn / (n + 1);
    float last = 0;
    for (int t = 0; t <= n; t++) {
      float e = t == n ? sn : edges[t];
      // Every gap, including the first from 0 and the last to sn, must lie within 0.4 to 1.9 of
      // the even spacing. With sn 200 and n 13, u is about 14.3 and gaps may run from 5.7 to 27.1.
      if (e - last < u * 0.4f || e - last > u * 1.9f) return -1;
      last = e;
    }
    return n;
  }

  /** Slides the inner grid lines along one border by the phase of the edge energy in a band beside
   *  the curve, working inwards from both ends; lines stay at least 0.3 pitch apart. */
  private void slide(float[] g, int cells, float[] cv, boolean horiz, float lo, float hi, float step) {
    int c = cells / 2;
    float[] dsp = this.dsp;
    dsp[0] = 0; dsp[cells] = 0;
    for (int j = 1; j < cells; j++) {
      int xl = j <= c ? j : cells - (j - c);
      float guess = g[xl] + (j <= c ? dsp[xl - 1] : dsp[xl + 1]);
      float ctr = curveAt(cv, guess);
      // Where the curve is missing, the line inherits its neighbour's displacement.
      if (Float.isNaN(ctr)) { dsp[xl] = (j <= c ? dsp[xl - 1] : dsp[xl + 1]); continue; }
      float span = 1.4f * step;
      int s0 = Math.max(1, (int) (guess - span)), s1 = Math.min(size - 2, (int) (guess + span) + 1);
      int c0 = Math.max(1, (int) (ctr + Math.min(lo, hi))), c1 = Math.min(size - 2, (int) (ctr + Math.max(lo, hi)) + 1);
      float sa = 64f / step;
      float vc = 0, vs = 0, vm = 0;
      for (int s = s0; s <= s1; s++) {
        float acc = 0;
        // Each position along the border is one phasor weighted by the edge strength summed across
        // the band. Top and bottom use the horizontal gradient, left and right the vertical one.
        int ai = (int) ((s + 0.5f - guess) * sa + 6400.5f) & 63;
        for (int ch = c0; ch <= c1; ch++) {
          int idx = horiz ? ch * size + s : s * size + ch;
          float e = horiz ? Math.abs(luma[idx + 1] - luma[idx - 1]) : Math.abs(luma[idx + size] - luma[idx - size]);
          acc += e;
        }
        vc += COS[ai] * acc; vs += SIN[ai] * acc; vm += acc;
      }
      // The phase counts only above the coherence floor; one turn maps to one step.
      float delr = vm > 1e-3f && Math.sqrt(vc * vc + vs * vs) > vm * COH_MIN
          ? (float) (Math.atan2(vs, vc) / (2 * Math.PI)) * step : 0f;
      dsp[xl] = (j <= c ? dsp[xl - 1] : dsp[xl + 1]) + delr;
    }
    for (int t = 1; t < cells; t++) g[t] += dsp[t];
    // Working forwards keeps the lines in order at least 0.3 step apart; with step 7, the least
    // gap is 2.1 pixels.
    for (int t = 1; t < cells; t++) if (g[t] < g[t - 1] + 0.3f * step) g[t] = g[t - 1] + 0.3f * step;
  }

}

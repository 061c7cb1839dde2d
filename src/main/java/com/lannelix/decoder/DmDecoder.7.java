package com.lannelix.decoder;

import java.util.Locale;

public final class DmDecoder implements SymbolDecoder {

  static boolean debug;
  static final boolean STAT;
  static final boolean FORCE_WARP;
  static final float T_BORDER, T_WBORDER, T_SOLID, T_CLOCK, T_ORIENT;
  static final int T_WARP;
  // gates for reporting a located but unread symbol
  static float UNREAD_BORDER, UNREAD_SHARE, UNREAD_TOTAL;
  // module grey estimate and the dark / bright grey levels of the crop
  float mGrey, gLo, gHi;

  // tryQuad reusable scratch
  private final float[] quad = new float[8];
  private final float[] rq = new float[8]; // refine-intersection output scratch
  private final byte[] prof = new byte[2048];
  private final float[] edges = new float[1024];
  private final float[] topE = new float[1024];
  private final float[] rightE = new float[1024];
  private final LineFit[] lines = { new LineFit(), new LineFit(), new LineFit(), new LineFit() };
  private final Homography hn = new Homography();
  private final float[] sx4 = {0f, 1f, 1f, 0f}, sy4 = {0f, 0f, 1f, 1f}, dx4 = new float[4], dy4 = new float[4];
  private final byte[] topP = new byte[2048];

  // multi-hypothesis grid sizes
  private final int[] hypR = new int[24], hypC = new int[24];
  private final float[] hypS = new float[24];
  // grid state
  private FrameContext ctx;
  private float wsigma, modPx;
  private float hsc;
  private float wsc, wox, woy; // crop pixels to frame pixels: p * wsc + offset
  private boolean inv, roughL;
  private float stSolid, stClock, stShare; // chosen orientation's signals
  private float altD, altL; // clock scores of the last corrBoth
  private int corrND, corrNL; // module counts of the last corrBoth
  private int medN, nProf, nTop, nRight, nWarp;
  private DmWarp warp;
  private final byte[] prof2 = new byte[2048];

  /** The quad picker: checks the rough outline for an L of solid sides,
   * refines the four side lines, scores the orientation by solid and clock
   * sides, counts modules along the clock sides and tries the best grid
   * size hypotheses; falls back to the warp and the blur paths.
   * Returns the decoded code or null. */
  private Result tryQuad() {
    // orient the quad (positive cross sum), compute center
    float cross = 0, cx = 0, cy = 0;
    for (int i = 0; i < 4; i++) {
      int j = (i + 1) & 3;
      // This sums twice the signed area (shoelace). A negative sum means the corners run the other
      // way.
      cross += quad[2 * i] * quad[2 * j + 1] - quad[2 * j] * quad[2 * i + 1];
      cx += quad[2 * i] * .25f;
      cy += quad[2 * i + 1] * .25f;
    }
    // Swapping corners 1 and 3 reverses the winding while 0 and 2 stay put. The center is
    // unchanged.
    if (cross < 0) { // swap corners 1 and 3
      float tx = quad[2], ty = quad[3];
      quad[2] = quad[6]; quad[3] = quad[7]; quad[6] = tx; quad[7] = ty;
    }
    // A doubled area below 128 is less than 64 square pixels, too small to read. The swap does not
    // change the absolute value.
    if (Math.abs(cross) < 128) return null;
    // skip a quad whose center, in frame pixels, is claimed by another finder
    if (ctx.anyClaims()
        && (ctx.claimedByOther(1, cx * wsc + wox,
            wsc * cy + woy) & 7) != 0) return null;
    if (debug)
      System.err.printf("dm rough %.1f,%.1f %.1f,%.1f %.1f,%.1f %.1f,%.1f%n",
          quad[0], quad[1], quad[2], quad[3], quad[4], quad[5], quad[6], quad[7]);

    float range = gHi - gLo;
    int track0 = (int) Math.max(range / 5f, 3f * wsigma + 3);
    int[] edgeN = new int[4], corrD = new int[4], corrL = new int[4];
    float[] solid = new float[4], sls = new float[4];
    float[] nxx = new float[4], nyy = new float[4];
    float[] clockD = new float[4], clockL = new float[4];
    float dThr = Math.max(3f * wsigma + 4f, 0.12f * range);
    float offInside = Math.max(2.5f, 1.5f * hsc / wsc);
    float offOutside = Math.max(3f, 2f * hsc / wsc);
    // darkness predicate per side: a solid side is dark just inside and
    // brighter just outside
    for (int s = 0; s < 4; s++) {
      int j = (s + 1) & 3;
      float ax = quad[2 * s], ay = quad[2 * s + 1];
      float bx = quad[2 * j] - ax, by = quad[2 * j + 1] - ay;
      float len = (float) Math.sqrt(bx * bx + by * by);
      if (len < 8) return null;
      float nx = -by / len, ny = bx / len;
      // One sample per 3 pixels, clamped to 8..48. A 60 px side gives 20.
      int M = Math.max(8, Math.min(48, (int) (len / 3f)));
      int pass = 0;
      for (int i = 0; i < M; i++) {
        // Samples span t = 0.06..0.94 so the corners are skipped. For M = 20 the first sample is
        // at t = 0.082.
        float t = 0.06f + 0.88f * (i + 0.5f) / M;
        float px = ax + bx * t, py = ay + by * t;
        float outer = g(px - nx * offOutside, py - ny * offOutside);
        float inner = g(px + nx * offInside, py + ny * offInside);
        if (outer - inner > dThr) pass++;
      }
      // This maps the passing fraction to -1..1. Zero means half the samples looked solid.
      solid[s] = pass * 2f / M - 1f;
    }
    // two neighbouring solid sides make the L
    boolean anyLR = false;
    for (int s = 0; s < 4; s++)
      if (solid[s] > 0 && solid[(s + 1) & 3] > 0)
        anyLR = true;
    if (!anyLR) {
      if (debug)
        System.err.printf("dm quad: no L on the rough outline (%.2f %.2f %.2f %.2f)%n",
            solid[0], solid[1], solid[2], solid[3]);
      return null;
    }
    // roughL stays set even if the later steps reject the quad.
    roughL = true;
    long t1 = System.nanoTime();
    // first pass refines the side lines from the rough quad, second pass
    // re-checks the refined quad
    for (int pass = 0; pass < 2; pass++) {
      for (int s = 0; s < 4; s++) {
        int j = (s + 1) & 3;
        float ax = quad[2 * s], ay = quad[2 * s + 1];
        float bx = quad[2 * j] - ax, by = quad[2 * j + 1] - ay;
        float len = (float) Math.sqrt(bx * bx + by * by);
        if (len < 8) return null;
        sls[s] = len;
        float ux = bx / len, uy = -(by / len);
        float vpx = cx - ax, vpy = cy - ay;
        float sgn = vpx * uy + vpy * ux; // the center must lie on the inner side
        // A center outside any side's inner half-plane means a crossed or badly bent quad.
        if (sgn < 0) return null;
        nxx[s] = uy; nyy[s] = ux; // inward normal of the side
        if (pass == 0) {
          lines[s].through(ax, ay, quad[2 * j], quad[2 * j + 1]);
          refineSide(ax, ay, quad[2 * j], quad[2 * j + 1], uy, ux, 0f, lines[s], range);
        }
      }
      // re-intersect the four refined lines into the quad corners
      if (pass == 0) {
        for (int c = 0; c < 4; c++)
          if (!LineFit.intersect(lines[(c + 3) & 3], lines[c], rq, 2 * c)) return null;
        System.arraycopy(rq, 0, quad, 0, 8);
      }
    }
    tm(9, t1);
    t1 = System.nanoTime();
    for (int i = 0; i < 4; i++) { dx4[i] = quad[2 * i]; dy4[i] = quad[2 * i + 1]; }
    if (!hn.fit(sx4, sy4, dx4, dy4, null, 4)) return null;
    // orientation: two solid sides meeting in a corner, the clock sides
    // opposite them; a second pass re-profiles one ambiguous clock side
    // with a finer blur
    int besti = -1;
    // A total must beat T_ORIENT to count at all.
    float best = T_ORIENT;
    int recheck = -1;
    // Pass 1 runs only when pass 0 found no orientation.
    for (int pass = 0; pass < 2 && besti < 0; pass++) {
      if (pass == 1) {
        for (int i = 0; i < 4 && recheck < 0; i++) {
          int j = (i + 2) & 3, kk = (i + 3) & 3;
          // Pass 1 needs both solid sides at 0.5 or more and exactly one strong clock side. The
          // weak one is re-profiled.
          boolean bi2 = solid[i] < 0.5f, bj = solid[(i + 1) & 3] < 0.5f;
          if (bi2 || bj) continue;
          boolean dj = clockD[j] >= 0.6f;
          boolean lk = clockL[kk] >= 0.6f;
          if (dj != lk) {
            recheck = dj ? kk : j;
          }
        }
        if (recheck < 0) break;
      }
      for (int side = 0; side < 4; side++) {
        if (pass == 1 && side != recheck) continue;
        float avgLen = 0.5f * (sls[(side + 1) & 3] + sls[(side + 3) & 3]);
        // Pass 0 blurs by 0.45 of the module grey estimate, clamped to 1.3..4. Pass 1 uses a finer
        // 0.16, at least 1.
        float sg = pass == 0 ? Math.max(1.3f, Math.min(4f, 0.45f * mGrey)) : Math.max(1f, 0.16f * mGrey);
        float sigAtHit = sg / avgLen, sigOut = -2.5f / avgLen;
        // Two samples per pixel, clamped to 16..512. A 100 px side gives 200.
        int M = Math.max(16, Math.min(512, (int) (2f * sls[side])));
        int pass2 = 0;
        sideProfile(side, sigOut, M);
        // The second sideProfile call overwrites prof, so the outside-blur profile is kept in
        // prof2. M is at most 512, so it fits both 2048-byte buffers.
        System.arraycopy(prof, 0, prof2, 0, M);
        sideProfile(side, sigAtHit, M);
        for (int i = 0; i < M; i++)
          if ((prof2[i] & 0xff) - (prof[i] & 0xff) > dThr) pass2++;
        float brScore = 2f * pass2 / M - 1f;
        int nEdges = ctx.trackEdges(prof, 0, 1, M, track0, edges);
        corrBoth(prof, M, (int) (sls[side] / 1.8f));
        // In pass 1 the recheck replaces the side's scores only if its clock score is stronger.
        if (pass == 0 || Math.max(altD, altL) > Math.max(clockD[side], clockL[side])) {
          solid[side] = brScore;
          edgeN[side] = nEdges;
          clockD[side] = altD;
          clockL[side] = altL;
          corrD[side] = corrND;
          corrL[side] = corrNL;
        }
      }
      if (pass == 0) tm(10, t1);
      boolean anyLR2 = false;
      for (int s = 0; s < 4; s++)
        if (solid[s] > 0.2f && solid[(s + 1) & 3] > 0.2f)
          anyLR2 = true;
      if (!anyLR2) {
        if (debug)
          System.err.printf("dm quad: no L (%.2f %.2f %.2f %.2f)%n",
              solid[0], solid[1], solid[2], solid[3]);
        return null;
      }
      for (int i = 0; i < 4; i++) {
        // Corner i takes sides i and i+1 as solid and the opposite sides i+2 and i+3 as clocks.
        int j = (i + 2) & 3, k = (i + 3) & 3;
        // a clock side with many tracked edges counts as half a clock
        float fj = Math.max(clockD[j], edgeN[j] >= 7 ? 0.5f : 0f);
        float fk = Math.max(clockL[k], edgeN[k] >= 7 ? 0.5f : 0f);
        float si = solid[i], sn = solid[(i + 1) & 3];
        float tot = si + sn + fj + fk;
        // both solid sides and both clock sides must pass their gates
        if (Math.min(si, sn) < T_SOLID) continue;
        if (Math.min(fj, fk) < T_CLOCK) continue;
        if (tot > best) {
          best = tot;
          besti = i;
          stSolid = Math.min(si, sn);
          stClock = Math.min(fj, fk);
        }
      }
    }
    if (debug)
      System.err.printf("dm quad %.1f,%.1f %.1f,%.1f %.1f,%.1f %.1f,%.1f inv=%b edges=%d,%d,%d,%d solid=%.2f,%.2f,%.2f,%.2f clockD=%.2f,%.2f,%.2f,%.2f clockL=%.2f,%.2f,%.2f,%.2f L=%d (%.2f)%n",
          quad[0], quad[1], quad[2], quad[3], quad[4], quad[5], quad[6], quad[7],
          inv, edgeN[0], edgeN[1], edgeN[2], edgeN[3], solid[0], solid[1], solid[2], solid[3],
          clockD[0], clockD[1], clockD[2], clockD[3], clockL[0], clockL[1], clockL[2], clockL[3], besti, best);
    if (besti < 0) {
      // no orientation: with at least three solid sides try the blurry-code path
      int nSolid = 0;
      for (int s = 0; s < 4; s++)
        if (solid[s] >= 0.5f) nSolid++;
      // blurPath gets the mean of the four side lengths.
      return nSolid >= 3 ? blurPath((sls[0] + sls[1] + sls[2] + sls[3]) * 0.25f) : null;
    }
    int li = (besti + 1) & 3, lj = (besti + 2) & 3, lk = (besti + 3) & 3;
    // a strong clock side takes its correlated module count
    if (clockD[lj] > 0.5f) {
      int eN = corrD[lj];
      // A correlated count of N modules stands for N-1 edges.
      if (eN > 0) edgeN[lj] = eN - 1;
    }
    if (clockL[lk] > 0.5f) {
      int eN = corrL[lk];
      if (eN > 0) edgeN[lk] = eN - 1;
    }
    // module pitch = side length / module count of each clock side
    float fLj = sls[lj] / (edgeN[lj] + 1), fLk = sls[lk] / (edgeN[lk] + 1);
    // refine every side again with the module pitch as a hint
    for (int side = 0; side < 4; side++) {
      int j = (side + 1) & 3;
      // Sides besti and lj take the pitch hint fLk; the other two take fLj.
      float sm = side == besti || side == lj ? fLk : fLj;
      lines[side].through(quad[2 * side], quad[2 * side + 1], quad[2 * j], quad[2 * j + 1]);
      refineSide(quad[2 * side], quad[2 * side + 1], quad[2 * j],
          quad[2 * j + 1], nxx[side], nyy[side], sm, lines[side], range);
    }
    for (int c = 0; c < 4; c++)
      if (!LineFit.intersect(lines[(c + 3) & 3], lines[c], rq, 2 * c)) return null;
    // unit square corners in symbol order, starting at the clock corner
    dx4[0] = rq[2 * lj]; dy4[0] = rq[2 * lj + 1];
    dx4[1] = rq[2 * lk]; dy4[1] = rq[2 * lk + 1];
    dx4[2] = rq[2 * besti]; dy4[2] = rq[2 * besti + 1];
    dx4[3] = rq[2 * li]; dy4[3] = rq[2 * li + 1];
    if (!hn.fit(sx4, sy4, dx4, dy4, null, 4)) return null;
    // count modules along the two clock sides, keeping half a module off the ends
    float lo = Math.min(0.0625f, Math.min(fLj, fLk) * 0.5f / sls[lk]);
    float hi = 1f - Math.min(0.0625f, Math.min(fLj, fLk) * 0.5f / sls[lj]);
    nTop = track(true, lo, sls[lj], track0, topE);
    int medTop = medN;
    // The right-side track below overwrites prof and medN, so the top profile and median are saved
    // first.
    System.arraycopy(prof, 0, topP, 0, nProf);
    int nProfTop = nProf;
    int mRight = nRight = track(false, hi, sls[lk], track0, rightE);
    int medRight = medN;
    // Modules = tracked edges + 1.
    int countR = mRight + 1, countC = nTop + 1;
    int cR = corrN(prof, nProf, false), cT = corrN(topP, nProfTop, true);
    if (debug)
      System.err.printf("dm refined %.1f,%.1f %.1f,%.1f %.1f,%.1f %.1f,%.1f counted %dx%d correlated %dx%d median %dx%d%n",
          dx4[0], dy4[0], dx4[1], dy4[1], dx4[2], dy4[2], dx4[3], dy4[3],
          countR, countC, cR, cT, medRight, medTop);
    // grid size hypotheses, sorted by border score
    int nH = 0;
    for (DmSpec sp : DmSpec.ALL)
      for (int o = 0; o < 2; o++) {
        // o = 1 tries the transposed size.
        int rws = o == 0 ? sp.rows : sp.cols, cls = o == 0 ? sp.cols : sp.rows;
        if (o == 1 && rws == cls) continue; // transpose of itself
        boolean okR = rws == cR || rws == medRight || Math.abs(rws - countR) <= 2;
        boolean okC = cls == cT || cls == medTop || Math.abs(cls - countC) <= 2;
        // A square size needs only one of its two counts to agree.
        if (!((okR && okC) || (rws == cls && (okR || okC)))) continue;
        // Hypotheses beyond the 24 slots are dropped.
        if (nH == hypR.length) continue;
        // Sides 200 and 180 px with 18 rows and 20 columns give min(10, 10) = 10 px.
        modPx = Math.min(sls[lj] / cls, sls[lk] / rws);
        // Each module off the counted size costs 0.01 of border score.
        float sc = border(rws, cls) - 0.01f * (Math.abs(rws - countR) + Math.abs(cls - countC));
        int k = nH++;
        // Insertion sort keeps hypS descending. Ties stay in arrival order.
        while (k > 0 && hypS[k - 1] < sc) {
          hypS[k] = hypS[k - 1]; hypR[k] = hypR[k - 1]; hypC[k] = hypC[k - 1];
          k--;
        }
        hypS[k] = sc; hypR[k] = rws; hypC[k] = cls;
      }
    // Only the best three are tried. Since the list is sorted, the first one below T_BORDER ends
    // the loop.
    for (int h = 0; h < nH && h < 3; h++) {
      if (debug)
        System.err.printf("dm hypothesis %dx%d border=%.2f%n", hypR[h], hypC[h], hypS[h]);
      if (hypS[h] < T_BORDER) break;
      modPx = Math.min(sls[lj] / hypC[h], sls[lk] / hypR[h]);
      long t2 = System.nanoTime();
      Result r = tryGrid(hypR[h], hypC[h]);
      tm(7, t2);
      if (r != null && STAT)
        System.err.printf("dmstat solid=%.2f clock=%.2f total=%.2f border=%.2f finder=%.2f hyp=%d%n",
            stSolid, stClock, best, hypS[h], stShare, h);
      // With FORCE_WARP a grid result is dropped so the warp path still runs.
      if (r != null && !FORCE_WARP) return r;
      if (ctx.expired()) return null;
    }
    // bR and bC stay 0 when no size hypothesis was found.
    int bR = nH > 0 ? hypR[0] : 0, bC = nH > 0 ? hypC[0] : 0;
    if (bC > 0) {
      if (FrameContext.evLog != null) {
        float[] q8 = new float[8];
        for (int i = 0; i < 4; i++) {
          // These map the refined corners back to frame pixels.
          q8[2 * i] = dx4[i] * wsc + wox;
          q8[2 * i + 1] = dy4[i] * wsc + woy;
        }
        FrameContext.ev("D", q8, String.format(Locale.ROOT,
            "total=%.2f solid=%.2f clock=%.2f border=%.2f share=%.2f size=%dx%d mod=%.1f",
            best, stSolid, stClock, hypS[0], stShare, bR, bC, Math.min(fLj, fLk) * wsc));
      }
      // a well-located symbol that did not decode
      if (hypS[0] >= UNREAD_BORDER && stShare >= UNREAD_SHARE
          && best >= UNREAD_TOTAL) noteUnread(null);
    }
    // warped path for a reliable orientation and grid size
    if (nWarp < T_WARP && !ctx.expired() && stClock >= 0.5f && best >= 2.6f
        && bC > 0 && hypS[0] >= T_WBORDER) {
      nWarp++;
      if (warp == null) warp = new DmWarp(this);
      long t2 = System.nanoTime();
      if (STAT) System.err.printf(
          "dmstat warptry=1 solid=%.2f clock=%.2f total=%.2f border=%.2f%n",
          stSolid, stClock, best, bC > 0 ? hypS[0] : -1f);
      boolean ok = warp.run((sls[0] + sls[1] + sls[2] + sls[3]) * 0.25f,
          Math.min(fLj, fLk), bR, bC);
      if (debug) System.err.println("dm warp " + (ok ? warp.R + "x" + warp.C : "failed: " + warp.why));
      Result r = ok ? decodeSampled(warp.R, warp.C) : null;
      tm(11, t2);
      if (r != null && STAT)
        System.err.printf("dmstat warp=1 solid=%.2f clock=%.2f total=%.2f border=%.2f finder=%.2f hyp=9%n",
            stSolid, stClock, best, bC > 0 ? hypS[0] : -1f, stShare);
      if (r != null) return r;
    }
    // restore the homography for the blurPath fallback
    if (!hn.fit(sx4, sy4, dx4, dy4, null, 4)) return null;
    float sideGuess2 = (sls[0] + sls[1] + sls[2] + sls[3]) * 0.25f;
    return blurPath(sideGuess2);
  }

}

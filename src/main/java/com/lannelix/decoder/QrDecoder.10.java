package com.lannelix.decoder;

import java.util.List;

final class QrDecoder implements SymbolDecoder {

  static boolean debug = false;
  static long stReg;
  // Minimum function-pattern score for a registered frame.
  static float TRK_FP = 0.65f;
  static boolean NO_TRACKS = false;
  // Minimum registration score (weighted NCC of per-module mean levels).
  static float REG_MIN;
  // Sum weight per module that maps to full confidence.
  static float TRK_CONF;

  private boolean costly;
  private FrameContext ctx;
  private boolean gridOn;
  private LumaImage im;
  private boolean inv;
  private float mapU;
  private float mapV;
  private int meshK;
  private float offX;
  private float offY;
  private boolean roiOk;
  private float scale;
  private float tmScore;
  boolean trkDbg;
  private int miss = -1;
  private final Homography H = new Homography();
  private byte[] bitR = new byte[0];
  private byte[] confR = new byte[0];
  private byte[] gOut = new byte[0];

  // Working buffers: tracks, per-module bits and confidences, registration anchors.
  private final QrTracks trk = new QrTracks();
  /**
   * 31329 is 177 × 177, the module count of the largest QR symbol (version 40), so any dimension
   * fits without reallocation.
   */
  private final byte[] bit = new byte[31329];
  private final byte[] conf = new byte[bit.length];
  private float[] rbx = new float[0], rby = new float[0], rm = new float[0], rw = new float[0];
  private float[] cbx = new float[0], cby = new float[0], cm = new float[0], cw = new float[0];

  /**
   * Returns a score in [-1, 1], or -1 when no unsaturated weight remains or either level set has
   * no variance.
   */
  private double regEval(
      float[] bx,
      float[] by,
      float[] bm,
      float[] wm,
      int count,
      float cx,
      float cy,
      float tx,
      float ty,
      float theta,
      float scale,
      LumaImage plane,
      boolean invert) {
    // Anchors are rotated and scaled about (cx, cy), then shifted by (tx, ty);
    // the score is the weighted NCC of sampled level vs expected level.
    float cosT = (float) Math.cos(theta) * scale;
    float sinT = (float) Math.sin(theta) * scale;
    double sw = 0;
    double sl = 0;
    double ssl = 0;
    double sp = 0;
    double spp = 0;
    double slp = 0;
    for (int i = 0; i < count; i++) {
      float ux = bx[i] - cx;
      float uy = by[i] - cy;
      float level = FrameContext.sample(plane, cx + cosT * ux - sinT * uy + tx, cy + ux * sinT + uy * cosT + ty);
      if (level >= 249f || level <= 3f) continue; // skip saturated samples
      double p = bm[i];
      double w = wm[i];
      sw += w;
      sl += w * level;
      ssl += w * level * level;
      sp += w * p;
      spp += w * p * p;
      slp += w * level * p;
    }
    if (sw <= 0) return -1;
    double cov = slp - sl * sp / sw;
    double vl = ssl - sl * sl / sw;
    double vp = spp - sp * sp / sw;
    if (vl <= 1e-6 || vp <= 1e-6) return -1;
    double ncc = cov / Math.sqrt(vl * vp);
    // Under normal polarity a good match correlates negatively.
    return invert ? ncc : -ncc;
  }

  /** Whether a live track may be followed in this frame. */
  @Override
  public boolean hasTracks(FrameContext ctx) {
    // Tracking applies only under a tight time budget, on non-still input, and when some track can
    // continue in this frame.
    return !NO_TRACKS
        && ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS
        && !ctx.still
        && trk.any(ctx);
  }

  private Result combine(QrSpec.Layout layout) {
    // 77 = 17 + 4 × 15, so symbols above version 15 are never tracked.
    if (layout.dim > 77) return null;
    // A frame sampled with misses counts only if its template score reached 0.75.
    if (miss >= 0 && tmScore < 0.75f) return null;
    trk.sync(ctx);
    // Module size in level-0 pixels, since sampling ran at this scale.
    float m = moduleSize(layout.dim) * scale;
    float imgcx = layout.dim * 0.5f;
    map(imgcx, imgcx);
    float px = mapU * scale + offX;
    float py = mapV * scale + offY;
    float size = m * layout.dim;
    if (!softFrame(layout)) {
      if (debug) {
        System.err.println("  track: soft frame rejected");
      }
      return null;
    }
    QrTracks.Track t = trk.match(ctx, layout, px, py, size);
    if (t == null) {
      t = trk.create(ctx, layout.dim, px, py, size);
    } else if (t.last == ctx.frame) {
      // This frame was already added to the track.
      if (debug) {
        System.err.println("  track: same frame");
      }
      return null;
    }
    trk.add(ctx, t, px, py, size);
    storeH(t);
    if (debug) {
      System.err.printf(
          "  track add dim=%d n=%d frameW=%.2f corr=%.2f at (%.0f,%.0f)%n",
          layout.dim, t.n, trk.frameW, trk.lastCorr, px, py);
    }
    return accumulatedDecode(layout, t);
  }

  /** Decode a track's weighted module evidence; side effect: track.live. */
  private Result accumulatedDecode(QrSpec.Layout layout, QrTracks.Track t) {
    int dim = layout.dim;
    int modules = dim * dim;
    // One frame alone adds nothing over the direct decode.
    if (t.n < 2) return null;
    // |sum| equal to TRK_CONF × wTot maps to 255; with TRK_CONF 0.5 and wTot 4, |sum| 2 gives full
    // confidence.
    float decideW = 255f / (TRK_CONF * t.wTot);
    float[] sum = t.sum;
    for (int i = 0; i < modules; i++) {
      float s = sum[i];
      // A sum of exactly zero reads as 0.
      bit[i] = (byte) (s > 0 ? 1 : 0);
      float c = Math.abs(s) * decideW;
      // Clamped to 255; readers mask with 0xFF because the byte is signed.
      conf[i] = (byte) (c > 255 ? 255 : (int) c);
    }
    if (debug && System.getProperty("trk.dump") != null) {
      StringBuilder line = new StringBuilder("ACC " + dim + " " + t.n + " ");
      for (int i = 0; i < modules; i++) line.append(bit[i] != 0 ? '1' : '0');
      line.append(' ');
      for (int i = 0; i < modules; i++) line.append((char) ('a' + Math.min(25, (conf[i] & 0xFF) / 10)));
      System.err.println(line);
    }
    trkDbg = debug;
    // Info only: count of weakly supported modules.
    int weak = 0;
    // 64 is a quarter of full confidence.
    for (int i = 0; i < modules; i++) if ((conf[i] & 0xFF) < 64) weak++;
    if (debug) {
      System.err.printf(
          "  accumulated: %d/%d modules weak, fmt dist best=%d%n", weak, modules,
          fmtDist(dim));
    }

    if (bitR.length < modules) {
      bitR = new byte[31329];
      confR = new byte[bitR.length];
    }
    System.arraycopy(bit, 0, bitR, 0, modules);
    System.arraycopy(conf, 0, confR, 0, modules);
    Result result = null;
    // bitR always holds the previous rotation, so pass rot sees the grid rotated rot × 90 degrees
    // from the original.
    for (int rot = 0; rot < 4 && result == null; rot++) {
      if (rot > 0) {
        // Rotate 90 degrees clockwise: new (r, col) = old (dim-1-col, r).
        for (int r = 0; r < dim; r++)
          for (int col = 0; col < dim; col++) {
            int s = (dim - 1 - col) * dim + r;
            bit[r * dim + col] = bitR[s];
            conf[r * dim + col] = confR[s];
          }
        System.arraycopy(bit, 0, bitR, 0, modules);
        System.arraycopy(conf, 0, confR, 0, modules);
      }
      // Other rotations are decoded only when their format bits are near a valid code.
      if (rot == 0 || fmtDist(dim) <= 3) {
        result = decodeGrid(layout, false);
        if (result != null && rot > 0) {
          // Rotate the corner order back to match the rotated grid.
          float[] rc = result.corners;
          float[] old = rc.clone();
          for (int k = 0; k < 4; k++) {
            // Shifting corner indices by rot undoes the grid rotation, so corners stay in image
            // order.
            int s = (k + rot) & 3;
            rc[2 * k] = old[2 * s];
            rc[2 * k + 1] = old[2 * s + 1];
          }
        }
      }
    }
    trkDbg = false;
    // A decoded track is retired so later frames do not read it again.
    if (result != null) t.live = false;
    if (debug) {
      System.err.printf("  track decode n=%d -> %s%n", t.n, result != null);
    }
    return result;
  }

  private void storeH(QrTracks.Track t) {
    t.inv = inv;
    // Builds [[scale,0,offX],[0,scale,offY],[0,0,1]] × H, so module coordinates map straight to
    // level-0 pixels.
    t.h[0] = scale * H.a + offX * H.g;
    t.h[1] = scale * H.b + offX * H.h;
    t.h[2] = scale * H.c + offX * H.i;
    t.h[3] = scale * H.d + offY * H.g;
    t.h[4] = scale * H.e + offY * H.h;
    t.h[5] = scale * H.f + offY * H.i;
    t.h[6] = H.g;
    t.h[7] = H.h;
    t.h[8] = H.i;
  }

  /**
   * Registers each live track not yet tried in this frame and decodes its accumulated evidence.
   * Tracks whose centre lies inside an already found result are retired. Returns the number of
   * results added.
   */
  int trackStep(FrameContext ctx, List<Result> found) {
    if (!liveTracks()) return 0;
    this.ctx = ctx;
    trk.sync(ctx);
    LumaImage image = ctx.level(0);
    int hits = 0;
    for (int ti = 0; ti < 8; ti++) {
      QrTracks.Track t = trk.t[ti];
      if (t == null || !t.live || t.n < 1) continue;
      // Skips tracks already updated this frame and tracks unseen for more than 8 frames.
      if (t.last >= ctx.frame || ctx.frame - t.last > 8) continue;
      // At most one attempt per track and frame.
      if (t.tried == ctx.frame) continue;
      // Returns at once, so the remaining tracks are not tried in this frame.
      if (ctx.budgetExpired() || found.size() >= ctx.options.maxCodes) {
        if (debug) {
          System.err.println("  trackStep: no time");
        }
        return hits;
      }
      // A track whose centre lies inside a found code is that code, so it is retired instead of
      // registered.
      boolean duplicate = false;
      for (int j = 0; j < found.size(); j++)
        if (FrameContext.inQuad(
            found.get(j).corners, 0, t.cx, t.cy, 0)) {
          duplicate = true;
          break;
        }
      if (duplicate) {
        t.live = false;
        continue;
      }
      // Set before registering, so a failed registration is not retried in the same frame.
      t.tried = ctx.frame;
      Result r = register(t, image);
      if (r != null) {
        found.add(r);
        hits++;
      }
    }
    return hits;
  }

  /**
   * Registers a track against the current frame: a coarse translation search over central anchors,
   * then a coordinate descent over translation, rotation and scale. On a good fit the frame is
   * sampled, added to the track and the accumulated evidence decoded.
   */
  private Result register(QrTracks.Track t, LumaImage image) {
    long tReg = System.nanoTime();
    int dim = t.dim;
    int N = dim * dim;
    // Dimension is 17 + 4 × version; dim 25 gives version 2.
    QrSpec.Layout layout = QrSpec.layout((dim - 17) / 4);
    double[] proj = t.h;
    float unit = 1f / t.wTot;
    if (rbx.length < N) {
      rbx = new float[N];
      rby = new float[N];
      rm = new float[N];
      rw = new float[N];
      cbx = new float[N];
      cby = new float[N];
      cm = new float[N];
      cw = new float[N];
    }
    // Whole-code anchors are sub-sampled to about 450, central ones to about 130.
    int stride = Math.max(1, N / 450);
    float W = dim;
    // For dim 57, 0.09 × 3249 is 292, giving cstride 2.
    int cstride = Math.max(1, (int) (0.09f * W * W) / 130);
    // Projected code centre.
    double mid = dim * 0.5;
    // Homogeneous divide; the track homography may be projective.
    double mz = proj[6] * mid + proj[7] * mid + proj[8];
    float centerX = (float) ((proj[0] * mid + proj[1] * mid + proj[2]) / mz);
    float centerY = (float) ((proj[3] * mid + proj[4] * mid + proj[5]) / mz);
    int nw = 0, ncEdge = 0, ncc = 0, nc = 0;
    for (int j = 0; j < N; j++) {
      // Fraction of the track's total weight behind this module; modules under 0.3 are left out.
      float conf = t.wsum[j] * unit;
      if (conf < 0.3f) continue; // too little support
      double z = proj[6] * (j % dim + 0.5) + proj[7] * (j / dim + 0.5) + proj[8];
      float px = (float) ((proj[0] * (j % dim + 0.5) + proj[1] * (j / dim + 0.5) + proj[2]) / z);
      float py = (float) ((proj[3] * (j % dim + 0.5) + proj[4] * (j / dim + 0.5) + proj[5]) / z);
      float lvl = t.sum[j] / t.wsum[j];
      // nw counts only supported modules, so the stride thins them and not the raw grid.
      if ((nw++ % stride) == 0) { // whole-code anchors
        rbx[ncc] = px;
        rby[ncc] = py;
        rm[ncc] = lvl;
        rw[ncc] = conf;
        ncc++;
      }
      // Central anchors: within 0.3 of the code size from the centre on both axes.
      if (Math.abs(j % dim + 0.5f - W * 0.5f) <= W * 0.3f
          && Math.abs(j / dim + 0.5f - W * 0.5f) <= W * 0.3f) {
        if ((ncEdge++ % cstride) == 0) {
          cbx[nc] = px;
          cby[nc] = py;
          cm[nc] = lvl;
          cw[nc] = conf;
          nc++;
        }
      }
    }
    // Takes every s-th whole-code anchor; with 450 anchors s is 3, giving 150.
    if (nc < 30 && ncc >= 60) { // thin centre: fall back to whole-code anchors
      int s = Math.max(1, ncc / 130);
      nc = 0;
      for (int j = 0; j < ncc; j += s) {
        cbx[nc] = rbx[j];
        cby[nc] = rby[j];
        cm[nc] = rm[j];
        cw[nc] = rw[j];
        nc++;
      }
    }
    if (nc < 30 || ncc < 60) {
      if (debug) {
        System.err.println("  register: too few weighted modules " + nc + "/" + ncc);
      }
      return null;
    }
    // Coarse translation grid on the central anchors, step half a module.
    float modulePx = t.size / W;
    boolean invert = t.inv;
    // With 8-pixel modules the step is 4 and the half-width 20, giving 11 × 11 = 121 trials.
    float sstep = Math.max(1f, modulePx * 0.5f);
    float hw = Math.max(14f, modulePx * 2.5f);
    double bestS = -2;
    float tx = 0, ty = 0;
    for (float ty_ = -hw; ty_ <= hw; ty_ += sstep) {
      for (float tx_ = -hw; tx_ <= hw; tx_ += sstep) {
        // The coarse search fixes rotation at 0 and scale at 1.
        double s = regEval(cbx, cby, cm, cw, nc, centerX, centerY, tx_, ty_, 0, 1, image, invert);
        if (s > bestS) {
          bestS = s;
          ty = ty_;
          tx = tx_;
        }
      }
    }
    // The descent starts from the whole-code score at the best coarse shift.
    double sFull = regEval(rbx, rby, rm, rw, ncc, centerX, centerY, tx, ty, 0, 1, image, invert);
    // Coordinate descent over translation, rotation and scale; steps halve per level.
    float s1 = 1, th = 0;
    // Rotation steps are in radians and scale steps are relative; after six levels the translation
    // step is sstep / 32.
    float gt = sstep, gh = 0.012f, gs = 0.015f;
    for (int lv = 0; lv < 6; lv++) {
      // Up to 4 passes per level, stopping early when no coordinate improves.
      for (int pass = 0; pass < 4; pass++) {
        boolean moved = false;
        for (int di = 0; di < 4; di++) {
          int dim_ = di & 3;
          for (int sgn = -1; sgn <= 1; sgn += 2) {
            float ct = tx, cu = ty, cs = s1, ch = th;
            if (dim_ == 0) ct += sgn * gt;
            else if (dim_ == 1) cu += sgn * gt;
            else if (dim_ == 2) ch += sgn * gh;
            else cs += sgn * gs;
            double s = regEval(rbx, rby, rm, rw, ncc, centerX, centerY, ct, cu, ch, cs, image, invert);
            // Gains under 1e-4 are ignored so noise cannot make the search wander.
            if (s > sFull + 1e-4) {
              sFull = s;
              tx = ct;
              ty = cu;
              s1 = cs;
              th = ch;
              moved = true;
            }
          }
        }
        if (!moved) break;
      }
      gt *= 0.5f;
      gh *= 0.5f;
      gs *= 0.5f;
    }
    if (FrameContext.PROF) {
      stReg += System.nanoTime() - tReg;
      QrTracks.statPred++;
    }
    if (debug) {
      System.err.printf(
          "  register track dim=%d n=%d: coarse %.2f fine %.2f at t=(%.1f,%.1f) th=%.3f s=%.3f%n",
          dim, t.n, bestS, sFull, tx, ty, th, s1);
    }
    if (sFull < REG_MIN) return null;
    // Fold the fitted similarity about the centre into the track's homography.
    float tcos = (float) Math.cos(th) * s1, tsin = (float) Math.sin(th) * s1;
    double wtx = centerX - (tcos * centerX - tsin * centerY) + tx;
    double wty = centerY - (tsin * centerX + tcos * centerY) + ty;
    H.a = proj[0] * tcos - proj[3] * tsin + proj[6] * wtx;
    H.b = proj[1] * tcos - proj[4] * tsin + proj[7] * wtx;
    H.c = proj[2] * tcos - proj[5] * tsin + wtx * proj[8];
    H.d = proj[0] * tsin + proj[3] * tcos + proj[6] * wty;
    H.e = proj[1] * tsin + proj[4] * tcos + proj[7] * wty;
    H.f = tsin * proj[2] + tcos * proj[5] + wty * proj[8];
    H.g = proj[6];
    H.h = proj[7];
    H.i = proj[8];
    this.im = image;
    // Resets the pyramid offset, scale and mesh state so sampling uses H directly on level 0, and
    // storeH then stores H unchanged.
    scale = 1;
    offY = 0;
    offX = 0;
    this.inv = t.inv;
    meshK = 0;
    gridOn = false;
    miss = -1;
    roiOk = false;
    costly = false;
    if (gOut.length < 31329) gOut = new byte[31329];
    sampleGrid(dim); // sample at the registered positions
    if (!softFrame(layout)) return null;
    float fp = functionScore(layout);
    float m = moduleSize(dim);
    float half = W * 0.5f;
    map(half, half);
    float matchX = mapU, matchY = mapV;
    float corr = trk.correlate(t, layout);
    if (debug) {
      System.err.printf(
          "  register: fp=%.2f corr=%.2f frameW=%.2f%n", fp, corr, trk.frameW);
    }
    // Needs a valid function pattern and agreement with the track's accumulated evidence.
    if (fp < TRK_FP || Float.isNaN(corr) || corr < QrTracks.MIN_CORR) return null;
    trk.add(ctx, t, matchX, matchY, m * W);
    t.predicted++;
    if (FrameContext.PROF) QrTracks.statPredOk++;
    storeH(t);
    Result h = accumulatedDecode(layout, t);
    if (h != null && debug) {
      System.err.println("  >>> read by registration");
    }
    return h;
  }

  private int fmtBits(int layout, boolean mirror, int mask) {
    int r = 0;
    for (int i = 14; i >= 0; i--) {
      int col = 8;
      int row;
      if (mask == 0) {
        if (i < 6) {
          row = 8;
          col = i;
        } else if (i == 6) {
          row = 8;
          col = 7;
        } else if (i == 7) {
          row = 8;
        } else if (i == 8) {
          row = 7;
        } else {
          row = 14 - i;
        }
      } else if (i < 8) {
        row = layout - 1 - i;
      } else {
        row = 8;
        col = layout - 15 + i;
      }
      // Bits are read most significant first; mirror swaps which coordinate is the row in the
      // index.
      r = (r << 1) | bit[mirror ? row * layout + col : row + col * layout];
    }
    return r;
  }

  private int fmtDist(int layout) {
    int a = fmtBits(layout, false, 0), b = fmtBits(layout, false, 1);
    int c = fmtBits(layout, true, 0), d = fmtBits(layout, true, 1);
    int best = 99;
    // Indices under 32 test the unmirrored readings and the rest the mirrored ones; the result is
    // the smallest Hamming distance to any format code, at most 15.
    for (int i = 0; i < 64; i++) {
      int f = QrSpec.FORMAT[i & 31];
      best =
          Math.min(
              best,
              Math.min(
                  Integer.bitCount((i < 32 ? a : c) ^ f), Integer.bitCount(f ^ (i < 32 ? b : d))));
    }
    return best;
  }
}

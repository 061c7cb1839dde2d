/*
 * Finds barcodes in one still frame by cutting it into overlapping cells and decoding each crop
 * with a sub-decoder, all within a per-call time budget. decode fingerprints the frame. A new
 * frame gets plan, an optional fast whole-frame pass, a prepass that turns blob and finder
 * evidence into candidate regions, and planCoarse. A repeated frame resumes the stored jobs,
 * regions and results. The main loop takes hot regions, then fine cells, then regions by hunt
 * level, then deep and late cells, each through run, which crops, decodes and maps results back to
 * frame coordinates. After every call buildUnread filters the open regions that unread() reports.
 */
package com.lannelix.decoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Full-resolution still-image engine: coverage planner + cell/region/deep passes. */
final class StillEngine {
  /**
   * Hunt level at which a region counts as exhausted: nextRegion and complete skip it from here
   * on, and runRegion passes geo = true only at this level.
   */
  static final int MAX_LEVEL = 4;
  /**
   * Read once from the system property "stilltrace"; when set, every job, region, prepass and pass
   * prints a line to stderr.
   */
  static boolean trace = Boolean.getBoolean("stilltrace");

  /**
   * Rectangle is in frame pixels with x1 and y1 exclusive; scale below 1 means a box-averaged
   * coarse pass; deep marks copies made by planDeep; fast turns off blob search; late postpones
   * the job; linOnly routes it to the linear worker; cuts counts budget cuts; split marks a parent
   * replaced by two halves.
   */
  static final class Job { // planned cell or cut remainder
    int x0, y0, x1, y1; float scale = 1f; boolean done, deep, fast, late, linOnly; int cuts; boolean coarse, split;
  }
  /**
   * quad holds four x,y corners in frame pixels; level is the last hunt level finished without a
   * cut; hot regions jump ahead of cells; src ranks the evidence (0 blob, 1 sub-decoder unread
   * quad, 2 finder symbol) and fam is the family index that buildUnread matches against famOf.
   */
  static final class Region { float[] quad; int level; boolean done, hot; int src, fam; }

  private final Options opts;
  private boolean sparse, prepassDone, fastRun, regionRun;
  private double prepassNs = -1; // cost of the last prepass (-1 = never run)
  private List<FinderEvidence.Cluster> clusters = new ArrayList<>();
  /**
   * Carries formats and maxCodes from opts with tryHarder forced on; its timeBudgetMs is rewritten
   * before the prepass and before each crop.
   */
  private final Options subOpts;
  private RapDecoder linSub; private Options linOpts; // lazy worker for linear-only jobs
  private final RapDecoder sub;
  private final ArrayList<Result> results = new ArrayList<>();
  private final ArrayList<Job> jobs = new ArrayList<>();
  private final ArrayList<Region> regs = new ArrayList<>();
  /**
   * valid means a frame is planned; deepPlanned is set once planDeep has added the deep cells and
   * is never cleared before reset.
   */
  private boolean valid, deepPlanned;
  /**
   * lastFingerprint is compared on each decode to choose between replanning and resuming.
   */
  private LumaImage img; private long lastFingerprint;
  private int passes, jobsRun; private double nsPx = 500; // cost estimate in ns per pixel

  StillEngine(Options opts) {
    this.opts = opts;
    subOpts = new Options();
    subOpts.formats = opts.formats;
    subOpts.tryHarder = true;
    subOpts.maxCodes = opts.maxCodes;
    // One sub-decoder serves every crop and the prepass; run resets it before each crop.
    sub = new RapDecoder(subOpts, true);
  }

  boolean active() { return valid; }

  /** True once every planned job ran, the deep pass was planned, and every open region is settled. */
  boolean complete() {
    if (!valid) return false;
    for (var j : jobs) if (!j.done) return false;
    if (!deepPlanned) return false;
    // A region is settled when it is done, has reached MAX_LEVEL, or is covered by a decoded code.
    for (var r : regs) if (!r.done && r.level < MAX_LEVEL && !covered(r.quad)) return false;
    return true;
  }

  /**
   * Clears per-frame state only; nsPx, jobsRun, prepassNs and the linear worker are kept, so cost
   * estimates learned on one frame carry over to the next.
   */
  void reset() {
    valid = false; results.clear(); jobs.clear(); regs.clear();
    // New lists instead of clear(), so a list returned earlier by unreadFam keeps its contents.
    unreadQ = new ArrayList<>(); unreadF = new ArrayList<>();
    img = null; passes = 0; prepassDone = false; sparse = false;
    deepPlanned = false; clusters = new ArrayList<>();
  }

  /** Unread region quads and their families from the last decode. */
  private ArrayList<float[]> unreadQ = new ArrayList<>(); private ArrayList<Integer> unreadF = new ArrayList<>();
  /**
   * unread hands out a copy, while unreadFam returns the live list that buildUnread replaces on
   * each call.
   */
  List<float[]> unread() { return new ArrayList<>(unreadQ); }
  List<Integer> unreadFam() { return unreadF; }

  /**
   * Hashes the frame size and 2048 pixels at positions drawn from a fixed-seed linear congruential
   * sequence; every call probes the same positions, so equal frames hash equally and only the
   * probed pixels count.
   */
  static long fingerprint(LumaImage img) {
    long h = img.width * 31L + img.height, s = 0x9E3779B97F4A7C15L;
    for (int i = 0; i < 2048; i++) { // pseudo-random pixel probes
      s = s * 6364136223846793005L + 1442695040888963407L;
      // Unsigned shifts and the 31-bit mask keep both operands non-negative, so the modulo always
      // gives a valid column and row.
      int x = (int) ((s >>> 33) % img.width), y = (int) ((s >>> 12 & 0x7fffffffL) % img.height);
      h = h * 1099511628211L + (img.data[y * img.rowStride + x] & 0xff);
    }
    return h;
  }

  /**
   * Returns the accumulated result list of the current frame, the same list object on every call,
   * not only the codes found in this call.
   */
  List<Result> decode(LumaImage image) {
    long t0 = System.nanoTime(), deadline = t0 + opts.timeBudgetMs * 1_000_000L;
    long fp = fingerprint(image);
    // Replans when nothing is planned, the size changed or the fingerprint differs; otherwise only
    // the image reference is swapped and planning, regions and results continue from the last
    // call.
    if (!valid || img == null || image.width != img.width || image.height != img.height || fp != lastFingerprint) {
      reset(); valid = true; img = image; lastFingerprint = fp;
      plan(opts.timeBudgetMs * 1e6);
      // Smaller frames: a fast full-frame coarse pass runs before any cell.
      if (jobs.size() > 1 && Math.max(img.width, img.height) < 2400) {
        var whole = new Job(); whole.x1 = img.width; whole.y1 = img.height;
        whole.coarse = true; whole.fast = true;
        jobs.add(0, whole); runJob(whole, deadline, true);
      }
      // On a new frame, frames of 2400 px or more always run the prepass; smaller ones only if its
      // estimated cost fits the remaining budget.
      if (jobs.size() > 1 && (Math.max(img.width, img.height) >= 2400 || prepassFits(deadline - System.nanoTime())))
        prepass();
      // Runs after the prepass so each coarse job's late flag can look at the number of regions
      // found.
      planCoarse();
    } else img = image;
    passes++;
    long perfBudget = deadline - t0;
    // On a first call the prepass waits until it fits the budget; from the second pass onward it
    // runs regardless.
    if (!prepassDone && jobs.size() > 1 && (passes >= 2 || prepassFits(deadline - System.nanoTime()))) prepass();
    // Hot regions first, then fine cells; once no cell is left, regions by level,
    // then the leftover and deep cells.
    while (System.nanoTime() < deadline - 25_000_000L && results.size() < opts.maxCodes) {
      var j = nextHot();
      if (j != null) { runRegion(j, deadline); continue; }
      var job = nextJob(false);
      if (job != null) {
        // Estimated cost is nsPx times the cell area times scale squared, at 80 %; for a 1000x1000
        // cell at 500 ns/px that is 400 ms.
        long est = (long) (nsPx * (job.x1 - job.x0) * (job.y1 - job.y0) * job.scale * job.scale * 0.8);
        long left = deadline - System.nanoTime();
        // A job is paced while more than 85 % of this call's budget is left, or when it is coarse;
        // paced jobs run even above their estimate, and only paced cuts may split or close a job.
        boolean paced = left > perfBudget * 0.85 || job.coarse;
        if (left >= est || paced) { runJob(job, deadline, paced); continue; }
        // Leaves regions and deep cells untouched in this call; they stay queued for the next one.
        break; // next cell does not fit the remaining budget
      }
      // Regions are reached only after nextJob(false) returned null, which has also planned the
      // deep cells.
      var r = nextRegion();
      if (r != null) { runRegion(r, deadline); continue; }
      var skipped = nextJob(true);
      if (skipped != null) {
        long est = (long) (nsPx * (skipped.x1 - skipped.x0) * (skipped.y1 - skipped.y0) * skipped.scale * skipped.scale * 0.8);
        // Deep and late cells run unpaced, so a cut leaves them open for a later call.
        if (deadline - System.nanoTime() >= est || skipped.coarse) { runJob(skipped, deadline, false); continue; }
      }
      break;
    }
    // Rebuilt on every call, including calls that ran no job.
    buildUnread();
    if (trace) {
      int open = 0, done = 0, exh = 0;
      for (var r : regs) if (r.done) done++; else if (r.level >= MAX_LEVEL) exh++; else open++;
      System.err.printf("  regions: %d done, %d exhausted, %d open%n", done, exh, open);
    }
    if (trace) System.err.printf("  still pass %d: %d codes, %d unread, %.0f ms%n", passes, results.size(), unreadQ.size(), (System.nanoTime() - t0) / 1e6);
    return results;
  }

  private boolean prepassFits(long budget) {
    // Uses the measured cost of the last prepass, otherwise 60 ns per pixel; a 4000x3000 frame is
    // guessed at 720 ms and needs more than about 1029 ms of budget.
    return (prepassNs > 0 ? prepassNs : img.width * 60.0 * img.height) < budget * 0.7;
  }

  /** Coarse blob scan + finder clustering → region hypotheses (runs once per frame). */
  private void prepass() {
    if (prepassDone) return;
    prepassDone = true;
    long p0 = System.nanoTime();
    // The sub-decoder gets a quarter of the frame budget, but never less than TIGHT_MS.
    subOpts.timeBudgetMs = Math.max(RapDecoder.TIGHT_MS, opts.timeBudgetMs / 4);
    long t1 = System.nanoTime();
    var qs = sub.scanBlobs(img);
    // Blob quads become family 0, source 0 regions; clone keeps each region's corners apart from
    // the array the sub-decoder returned.
    for (var q : qs) addRegion(q.clone(), 0, 0);
    long t2 = System.nanoTime();
    // Pixel stride coarsens on big frames.
    var fe = new FinderEvidence();
    // The clusters are kept in the field for clustersIn, which buildUnread uses to vet blob-only
    // regions.
    clusters = fe.clusters(sub.ctx(), img, 0, 0, img.width, img.height, 8,
                           (long) img.width * img.height > 6_000_000L ? 4 : 3);
    var syms = fe.symbols(clusters);
    for (var s : syms) {
      if (trace) System.err.println("    evsym " + Arrays.toString(s));
      addRegion(s, 0, 2); // QR family, finder-certified source
    }
    if (trace) System.err.printf("  still prepass: %d blobs %.0f ms, %d clusters, %d symbols %.0f ms%n",
        qs.size(), (t2 - t1) / 1e6, clusters.size(), syms.size(), (System.nanoTime() - t2) / 1e6);
    // Cells holding the most open region centers move to the front; equal counts keep their grid
    // order.
    sortByRegions(jobs); // rank cells by the regions just found
    // Sparse = over half the open cells hold no region; those cells are marked late.
    int empty = 0;
    // The count is compared with all jobs, done ones included; with 12 jobs and 7 empty cells the
    // frame is sparse, and only then does nextJob(false) reach the late cells.
    for (var j : jobs) if (!j.done && !j.deep && regionsIn(j) == 0) { j.late = true; empty++; }
    sparse = empty * 2 > jobs.size();
    // Covers blob scan and clustering together; prepassFits uses it for later frames, since reset
    // keeps it.
    prepassNs = System.nanoTime() - p0;
  }

  private void plan(double budgetNs) {
    int w = img.width, h = img.height;
    // Cell pixel cap is 40 % of the budget divided by nsPx, clamped to 150k..4M; at 1000 ms and
    // 500 ns/px that is 800,000 px, and frames up to 1.35 times that become a single job.
    double cap = Math.max(150_000, Math.min(4_000_000, budgetNs * 0.4 / nsPx));
    if ((double) w * h <= cap * 1.35) {
      var j = new Job(); j.x1 = w; j.y1 = h; jobs.add(j); return;
    }
    // For cap 800,000: t = 894 and ov = 223, so a 4000x3000 frame gets 6 columns and 5 rows of
    // 853x779 cells, stepped by 630 and 556 px.
    int t = (int) Math.sqrt(cap);
    int ov = Math.max(96, Math.min(288, t / 4)); // cell overlap
    int cols = Math.max(1, (int) Math.ceil((double) (w - ov) / (t - ov)));
    int rows = Math.max(1, (int) Math.ceil((double) (h - ov) / (t - ov)));
    int tw = (int) Math.ceil(((double) w + (cols - 1) * ov) / cols);
    int th = (int) Math.ceil(((double) h + (rows - 1) * ov) / rows);
    for (int cy = 0; cy < rows; cy++)
      for (int cx = 0; cx < cols; cx++) {
        var j = new Job();
        // The clamp pins the last column to the right edge: column 5 would start at 3150 but
        // starts at 3147, ending exactly at 4000.
        j.x0 = Math.min((tw - ov) * cx, Math.max(0, w - tw));
        j.y0 = Math.min((th - ov) * cy, Math.max(0, h - th));
        j.x1 = Math.min(w, j.x0 + tw); j.y1 = Math.min(h, j.y0 + th);
        jobs.add(j);
      }
  }

  private static final int COARSE_FLOOR = 400; // smallest reduced side a coarse pass may have
  /** Scaled-down full-frame passes, only on frames of 2400 px or more. */
  private void planCoarse() {
    int side = Math.max(img.width, img.height);
    if (side < 2400) return;
    // Start near a 1600 px reduced side, then halve, at most two passes.
    int denom = Math.max(2, (int) Math.round(side / 1600.0));
    for (int pos = 0; side / denom >= COARSE_FLOOR && pos < 2; denom *= 2, pos++) {
      var c = new Job(); c.x1 = img.width; c.y1 = img.height;
      // Coarse passes are postponed when the prepass already found 20 or more regions.
      c.scale = 1f / denom; c.coarse = true; c.late = regs.size() >= 20;
      c.linOnly = pos == 0 && side / (denom * 2) >= COARSE_FLOOR; // first coarse is 1D-only when a smaller one follows
      // jobs.add(pos, c) puts the coarse passes ahead of every fine cell, the larger reduction
      // first.
      if (!c.linOnly || anyLin()) jobs.add(pos, c); // skip a 1D-only pass when no 1D format is allowed
    }
  }

  /** Lazily built worker restricted to the linear formats. */
  private RapDecoder linWorker() {
    // Built on the first linear-only job and kept across reset; its formats are the seven linear
    // names, narrowed to opts.formats when that is set.
    if (linSub == null) {
      linOpts = new Options();
      var lin = new HashSet<>(Arrays.asList(
          "EAN_13", "EAN_8", "UPC_A", "UPC_E", "CODE_128", "CODE_39", "ITF"));
      if (opts.formats != null && !opts.formats.isEmpty()) lin.retainAll(opts.formats);
      linOpts.formats = lin;
      linOpts.tryHarder = true;
      linOpts.maxCodes = opts.maxCodes;
      linSub = new RapDecoder(linOpts, true);
    }
    return linSub;
  }
  /** Does the configuration allow any 1D format? */
  private boolean anyLin() {
    // Null or empty formats mean every format is allowed, linear ones included.
    if (opts.formats == null || opts.formats.isEmpty()) return true;
    for (String f : new String[]{"EAN_13", "EAN_8", "UPC_A", "UPC_E", "CODE_128", "CODE_39", "ITF"})
      if (opts.formats.contains(f)) return true;
    return false;
  }

  private int regionsIn(Job j) {
    int n = 0;
    for (var r : regs) {
      // A region's center is the midpoint of its diagonal corners 0 and 2; bounds are half-open
      // like the cell.
      float cx = (r.quad[0] + r.quad[4]) / 2, cy = (r.quad[1] + r.quad[5]) / 2;
      if (!r.done && cx >= j.x0 && cx < j.x1 && cy >= j.y0 && cy < j.y1) n++;
    }
    return n;
  }

  private void sortByRegions(ArrayList<Job> list) {
    int[] cnt = new int[list.size()];
    for (int i = 0; i < list.size(); i++) {
      var j = list.get(i);
      for (var r : regs) {
        float cx = (r.quad[0] + r.quad[4]) / 2, cy = (r.quad[1] + r.quad[5]) / 2;
        if (!r.done && cx >= j.x0 && cx < j.x1 && cy >= j.y0 && cy < j.y1) cnt[i]++;
      }
    }
    int[] idx = new int[list.size()];
    for (int i = 0; i < idx.length; i++) idx[i] = i;
    var boxed = new Integer[idx.length]; // ties keep the original order
    for (int i = 0; i < boxed.length; i++) boxed[i] = idx[i];
    // Sorts indices by descending count, breaking ties by index, so equal counts keep their order.
    Arrays.sort(boxed, (a, b) -> cnt[b] != cnt[a] ? cnt[b] - cnt[a] : a - b);
    var out = new ArrayList<Job>();
    for (var i : boxed) out.add(list.get(i));
    list.clear(); list.addAll(out);
  }

  /** Next cell for the main loop. Without {@code deep} only regular cells (and the
   *  late ones on sparse frames) are returned; the deep pass is planned once they run out. */
  private Job nextJob(boolean deep) {
    // With deep set this loop returns nothing; it serves only the regular-cell lookup.
    for (int i = 0; i < jobs.size(); i++) { var j = jobs.get(i); if (!j.done && !j.deep && !j.late && !deep) return j; }
    if (!deep && sparse) for (int i = 0; i < jobs.size(); i++) { var j = jobs.get(i); if (!j.done && !j.deep && j.late) return j; }
    // Returning null here lets decode fall through to region hunting; the deep cells are created
    // the first time regular cells run out.
    if (!deep) { if (!deepPlanned) planDeep(); return null; }
    // Deep-stage order: deep cells with open regions, then late regular cells, then the remaining
    // deep cells.
    for (int i = 0; i < jobs.size(); i++) { var j = jobs.get(i); if (!j.done && j.deep && !j.late) return j; }
    for (int i = 0; i < jobs.size(); i++) { var j = jobs.get(i); if (!j.done && !j.deep && j.late) return j; }
    for (int i = 0; i < jobs.size(); i++) { var j = jobs.get(i); if (!j.done && j.deep) return j; }
    return null;
  }

  private void planDeep() {
    deepPlanned = true;
    // One deep cell per unsplit fine cell; cells without open regions are late.
    var nd = new ArrayList<Job>();
    for (var j : jobs) {
      // Split parents are skipped but their halves are not, so each surviving fine rectangle gets
      // one deep copy; coarse passes get none.
      if (j.split || j.coarse) continue;
      var d = new Job(); d.x0 = j.x0; d.y0 = j.y0; d.x1 = j.x1; d.y1 = j.y1; d.deep = true; d.late = true;
      for (var r : regs) {
        float cx = (r.quad[0] + r.quad[4]) / 2, cy = (r.quad[1] + r.quad[5]) / 2;
        if (!r.done && !covered(r.quad) && cx >= d.x0 && cx < d.x1 && cy >= d.y0 && cy < d.y1) { d.late = false; break; }
      }
      nd.add(d);
    }
    sortByRegions(nd);
    jobs.addAll(nd);
  }

  private void runJob(Job j, long deadline, boolean paced) {
    long t0 = System.nanoTime();
    int area = (j.x1 - j.x0) * (j.y1 - j.y0);
    fastRun = j.fast;
    // Regular cells decode in cheap mode; deep copies of the same rectangles run with cheap off.
    boolean cut = run(j.x0, j.y0, j.x1, j.y1, j.scale, false, !j.deep, deadline, j.linOnly);
    fastRun = false;
    long cost = System.nanoTime() - t0;
    if (trace) System.err.printf("  still job (%d,%d)-(%d,%d) x%.2f: %s, %.0f ms, %d codes, %d regions%n",
        j.x0, j.y0, j.x1, j.y1, j.scale, cut ? "CUT" : "done", cost / 1e6, results.size(), regs.size());
    if (!cut) {
      j.done = true;
      // Only completed fine cells of more than 100k px feed the cost estimate.
      if (!j.coarse && area > 100_000) {
        jobsRun++;
        // A 600,000 px cell taking 240 ms gives 400 ns/px; as the first sample it yields min(500,
        // 800) = 500, and later samples average half and half with the estimate.
        double npx = Math.max(40, (double) cost / area); // 40 ns/px floor
        nsPx = jobsRun <= 1 ? Math.min(nsPx, npx * 2) // first sample may only lower the estimate
                            : nsPx * 0.5 + npx * 0.5; // EMA
      }
      return;
    }
    // An unpaced cut leaves the job open, with its cut count unchanged, for a later try.
    if (!paced) return;
    j.cuts++;
    int w = j.x1 - j.x0, h = j.y1 - j.y0;
    // A cut large fine cell is split in two overlapping halves (at most three cuts).
    if (!j.coarse && Math.max(w, h) >= 400 && j.cuts <= 3) {
      prepass();
      j.done = true; j.split = true;
      var a = new Job(); var b = new Job();
      a.x0 = b.x0 = j.x0; a.x1 = b.x1 = j.x1; a.y0 = b.y0 = j.y0; a.y1 = b.y1 = j.y1;
      // A 900x700 cell at x0 = 0 splits into 0..530 and 370..900; inserting b and then a at i + 1
      // leaves them in order a, b right after the parent.
      if (w >= h) { a.x1 = j.x0 + w / 2 + 80; b.x0 = j.x0 + w / 2 - 80; }
      else { a.y1 = j.y0 + h / 2 + 80; b.y0 = j.y0 + h / 2 - 80; } // halves overlap by 160 px
      // Halves inherit the cut count, so at most three generations of splits follow one cell.
      a.cuts = b.cuts = j.cuts; a.deep = b.deep = j.deep; a.late = b.late = j.late;
      int i = jobs.indexOf(j);
      jobs.add(i + 1, b); jobs.add(i + 1, a);
      return;
    }
    // Coarse passes close on their first cut, fine cells on their second; a first cut of a small
    // fine cell keeps it open.
    if (j.coarse || j.cuts > 1) j.done = true;
  }

  private Region nextHot() {
    // Hot regions take priority only until they have finished two hunt levels.
    for (var r : regs) if (r.hot && !r.done && r.level < 2) {
      if (covered(r.quad)) { r.done = true; continue; }
      return r;
    }
    return null;
  }

  /** Lowest unsettled hunt level first; among equal levels the oldest region.
   *  Covered regions are marked done on the way. */
  private Region nextRegion() {
    Region best = null;
    for (var r : regs) {
      if (r.done || r.level >= MAX_LEVEL) continue;
      if (covered(r.quad)) { r.done = true; continue; }
      // The strict comparison keeps the earliest region among equal levels.
      if (best == null || r.level < best.level) best = r;
    }
    return best;
  }

  /** Runs the next hunt level on a crop around the region, upscaled by the level
   *  (reduced until the crop stays within 3 MP). */
  private void runRegion(Region r, long deadline) {
    int level = r.level + 1;
    float side = 0, x0 = 1e9f, y0 = 1e9f, x1 = -1e9f, y1 = -1e9f;
    for (int i = 0; i < 4; i++) {
      x0 = Math.min(x0, r.quad[i * 2]); x1 = Math.max(x1, r.quad[i * 2]);
      y0 = Math.min(y0, r.quad[i * 2 + 1]); y1 = Math.max(y1, r.quad[i * 2 + 1]);
    }
    side = Math.max(x1 - x0, y1 - y0);
    // Example: a 100 px region at level 2 gets a 110 px margin, a crop near 320x320 and scale 2,
    // about 410k px upscaled; a 900 px crop at level 4 drops from scale 4 to 1, since even
    // 1800x1800 exceeds 3 MP.
    float margin = Math.max(40f, side * 1.1f);
    int cx0 = Math.max(0, (int) (x0 - margin)), cy0 = Math.max(0, (int) (y0 - margin));
    int cx1 = Math.min(img.width, (int) (x1 + margin) + 1), cy1 = Math.min(img.height, (int) (y1 + margin) + 1);
    float scale = level == 1 ? 1 : level;
    while (scale > 1 && (cx1 - cx0) * scale * (cy1 - cy0) * scale > 3_000_000) scale -= 1f;
    long t0 = System.nanoTime();
    int before = results.size();
    regionRun = true;
    // Region hunts always decode at full effort, with geometric resampling only at MAX_LEVEL.
    boolean cut = run(cx0, cy0, cx1, cy1, scale, level >= MAX_LEVEL, false, deadline);
    regionRun = false;
    if (trace) System.err.printf("  still region (%.0f,%.0f) side %.0f level %d x%.0f: %s, %.0f ms, +%d codes%n",
        (x0 + x1) / 2, (y0 + y1) / 2, side, level, scale, cut ? "CUT" : "done", (System.nanoTime() - t0) / 1e6, results.size() - before);
    // A cut run leaves the level as it was, so the same level is retried later.
    if (!cut) r.level = level;
    if (covered(r.quad)) r.done = true;
  }

  /** Overlap with a decoded code, or a bounding-box intersection above 4 % of the
   *  smaller box = settled. */
  private boolean covered(float[] q) {
    // Example: a 100x100 box meeting a 400x400 code box over 20x25 px shares 500 px, more than 4 %
    // of 10,000, so it is covered.
    float ax0 = Math.min(Math.min(q[0], q[2]), Math.min(q[4], q[6])), ax1 = Math.max(Math.max(q[0], q[2]), Math.max(q[4], q[6]));
    float ay0 = Math.min(Math.min(q[1], q[3]), Math.min(q[5], q[7])), ay1 = Math.max(Math.max(q[1], q[3]), Math.max(q[5], q[7]));
    // The floor of 1 keeps a degenerate box from giving a zero threshold.
    float aA = Math.max(1, (ax1 - ax0) * (ay1 - ay0));
    for (int i = 0; i < results.size(); i++) {
      float[] c = results.get(i).corners;
      if (RapDecoder.overlap(q, c)) return true;
      float bx0 = Math.min(Math.min(c[0], c[2]), Math.min(c[4], c[6])), bx1 = Math.max(Math.max(c[0], c[2]), Math.max(c[4], c[6]));
      float by0 = Math.min(Math.min(c[1], c[3]), Math.min(c[5], c[7])), by1 = Math.max(Math.max(c[1], c[3]), Math.max(c[5], c[7]));
      float ix = Math.min(ax1, bx1) - Math.max(ax0, bx0), iy = Math.min(ay1, by1) - Math.max(ay0, by0);
      if (ix > 0 && iy > 0 && ix * iy > 0.04f * Math.min(aA, Math.max(1, (bx1 - bx0) * (by1 - by0)))) return true;
    }
    return false;
  }

  /** Dedupe by center distance against the larger diagonal; a higher source replaces the quad. */
  private void addRegion(float[] q, int fam, int src) {
    // Dropped when already covered; otherwise matched by center distance under 35 % of the larger
    // diagonal, so diagonals 100 and 140 with centers 40 px apart merge, since 40 < 49.
    if (covered(q)) return;
    float cx = (q[0] + q[2] + q[4] + q[6]) / 4, cy = (q[1] + q[3] + q[5] + q[7]) / 4;
    float s = (float) Math.hypot(q[4] - q[0], q[5] - q[1]);
    for (var r : regs) {
      float ox = (r.quad[0] + r.quad[2] + r.quad[4] + r.quad[6]) / 4, oy = (r.quad[1] + r.quad[3] + r.quad[5] + r.quad[7]) / 4;
      float os = (float) Math.hypot(r.quad[4] - r.quad[0], r.quad[5] - r.quad[1]);
      if (Math.hypot(cx - ox, cy - oy) < Math.max(s, os) * 0.35f) {
        // Only quad and src change; fam, level and hot stay as they were.
        if (src > r.src) { r.quad = q; r.src = src; } // the upgrade keeps its level
        return;
      }
    }
    var r = new Region(); r.quad = q; r.fam = fam; r.src = src; regs.add(r);
  }

  private boolean run(int cx0, int cy0, int cx1, int cy1, float scale, boolean geo, boolean cheap, long deadline) {
    return run(cx0, cy0, cx1, cy1, scale, geo, cheap, deadline, false);
  }

  /** Decodes one crop; returns true when the crop was cut by the budget. */
  private boolean run(int cx0, int cy0, int cx1, int cy1, float scale, boolean geo, boolean cheap, long deadline, boolean linOnly) {
    RapDecoder dec = linOnly ? linWorker() : sub;
    Options o = linOnly ? linOpts : subOpts;
    // The crop gets 85 % of the remaining time; below 10 ms nothing is decoded and the call
    // reports a cut.
    int cropMs = (int) ((deadline - System.nanoTime()) * 0.85 / 1e6);
    if (cropMs < 10) return true;
    // The crop is built before t0, so crop and paint time do not count against the decode-time
    // test for a cut.
    var crop = makeCrop(cx0, cy0, cx1, cy1, scale, geo);
    o.timeBudgetMs = Math.max(RapDecoder.TIGHT_MS, cropMs);
    dec.reset();
    dec.ctx().cheap = cheap;
    // Blob search is off in the fast pass; fragment merging is on in the fast pass and in region
    // hunts.
    dec.ctx().noBlobs = fastRun;
    dec.ctx().mergeFrags = fastRun || regionRun;
    long t0 = System.nanoTime();
    if (FrameContext.evLog != null) FrameContext.evLog.append("CROP\t" + cx0 + "\t" + cy0 + "\t" + scale + "\n");
    List<Result> found = dec.decodeFrame(crop);
    // A cut means the decode ran past its own share of time or the sub-decoder reports it expired.
    boolean cut = System.nanoTime() - t0 > cropMs * 1_000_000L * 1.0 || dec.ctx().lastExpired;
    for (var res : found) {
      float[] fq = new float[8];
      // Even indices are x and odd are y; dividing by scale then adding the crop origin maps back,
      // so corner x 100 in a quarter-scale crop at cx0 = 0 lands at 400.
      for (int k = 0; k < 8; k++) fq[k] = ((k & 1) == 0 ? cx0 : cy0) + res.corners[k] / scale;
      if (trace) System.err.println("    code " + res.text);
      addResult(new Result(res.format, res.text, res.rawBytes, fq, res.confidence, res.gs1));
    }
    List<float[]> unread = dec.unread();
    for (int i = 0; i < unread.size(); i++) {
      float[] q = unread.get(i);
      float[] fq = new float[8];
      for (int k = 0; k < 8; k++) fq[k] = ((k & 1) == 0 ? cx0 : cy0) + q[k] / scale;
      float x0 = 1e9f, y0 = 1e9f, x1 = -1e9f, y1 = -1e9f;
      for (int k = 0; k < 4; k++) {
        x0 = Math.min(x0, fq[k * 2]); x1 = Math.max(x1, fq[k * 2]);
        y0 = Math.min(y0, fq[k * 2 + 1]); y1 = Math.max(y1, fq[k * 2 + 1]);
      }
      // drop quads within 8 px of a crop edge that is not an image edge
      if ((cx0 > 0 && x0 < cx0 + 8) || (cy0 > 0 && y0 < cy0 + 8)
          || (cx1 < img.width && x1 > cx1 - 8) || (cy1 < img.height && y1 > cy1 - 8)) continue;
      // Families come from the sub-decoder's list at the same index as the unread quad.
      int fam = dec.lastUnreadFam.get(i);
      if (trace) System.err.printf("    sub region fam %d (%.0f,%.0f) side %.0f%n",
          fam, (fq[0] + fq[4]) / 2, (fq[1] + fq[5]) / 2, side(fq));
      // Blob quads get source 0 and other unread quads 1, so finder symbols from the prepass, at
      // 2, are never replaced by them.
      addRegion(fq, fam, dec.ctx().isBlob(q) ? 0 : 1);
      if (fastRun && !regs.isEmpty()) {
        var last = regs.get(regs.size() - 1);
        // The identity check confirms addRegion appended this very quad rather than merging or
        // dropping it; only such new family-2 regions from the fast pass become hot.
        if (last.quad == fq && last.fam == 2) last.hot = true;
      }
    }
    return cut;
  }

  private void addResult(Result res) {
    for (int i = 0; i < results.size(); i++) {
      var o = results.get(i);
      // Equal format and text count as a duplicate only when the corners overlap, so the same
      // payload elsewhere is kept as another code.
      if (o.format.equals(res.format) && o.text.equals(res.text) && RapDecoder.overlap(o.corners, res.corners)) return;
    }
    if (results.size() < opts.maxCodes) results.add(res);
  }

  private LumaImage makeCrop(int cx0, int cy0, int cx1, int cy1, float scale, boolean geo) {
    int w = cx1 - cx0, h = cy1 - cy0;
    if (scale < 1) { // box-average downscale
      // Example: a 4000x3000 frame at scale 1/3 becomes 1333x1000, each byte the mean of a 3x3
      // block; leftover edge columns and rows are dropped, and decoded codes are not painted in
      // this path.
      int f = Math.round(1 / scale);
      int dw = w / f, dh = h / f;
      var data = new byte[dw * dh];
      for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
          int sum = 0;
          for (int by = 0; by < f; by++) {
            int row = (cy0 + y * f + by) * img.rowStride + cx0 + x * f;
            for (int bx = 0; bx < f; bx++) sum += img.data[row + bx] & 0xff;
          }
          data[y * dw + x] = (byte) (sum / (f * f));
        }
      return new LumaImage(data, dw, dh, dw);
    }
    var data = new byte[w * h];
    for (int y = 0; y < h; y++) System.arraycopy(img.data, (cy0 + y) * img.rowStride + cx0, data, y * w, w);
    // Decoded codes are blanked before decoding at full or upscaled size, so they are not reported
    // again.
    for (int i = 0; i < results.size(); i++) paint(data, w, h, cx0, cy0, results.get(i).corners);
    var crop = new LumaImage(data, w, h, w);
    if (scale == 1) return crop;
    // Upscales by the rounded integer factor, passing geo through.
    return Resample.up(crop, Math.round(scale), geo);
  }

  /** Fills a decoded code's quad, grown ~12 % plus 3 px, with the median of pixels
   *  sampled just outside it. */
  private static void paint(byte[] d, int w, int h, int cx0, int cy0, float[] quad) {
    float cx = 0, cy = 0;
    for (int i = 0; i < 4; i++) { cx += quad[i * 2] / 4; cy += quad[i * 2 + 1] / 4; }
    float[] x = new float[4], y = new float[4];
    float y0 = 1e9f, y1 = -1e9f, x1 = -1e9f, x0 = 1e9f;
    for (int i = 0; i < 4; i++) {
      // Each corner moves out by 12 % plus 3 px: a corner 50 px from the center ends 56 px out.
      float g = 3f / Math.max(1, (float) Math.hypot(quad[i * 2] - cx, quad[i * 2 + 1] - cy)) + 1.12f;
      x[i] = cx + g * (quad[i * 2] - cx) - cx0; y[i] = cy + g * (quad[i * 2 + 1] - cy) - cy0;
      x0 = Math.min(x0, x[i]); x1 = Math.max(x1, x[i]);
      y0 = Math.min(y0, y[i]); y1 = Math.max(y1, y[i]);
    }
    // Nothing is painted when the grown quad's box lies fully outside the crop.
    if (x1 < 0 || y1 < 0 || x0 >= w || y0 >= h) return;
    // two points per edge, each sampled 3 and 7 px further out from the center
    int[] sm = new int[16]; int sn = 0;
    for (int e = 0; e < 4; e++) {
      int n = (e + 1) & 3;
      for (int k = 0; k < 2; k++) {
        float t = k * 0.5f + 0.25f;
        float px = x[e] + (x[n] - x[e]) * t, py = y[e] + (y[n] - y[e]) * t;
        float dx = px - (cx - cx0), dy = py - (cy - cy0), dd = (float) Math.hypot(dx, dy);
        for (int s = 0; s < 2; s++) {
          float off = s * 4 + 3;
          int sx = Math.round(px + dx / dd * off), sy = Math.round(py + dy / dd * off);
          if (sx >= 0 && sy >= 0 && sx < w && sy < h) sm[sn++] = d[sy * w + sx] & 0xff;
        }
      }
    }
    if (sn < 4) return;
    Arrays.sort(sm, 0, sn);
    // Takes the upper median when the sample count is even.
    byte fill = (byte) sm[sn / 2];
    int yb = Math.max(0, (int) Math.floor(y0)), ye = Math.min(h - 1, (int) Math.ceil(y1));
    // Fills row by row at pixel centers: each row meets the edges between their extremes,
    // horizontal edges are skipped, and the half-open test counts a shared vertex once.
    for (int yy2 = yb; yy2 <= ye; yy2++) {
      float lo = 1e9f, hi = -1e9f;
      for (int e = 0; e < 4; e++) {
        float ay = y[e], by = y[(e + 1) & 3];
        float yy = yy2 + 0.5f;
        if (yy < Math.min(ay, by) || yy >= Math.max(ay, by) || ay == by) continue;
        float ix = x[e] + (x[(e + 1) & 3] - x[e]) * (yy - ay) / (by - ay);
        lo = Math.min(lo, ix); hi = Math.max(hi, ix);
      }
      if (lo > hi) continue;
      int xa = Math.max(0, Math.round(lo)), xe = Math.min(w - 1, Math.round(hi));
      for (int xx = xa; xx <= xe; xx++) d[yy2 * w + xx] = fill;
    }
  }

  private static int famOf(String format) {
    // QR is 0, Data Matrix 1, every other format 2.
    return format.equals("QR_CODE") ? 0 : format.equals("DATA_MATRIX") ? 1 : 2;
  }

  /** Geometric mean of the two edges leaving the first corner. */
  private static float side(float[] q) {
    return (float) Math.sqrt((float) Math.hypot(q[2] - q[0], q[3] - q[1])
        * (float) Math.hypot(q[6] - q[0], q[7] - q[1]));
  }

  private int clustersIn(float[] q) {
    int n = 0;
    float x0 = 1e9f, x1 = -1e9f, y1 = -1e9f, y0 = 1e9f;
    for (int i = 0; i < 4; i++) {
      x0 = Math.min(x0, q[i * 2]); x1 = Math.max(x1, q[i * 2]);
      y0 = Math.min(y0, q[i * 2 + 1]); y1 = Math.max(y1, q[i * 2 + 1]);
    }
    // Counts finder clusters whose point falls inside the quad's bounding box, edges included.
    for (var c : clusters) if (c.x >= x0 && c.x <= x1 && c.y >= y0 && c.y <= y1) n++;
    return n;
  }

  /** 10th-to-90th percentile luma spread inside the quad's bounding box. */
  private float contrast(float[] q) {
    float y0 = 1e9f, x1 = -1e9f, y1 = -1e9f, x0 = 1e9f;
    for (int i = 0; i < 4; i++) {
      x0 = Math.min(x0, q[i * 2]); x1 = Math.max(x1, q[i * 2]);
      y0 = Math.min(y0, q[i * 2 + 1]); y1 = Math.max(y1, q[i * 2 + 1]);
    }
    int[] hist = new int[256]; int n = 0;
    // every second pixel in both axes
    for (int y = Math.max(0, (int) y0); y < Math.min(img.height, (int) y1 + 1); y += 2)
      for (int x = Math.max(0, (int) x0); x < Math.min(img.width, (int) x1 + 1); x += 2) {
        hist[img.data[img.rowStride * y + x] & 0xff]++;
        n++;
      }
    // With fewer than 16 samples the contrast is 0; lo and hi are the first values where 10 % of
    // samples accumulate from either end.
    if (n < 16) return 0;
    int lo = 0, acc = 0;
    for (int v = 0; v < 256; v++) { acc += hist[v]; if (acc * 10 >= n) { lo = v; break; } }
    int hi = 255; acc = 0;
    for (int v = 255; v >= 0; v--) { acc += hist[v]; if (acc * 10 >= n) { hi = v; break; } }
    return hi - lo;
  }

  /** Collects the open regions worth reporting: plausible size and contrast, no overlaps. */
  private void buildUnread() {
    unreadQ = new ArrayList<>(); unreadF = new ArrayList<>();
    // A family's median is set only once it has at least 3 decoded codes; otherwise its size test
    // is skipped.
    float[] med = new float[4]; // median decoded side per family
    for (int fam = 0; fam < 4; fam++) {
      var sides = new ArrayList<Float>();
      for (var res : results) if (famOf(res.format) == fam) sides.add(side(res.corners));
      if (sides.size() >= 3) { Collections.sort(sides); med[fam] = sides.get(sides.size() / 2); }
    }
    float refContrast = 0; // median contrast of up to 40 decoded codes
    if (results.size() >= 3) {
      var cs = new ArrayList<Float>();
      // The step spreads samples across the list: 100 results give step 2 and 40 samples.
      for (int i = 0; i < results.size() && cs.size() < 40; i += Math.max(1, results.size() / 40))
        cs.add(contrast(results.get(i).corners));
      Collections.sort(cs);
      refContrast = cs.get(cs.size() / 2);
    }
    for (var r : regs) {
      if (r.done || covered(r.quad)) continue;
      // Blob-only regions need at least two finder clusters inside them to be reported.
      if (r.src == 0 && clustersIn(r.quad) < 2) continue;
      if (refContrast > 0 && contrast(r.quad) < 0.4f * refContrast) continue;
      float s = side(r.quad);
      // Side must stay within 2.5 times the family median: with a median of 80, only 32 to 200
      // passes.
      if (med[r.fam] > 0 && (s > med[r.fam] * 2.5f || s < med[r.fam] / 2.5f)) continue;
      boolean dup = false;
      // Keeps the first of any overlapping quads in region order.
      for (var u : unreadQ) if (RapDecoder.overlap(r.quad, u)) dup = true;
      if (dup) continue;
      unreadQ.add(r.quad);
      unreadF.add(r.fam);
    }
  }
}

/*
 * Tracks decoded marks across camera frames and turns them into view-space quads for drawing. When
 * the switches select legacy mode, every call is forwarded to a TrackerOld. Otherwise decode
 * results and resets go into a concurrent queue, and onFrame drains it in order, runs the
 * TrackEngine and publishes a volatile View snapshot. marks(nowMs) reads that snapshot under the
 * object lock, may push the pose forward in time, and projects each mark through the pose and w2v.
 * It reuses Mark objects from one call to the next.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class Tracker {
  /**
   * Upper bound, in milliseconds, on how far past the snapshot time marks(nowMs) extrapolates the
   * pose.
   */
  static final double MAX_AHEAD_MS = 50.0;

  /**
   * Number of luma buffers that lumaBuffer hands out in rotation; a buffer is returned again after
   * this many further calls.
   */
  private static final int POOL = 4;
  /**
   * Once more than this many commands are queued, onDecode drops new decodes; resets are still
   * queued.
   */
  private static final int MAX_CMDS = 64;

  private final TrackSwitches sw;
  private final boolean legacy;
  private final TrackerOld old;
  private final TrackEngine engine;
  private final GyroPredict gyro = new GyroPredict();

  private final ConcurrentLinkedQueue<Cmd> cmds = new ConcurrentLinkedQueue<Cmd>();
  /**
   * Counts queued commands so the queue itself need not be walked, because
   * ConcurrentLinkedQueue.size() is linear; it is raised after each add and lowered after each
   * poll.
   */
  private final AtomicInteger cmdCount = new AtomicInteger();
  private volatile String debug = "";
  private long debugAt;

  /**
   * Latest snapshot from onFrame; it is null after a reset or a failed frame, and then
   * marks(nowMs) returns an empty list.
   */
  private volatile TrackEngine.View view;
  private volatile float viewW;
  private volatile float viewH;

  private final byte[][] pool = new byte[POOL][];
  private int poolNext;

  public Tracker() { this(new TrackSwitches()); }

  public Tracker(TrackSwitches in) {
    // A null argument falls back to default switches.
    sw = in == null ? new TrackSwitches() : in.copy();
    legacy = sw.legacy();
    if (legacy) {
      old = new TrackerOld();
      engine = null;
      return;
    }
    old = null;
    engine = new TrackEngine();
    engine.fast = sw.fast;
    // Gyro prediction is enabled only when fast mode is also on.
    engine.useGyro = sw.gyro && sw.fast;
    engine.hideLost = sw.hideLost;
    engine.gyro = gyro;
  }

  public boolean isLegacy() { return legacy; }

  public TrackSwitches switches() { return sw; }

  public GyroPredict gyro() { return gyro; }

  public void setCamera(double focalPx, int workW, int rotation) {
    // Focal length is stored as a fraction of the working width, so 1000 px at width 640 gives
    // 1.5625; a non-positive input stores 0.
    if (engine != null) engine.focalWork = focalPx > 0.0 && workW > 0 ? focalPx / workW : 0.0;
    gyro.setImageRotation(rotation);
  }

  public void setViewSize(float w, float h) {
    viewW = w;
    viewH = h;
    if (old != null) old.setViewSize(w, h);
  }

  public void reset(long seq) {
    if (legacy) {
      old.reset(seq);
      return;
    }
    // The engine reset is queued so that it runs inside onFrame, in order with pending decodes.
    // The drawn list and the dead-band cache are cleared at once, under the lock that marks(nowMs)
    // takes.
    cmds.add(new Cmd(true, seq, 0, null, null));
    cmdCount.incrementAndGet();
    view = null;
    gyro.reset();
    synchronized (this) {
      list.clear();
      lastDrawn.clear();
      visibleN = 0;
    }
  }

  public int markCount() {
    if (legacy) return old.markCount();
    TrackEngine.View v = view;
    return v == null ? 0 : v.total;
  }

  public int visibleCount() { return legacy ? old.visibleCount() : visibleN; }

  /**
   * Returns a read-only view of the live list, which the next marks(nowMs) call refills.
   */
  public Collection<Mark> marks() {
    if (legacy) return legacyMarks();
    return Collections.unmodifiableList(list);
  }

  /**
   * Linear search by key over the current marks; returns null if no mark has that key.
   */
  public Mark get(String key) {
    for (Mark m : marks()) if (m.key.equals(key)) return m;
    return null;
  }

  private Collection<Mark> legacyMarks() {
    // The legacy path rebuilds the list from new Mark objects on every call.
    list.clear();
    for (TrackerOld.Mark m : old.marks()) {
      Mark n = new Mark();
      n.key = m.key();
      System.arraycopy(m.quad(), 0, n.q, 0, 8);
      n.createdAt = m.createdAt();
      n.visible = m.isVisible();
      list.add(n);
    }
    return Collections.unmodifiableList(list);
  }

  public void onMotion(long seq, float[] rotation, long freshMs) {
    // Only the legacy tracker uses motion samples; the engine path ignores them.
    if (legacy) old.onMotion(seq, rotation, freshMs);
  }

  /**
   * Reuses the pool slot unless its length differs from width*height; for example, 640x480 needs
   * 307200 bytes. A caller must be done with a buffer before POOL more calls.
   */
  public byte[] lumaBuffer(int width, int height) {
    int size = width * height;
    byte[] a = pool[poolNext];
    if (a == null || a.length != size) {
      a = new byte[size];
      pool[poolNext] = a;
    }
    poolNext = (poolNext + 1) % POOL;
    return a;
  }

  public void onDecode(long seq, long freshMs, String[] keys, float[][] worldQuads) {
    if (legacy) {
      old.onDecode(seq, freshMs, keys, worldQuads);
      return;
    }
    // Null or empty input is ignored, and unequal arrays are cut to the shorter length.
    if (keys == null || worldQuads == null || keys.length == 0) return;
    if (cmdCount.get() > MAX_CMDS) return;
    int n = Math.min(keys.length, worldQuads.length);
    String[] k = new String[n];
    float[][] q = new float[n][];
    for (int i = 0; i < n; i++) {
      k[i] = keys[i];
      // Quads are cloned, so the caller may reuse its arrays after this returns.
      q[i] = worldQuads[i] == null ? null : worldQuads[i].clone();
    }
    cmds.add(new Cmd(false, seq, freshMs, k, q));
    cmdCount.incrementAndGet();
  }

  public void onFrame(
    long seq,
    long freshMs,
    long frameTimeNs,
    byte[] luma,
    int width,
    int height,
    float[] w2v
  ) {
    if (legacy) return;
    ArrayList<Cmd> decodes = null;
    // Drains every queued command. A reset throws away the decodes collected before it, so only
    // decodes queued after the last reset are applied, once the frame has been processed.
    for (;;) {
      Cmd c = cmds.poll();
      if (c == null) break;
      cmdCount.decrementAndGet();
      if (c.reset) {
        // a reset drops every decode queued before it
        engine.reset(c.seq);
        decodes = null;
        continue;
      }
      if (decodes == null) decodes = new ArrayList<Cmd>();
      decodes.add(c);
    }
    try {
      engine.onFrame(seq, freshMs, frameTimeNs, luma, width, height, w2v);
      if (decodes != null) {
        for (Cmd c : decodes) engine.onDecode(c.seq, c.keys, c.quads, c.nowMs);
      }
      view = engine.publish(freshMs);
      // Debug text refreshes only after freshMs advances 400 since the last refresh.
      if (sw.debug && freshMs - debugAt >= 400L) {
        debugAt = freshMs;
        debug = engine.debugText();
      }
    } catch (RuntimeException e) {
      // On any runtime failure the engine is reset with this frame's seq and the view is cleared,
      // so no marks are drawn from a broken state.
      engine.reset(seq);
      view = null;
    }
  }

  public int maskQuads(double[] out8, int count, int width, int height) {
    // Returns 0 in legacy mode, when skipKnown is off, or when the engine throws; otherwise it
    // returns the engine's count for out8.
    if (legacy || !sw.skipKnown) return 0;
    try {
      return engine.maskQuads(out8, count, width, height);
    } catch (RuntimeException e) {
      return 0;
    }
  }

  public String debugText() { return legacy ? (sw.debug ? "legacy tracker" : "") : debug; }

  private final ArrayList<Mark> list = new ArrayList<Mark>();
  private final ArrayList<Mark> spare = new ArrayList<Mark>();
  private int visibleN;
  private final HashMap<String, float[]> lastDrawn = new HashMap<String, float[]>();
  /**
   * Dead band in view pixels: while the view is still, a drawn quad keeps its old corners unless
   * some coordinate moves by at least this much.
   */
  static final float DEAD_PX = 0.4f;

  public synchronized Collection<Mark> marks(long nowMs) {
    if (legacy) return legacyMarks();
    TrackEngine.View v = view;
    // Earlier Mark objects move to spare for reuse, so collections returned by previous calls are
    // emptied.
    spare.addAll(list);
    list.clear();
    visibleN = 0;
    if (v == null || !v.poseOk) return Collections.unmodifiableList(list);
    // The gap nowMs - v.tMs is clamped to 0..MAX_AHEAD_MS, then scaled by aheadGain / dtMs. For
    // example, a gap of 25, dtMs 33 and gain 1 give ahead ≈ 0.76.
    double ahead = sw.predict && sw.fast && v.aheadGain > 0
        ? Math.max(0, Math.min(MAX_AHEAD_MS, (nowMs - v.tMs))) / v.dtMs * v.aheadGain
        : 0;
    double[] P = v.pose;
    if (ahead > 0) {
      double[] vt = v.vel;
      // Blends the identity matrix toward the velocity matrix by ahead (0 gives identity, 1 gives
      // vel) and applies the result to the pose.
      for (int i = 0; i < 9; i++) {
        double id = i == 0 || i == 4 || i == 8 ? 1 : 0;
        mA[i] = id + (vt[i] - id) * ahead;
      }
      TrackEngine.mul(mA, 0, v.pose, 0, mB, 0);
      // Normalises so that element 8 is 1; this is skipped when that element is near zero.
      if (Math.abs(mB[8]) > 1e-12) {
        double s = 1.0 / mB[8];
        for (int i = 0; i < 9; i++) mB[i] *= s;
      }
      P = mB;
    }
    boolean still = isStill(v);
    float vw = viewW;
    float vh = viewH;
    float[] w2v = v.w2v;
    // P may be the shared mB scratch, so a private copy is projected.
    double[] homo = new double[9];
    System.arraycopy(P, 0, homo, 0, 9);
    float[] q = new float[8];
    for (TrackEngine.MkSnap m : v.marks) {
      // Marks in state LOST are never drawn. COASTING is drawn as coasting.
      if (m.state == TrackEngine.LOST) continue;
      // Skips a mark if any corner falls at or behind either projection's w threshold.
      if (!project(homo, w2v, m.mq, q)) continue;
      float minX = Float.MAX_VALUE;
      float minY = Float.MAX_VALUE;
      float maxX = -Float.MAX_VALUE;
      float maxY = -Float.MAX_VALUE;
      for (int i = 0; i < 4; i++) {
        minX = Math.min(minX, q[i * 2]);
        maxX = Math.max(maxX, q[i * 2]);
        minY = Math.min(minY, q[i * 2 + 1]);
        maxY = Math.max(maxY, q[i * 2 + 1]);
      }
      float size = Math.max(maxX - minX, maxY - minY);
      // Drops quads of 2 px or less (or NaN) and oversized ones; for a 1080x1920 view the limit is
      // 8680.
      if (!(size > 2f) || size > Math.max(vw, vh) * 4 + 1000) continue;
      if (vw > 0 && vh > 0) {
        float cx = (minX + maxX) * 0.5f;
        float cy = (minY + maxY) * 0.5f;
        float pad = size * 0.2f;
        // The centre may lie up to 20% of the size outside the view, so size 100 allows -20 to
        // vw+20. This check is skipped while the view size is unknown.
        if (cx < -pad || cx > vw + pad || cy < -pad || cy > vh + pad) continue;
      }
      Mark d = spare.isEmpty() ? new Mark() : spare.remove(spare.size() - 1);
      d.key = m.key;
      d.createdAt = m.created;
      d.coasting = m.state == TrackEngine.COASTING;
      d.visible = true;
      float[] last = lastDrawn.get(m.key);
      if (last == null) {
        last = new float[8];
        System.arraycopy(q, 0, last, 0, 8);
        lastDrawn.put(m.key, last);
      } else if (!(still && within(last, q))) {
        System.arraycopy(q, 0, last, 0, 8);
      }
      System.arraycopy(last, 0, d.q, 0, 8);
      list.add(d);
      visibleN++;
    }
    return Collections.unmodifiableList(list);
  }

  private static boolean within(float[] a, float[] b) {
    for (int i = 0; i < 8; i++) if (Math.abs(a[i] - b[i]) >= DEAD_PX) return false;
    return true;
  }

  /**
   * Still means translation under 0.3 and a linear part within 0.0015 of identity in summed
   * deviation; for example, vt[2]=vt[5]=0.2 gives crawl 0.28.
   */
  private static boolean isStill(TrackEngine.View v) {
    double[] vt = v.vel;
    double crawl = Math.hypot(vt[2], vt[5]);
    double angle = Math.abs(vt[0] - 1) + Math.abs(vt[1]) + Math.abs(vt[3]) + Math.abs(vt[4] - 1);
    return crawl < 0.3 && angle < 0.0015 && v.aheadGain >= 0;
  }

  private final double[] mA = new double[9];
  private final double[] mB = new double[9];
  private final double[] qd = new double[2];

  /**
   * Maps the four corners of mq through P and then w2v, dividing by the homogeneous w each time.
   * Returns false as soon as a w is not above 1e-9, which can leave out partly written.
   */
  private boolean project(double[] P, float[] w2v, double[] mq, float[] out) {
    for (int c = 0; c < 4; c++) {
      double x = mq[c * 2];
      double y = mq[c * 2 + 1];
      double bw = P[6] * x + P[7] * y + P[8];
      if (!(bw > 1e-9)) return false;
      double vx = (P[0] * x + P[1] * y + P[2]) / bw;
      double vy = (P[3] * x + P[4] * y + P[5]) / bw;
      double cw = w2v[6] * vx + w2v[7] * vy + w2v[8];
      if (!(cw > 1e-9)) return false;
      out[c * 2] = (float) ((w2v[0] * vx + w2v[1] * vy + w2v[2]) / cw);
      out[c * 2 + 1] = (float) ((w2v[3] * vx + w2v[4] * vy + w2v[5]) / cw);
    }
    return true;
  }

  /**
   * quad() exposes the internal array, and its values change when the Mark is reused by a later
   * marks(nowMs) call.
   */
  public static final class Mark {
    private String key;
    private final float[] q = new float[8];
    private long createdAt;
    private boolean visible;
    private boolean coasting;

    public String key() { return key; }
    public float[] quad() { return q; }
    public long createdAt() { return createdAt; }
    public boolean isVisible() { return visible; }
    public boolean isCoasting() { return coasting; }
    /**
     * Coasting marks are drawn at 0.45 opacity.
     */
    public float alpha() { return coasting ? 0.45f : 1.0f; }
  }

  /**
   * Queued entry: either a reset carrying only seq, or a decode carrying cloned keys and quads.
   */
  private static final class Cmd {
    final boolean reset;
    final long seq;
    final long nowMs;
    final String[] keys;
    final float[][] quads;

    Cmd(boolean reset, long seq, long nowMs, String[] keys, float[][] quads) {
      this.reset = reset;
      this.seq = seq;
      this.nowMs = nowMs;
      this.keys = keys;
      this.quads = quads;
    }
  }
}

package com.lannelix.decoder;

/**
 * Reads a blurred Data Matrix symbol.
 *
 * The symbol size and orientation are picked from the alternating timing patterns along the side
 * profiles, a Gaussian point-spread function is fitted to the solid finder edges, and the module
 * coverages are then solved by least squares against a linear model: intensity = paper -
 * contrast * coverage. Modules are committed round by round, most confident first.
 */
final class DmBlur {

	private final DmDecoder d;

	/** Refuses when the best candidate's track score is below this. */
	static final float T_MIN = Float.parseFloat(System.getProperty("dm.tmin", "1.35"));
	/** ...or when it does not beat the runner-up by this factor. */
	static final float T_RATIO = Float.parseFloat(System.getProperty("dm.tratio", "1.25"));
	/** Refuses when both fitted kernel widths are below this. */
	static final float S_MIN = Float.parseFloat(System.getProperty("dm.smin", "0"));
	/** Upper bound on the samples per side profile. */
	static final int PN = Integer.getInteger("dm.pn", 512);
	/** Profile samples per unit of side length. */
	static final float PK = Float.parseFloat(System.getProperty("dm.pk", "3"));
	/** Half-width of the read window around each module centre, in modules. */
	static final float WIN = Float.parseFloat(System.getProperty("dm.win", "0.15"));
	/** Profile depth to aim for, as a fraction of a module. */
	static final float DFRAC = Float.parseFloat(System.getProperty("dm.dfrac", "0.1"));
	/** Depths, in pixels, at which the side profiles are sampled. */
	static final float[] DEPTH = depths(System.getProperty("dm.depths", "0.3,0.9"));
	static final int ND = DEPTH.length;
	/** Threshold for the module-mean timing check on both axes. */
	static final float T2_MIN = Float.parseFloat(System.getProperty("dm.t2min", "1.2"));
	/** Index of the last solve round (dm.feedback plus two). */
	static final int FEEDBACK = Integer.getInteger("dm.feedback", 4) + 2;
	/** Rounds that refit paper and contrast before modules start being committed. */
	static final int REGRESS = Integer.getInteger("dm.regress", 2);
	/** Smallest module change that re-queues its neighbourhood. */
	static final float ACTIVE = Float.parseFloat(System.getProperty("dm.active", "0.003"));
	/** 0 before the module solve, 1 once it has started. */
	int stage;
	/** Largest symbol side considered. */
	static final int MAX_N = 52;
	/** Smallest module size a candidate may have, in pixels. */
	static final float MIN_MODULE = 1.25F;
	/** Neighbourhood radius, in modules, of a module update. */
	static final int REACH = 2;
	/** Sweeps in the free pass. */
	static final int SWEEPS = 20;
	/** Fitted kernel widths along u and v, in modules. */
	float su;
	float sv;

	/** The best candidate's track score, and its ratio to the runner-up's. */
	float t1;
	float tRatio;
	/** The module-mean timing score of the chosen candidate. */
	float t2v;
	/** Reason for the last refusal. */
	String why;
	/** Set when solve() ran out of the decoder's time budget. */
	private boolean timeout;

	/** Points per edge profile. */
	private static final int NPT = 19;
	/** Prefix sums of 16x gray values along each side profile, per side and depth. */
	private final int[][] psum;
	/**
	 * Pitch across each side, the mean of the two sides next to it.
	 */
	private final float[] plen;
	/**
	 * Samples actually taken per side, between 32 and PN.
	 */
	private final int[] pn;

	/** Edge offsets tried per kernel width. */
	private static final int NO = 17;
	/**
	 * Light level, and its drop at full coverage: intensity = paper - contrast * coverage.
	 */
	private float paper;
	private float contrast;
	private final float[] edgeSamples;
	/** Kernel widths tried. */
	private static final int NS = 34;
	/** Samples covered by one module's weights. */
	private static final int MK = 12;
	/**
	 * Shared by all instances and built once by basis().
	 */
	private static float[] basisCache;
	/** Augmented 3x4 normal-equation matrix reused by edgeFit(). */
	private final double[][] normalMatrix;
	/**
	 * Edge offset per side in modules, from edgeFit().
	 */
	private final float[] fitOff;

	/* Solver scratch, grown (never shrunk) as needed. */
	private float[] obs = new float[0];
	private float[] res = new float[0];
	private float[] x = new float[0];
	private boolean[] fixed = new boolean[0];
	private float[] weightsU = new float[0];
	private float[] weightsV = new float[0];
	private float[] weightU = new float[0];
	private float[] weightV = new float[0];

	/** Chosen rotation and size, fitted edge offsets (in modules) and noise level. */
	private int rot, rows, cols;
	private float edgeTop, edgeBottom, edgeLeft, edgeRight, noiseLvl;
	private final float[] tableValues = new float[12 * 24 + 4];
	/** Per-module sample weights, 12 per module. */
	private float[] modU, modV;

	/** Commit round per module (0 = free) and modules whose neighbourhood changed. */
	private byte[] rank = new byte[0];
	private boolean[] need = new boolean[0];

	DmBlur(DmDecoder d) {
		final int rowCount = ND * 4;
		final int pnLen = PN + 1;
		normalMatrix = new double[3][4];
		edgeSamples = new float[40];
		// One row per side and depth, indexed side * ND + depth, with PN + 1 prefix sums.
		psum = new int[rowCount][pnLen];
		plen = new float[4];
		pn = new int[4];
		fitOff = new float[4];
		modU = new float[0];
		modV = new float[0];
		this.d = d;
	}

	int rows() { return rows; }
	int cols() { return cols; }
	/** Quarter turns the module grid is rotated relative to the source frame. */
	int rotation() { return rot; }

	private float val(final float u, final float v) {
		float pu, pv;
		if (rot == 0) { pu = u; pv = v; }
		else if (rot == 1) { pu = 1f - v; pv = u; }
		else { pu = 1f - u; if (rot == 2) pv = 1f - v; else { pv = pu; pu = v; } }
		d.map(pu, pv);
		return d.gs(d.mpx, d.mpy);
	}

	/** Profiles the four sides, picks the symbol size and rotation from the timing patterns, fits the
	 *  blur kernel on the finder edges and solves the modules. False, with why set, on refusal. */
	boolean run(final float pitch, final float[] sd, final float noise) {
		final float range = d.gHi - d.gLo;
		noiseLvl = Math.max(1f, noise);

		/* Side profiles at each depth, stored as prefix sums so any window can be averaged at once. */
		for (int s = 0; s < 4; ++s) {
			// Since + binds tighter than &, these are (s + 1) & 3 and (s + 3) & 3, the two sides
			// next to s; for s = 0 they are 1 and 3.
			final int side = s + 1 & 3, opp = s + 3 & 3;
			final float sidePitch = (sd[side] + sd[opp]) * 0.5f;
			final float perpLen = sd[s];
			// Between 32 and PN samples, so a psum row of PN + 1 entries always fits.
			final int samples = Math.max(32, Math.min(PN, (int) (perpLen * PK)));
			pn[s] = samples;
			for (int j = 0; j < ND; ++j) {
				// Pixels divided by the side's pitch give a fraction of the unit square.
				final float dep = DEPTH[j] / sidePitch;
				final int[] sum = psum[s * ND + j];
				sum[0] = 0;
				for (int k = 0; k < samples; ++k) {
					final float t = 0.5f + k;
					final float p = t / samples, q = dep;
					final float pu, pv;
					if (s == 0) { pu = p; pv = q; }
					else if (s == 1) { pu = 1f - q; pv = p; }
					else {
						final float fp = 1f - p;
						if (s == 2) { pu = fp; pv = 1f - q; }
						else { pu = q; pv = fp; }
					}
					d.map(pu, pv);
					// Gray values are stored as 16x integers, so a window mean takes two
					// prefix-sum reads; 512 samples at 255 * 16 stay far inside int.
					sum[k + 1] = sum[k] + (int) (d.gs(d.mpx, d.mpy) * 16f);
				}
			}
			plen[s] = sidePitch;
		}

		int bestRot = -1, bestN = 0, bestM = 0;
		float bestT = 0f, runnerT = 0f;
		for (final DmSpec sp : DmSpec.ALL) {
			for (int o = 0; o < 2; ++o) {
				final int n = o == 0 ? sp.rows : sp.cols, m = o == 0 ? sp.cols : sp.rows;
				// A square symbol is tried once. Oversized candidates, and those whose modules
				// would be under MIN_MODULE pixels, are skipped.
				if (o == 1 && n == m || Math.max(n, m) > MAX_N || pitch / Math.max(n, m) < MIN_MODULE) continue;
				for (int r = 0; r < 4; ++r) {
					// These are the two sides meeting at a corner: m modules along side r and n
					// along the next, with opposite parity.
					final float ta = altSum(r, m, true), tb = altSum(r + 1 & 3, n, false);
					if (ta <= 0f || tb <= 0f) continue;
					/* The weaker axis dominates; the stronger one only separates close candidates. */
					final float t = Math.min(ta, tb) + 0.25f * Math.max(ta, tb);
					if (t > bestT) {
						// A new best pushes the old best down to runner-up.
						runnerT = bestT;
						bestRot = r; bestN = n; bestM = m; bestT = t;
					} else if (t > runnerT) { runnerT = t; }
				}
			}
		}
		if (DmDecoder.debug) System.err.printf("dm blur: best %dx%d rot %d t=%.2f (second %.2f)%n", bestN, bestM, bestRot, bestT, runnerT);

		stage = 0;
		t1 = bestT;
		// The floor keeps the ratio finite when only one candidate scored.
		tRatio = bestT / Math.max(0.01f, runnerT);
		t2v = 0f;
		/* Refuse a weak or ambiguous winner. */
		if (bestRot < 0 || bestT < T_MIN || bestT < T_RATIO * runnerT) { why = "tracks"; return false; }
		rot = bestRot;
		rows = bestN;
		cols = bestM;

		/* The solid finder sides must be darker than the quiet zone just outside them. */
		float outLeft = 0, inLeft = 0;
		for (int r = 1; r < rows - 1; ++r) {
			final float u = 0.5f / cols, v = (r + 0.5f) / rows;
			inLeft += val(u, v);
			// u = 0.5 / cols is the centre of column 0, and -1.2 / cols is 1.2 modules outside it;
			// the row pair below works the same way. The corner modules are left out of every sum.
			outLeft += val(-1.2f / cols, v);
		}
		float inBottom = 0, outBottom = 0;
		for (int k = 1; k < cols - 1; ++k) {
			final float u = (k + 0.5f) / cols;
			inBottom += val(u, 1f - 0.5f / rows);
			outBottom += val(u, 1f + 1.2f / rows);
		}
		// The outside mean must exceed the inside mean by a fifth of the gray range.
		if (outLeft / (rows - 2) - inLeft / (rows - 2) < 0.2f * range) { why = "no L"; return false; }
		if (outBottom / (cols - 2) - inBottom / (cols - 2) < 0.2f * range) { why = "no L"; return false; }
		edgeTop = edgeBottom = edgeLeft = edgeRight = 0;
		su = edgeFit(0, -1);
		// edgeFit() overwrites paper and contrast, so side 0's values are kept before side 1 is
		// fitted.
		final float paper0 = paper, contrast0 = contrast;
		sv = edgeFit(1, -1);
		if (su <= 0 || sv <= 0) { why = "kernel"; return false; }
		/* The other two sides reuse the fitted kernel widths and the averaged paper and contrast. */
		final float paperMean = paper = (paper + paper0) * 0.5f;
		final float contrastMean = contrast = (contrast + contrast0) * 0.5f;
		// Side 2 is profiled like side 1 and side 3 like side 0, so each takes that side's width.
		edgeFit(2, sv);
		edgeFit(3, su);
		// The two fits above overwrote paper and contrast again.
		paper = paperMean;
		contrast = contrastMean;
		edgeLeft = fitOff[0];
		// Sides 1 and 3 measure depth from the far edge, so their offsets change sign.
		edgeBottom = -fitOff[1];
		edgeTop = fitOff[2];
		edgeRight = -fitOff[3];
		if (DmDecoder.debug) System.err.printf("dm blur: sigma %.2f x %.2f modules, paper %.0f contrast %.0f, edges L %.2f T %.2f R %.2f B %.2f%n",
				su, sv, paper, contrast, edgeLeft, edgeTop, edgeRight, edgeBottom);
		// Contrast must reach 30% of the gray range.
		if (contrast < range * 0.3f) { why = "contrast"; return false; }
		if (Math.max(su, sv) < S_MIN) { why = "sharp"; return false; }

		/* Second timing check on module means along both axes, using the fitted edges. */
		final float t2 = Math.min(altMean(true), altMean(false));
		if (DmDecoder.STAT) System.err.printf("dmstat blurcheck t1=%.2f ratio=%.2f t2=%.2f su=%.2f sv=%.2f%n", bestT, bestT / Math.max(0.01f, runnerT), t2, su, sv);
		t2v = t2;
		if (t2 < T2_MIN) { why = "tracks2"; return false; }
		stage = 1;
		timeout = false;
		solve();
		if (timeout) { why = "time"; return false; }
		return true;
	}

	/** Parses a comma-separated list of depths. */
	private static float[] depths(final String s) {
		final String[] parts = s.split(",");
		final float[] out = new float[parts.length];
		for (int i = 0; i < out.length; ++i) out[i] = Float.parseFloat(parts[i]);
		return out;
	}

	/** Timing-pattern score of one side profile for a given module count: the difference between the
	 *  expected light and dark module means over its standard error. */
	private float altSum(final int side, final int modules, final boolean parity) {
		final int n = pn[side];
		final int half = modules / 2;
		/* Use the sampled depth nearest the target depth. */
		final float want = DFRAC * plen[side] / modules;
		int j0 = 0;
		while (j0 + 1 < ND && Math.abs(DEPTH[j0 + 1] - want) < Math.abs(DEPTH[j0] - want)) j0++;
		final int[] sum = psum[side * ND + j0];
		/* Too few samples per module to resolve the pattern. */
		final float samplesPerModule = n / (float) modules;
		if (samplesPerModule < 1.5f) return 0f;
		float sae = 0f, sao = 0f, see = 0f, soo = 0f;
		for (int i = 0; i < modules; ++i) {
			final float pos = 0.5f + i;
			// The window spans plus or minus WIN modules around the centre; at 4 samples per
			// module, module 0 reads samples 1 to 2. hi is at least lo + 1, so the mean never
			// divides by zero.
			int lo = (int)((pos - WIN) * samplesPerModule);
			int hi = Math.max(lo + 1, (int)((pos + WIN) * samplesPerModule));
			final float g = (sum[hi] - sum[lo]) / (16f * (hi - lo));
			if (((i & 1) == 0) == parity) { sae += g; see += g * g; }
			else { sao += g; soo += g * g; }
		}
		final float me = sae / half, mo = sao / half;
		// Pooled variance of both classes, clamped at zero against rounding. The noise level is
		// added so a very clean profile cannot give an unbounded score.
		final float v = Math.max(0f, (see - half * me * me + soo - half * mo * mo) / (half * 2 - 2));
		return (mo - me) / (float) Math.sqrt((v + noiseLvl * noiseLvl) * 2f / half);
	}

	/** Same score as altSum, read directly at the module centres of the fitted grid. */
	private float altMean(final boolean horizontal) {
		final int n = horizontal ? cols : rows;
		final int half = n / 2;
		float sae = 0f, sao = 0f, see = 0f, soo = 0f;
		for (int i = 0; i < n; ++i) {
			// Reads row 0 across, or the last column down, 0.4 of a module in from the outer edge.
			final float u = horizontal ? i + 0.5f : cols - 0.4f;
			final float v = horizontal ? 0.4f : i + 0.5f;
			final float g = valMean(u, v);
			// The e sums collect the modules that solve() presets dark, so a correct grid scores
			// positive.
			if (((i & 1) == 0) == horizontal) { sae += g; see += g * g; }
			else { sao += g; soo += g * g; }
		}
		final float me = sae / half, mo = sao / half;
		final float v = Math.max(0f, (see - half * me * me + soo - half * mo * mo) / (half * 2 - 2));
		return (mo - me) / (float) Math.sqrt((v + noiseLvl * noiseLvl) * 2f / half);
	}

	/** Polynomial approximation of the standard normal CDF. */
	private static float normalCdf(final float z) {
		final float az = Math.abs(z);
		// Beyond six standard deviations the result is taken as exactly 0 or 1.
		if (az > 6f) return z > 0 ? 1f : 0f;
		final float t = 1f / (1f + 0.2316419f * az);
		final float y = (float)(0.3989422804 * Math.exp(-0.5 * az * az)) * t
				* (0.31938154f + t * (-0.35656378f + t * (1.7814779f + t * (-1.8212559f + t * 1.3302745f))));
		// The tail is computed for |z| and mirrored for negative z.
		return z >= 0 ? 1f - y : y;
	}

	/** Read in module coordinates, corrected by the fitted edge offsets. */
	private float valMean(final float cu, final float cv) {
		// cu = 0 lands on edgeLeft and cu = cols on cols + edgeRight. With cols 10, edgeLeft 0.2
		// and edgeRight -0.1, cu = 10 reads at 0.99.
		final float u = (edgeLeft + cu * (cols + edgeRight - edgeLeft) / cols) / cols;
		final float v = (edgeTop + cv * (rows + edgeBottom - edgeTop) / rows) / rows;
		return val(u, v);
	}

	/** Fits one side's edge profile against the precomputed blurred-step basis: for each kernel width
	 *  and edge offset, paper, contrast and the inner level are solved by least squares, and the best
	 *  fit sets paper, contrast and fitOff[side]. A positive sigma restricts the search to that width.
	 *  Returns the fitted width in modules, or -1 when no fit qualifies. */
	private float edgeFit(final int side, final float sigma) {
		// Sides 0 and 3 are profiled across u, so they run along rows and their depth is scaled by
		// cols.
		final boolean hp = side == 0 || side == 3;
		final int len = hp ? rows : cols;
		final int win = Math.min(24, len - 2);
		final int across = hp ? cols : rows;
		for (int j = 0; j < NPT; ++j) {
			// 19 depths from -2 to +2.5 modules in quarter steps, each averaged over up to 24
			// reads that keep 1.5 modules clear of either end.
			final float depth = j * 0.25f - 2f;
			float acc = 0f;
			for (int k = 0; k < win; ++k) {
				final float along = ((k + 0.5f) * (len - 3f) / win + 1.5f) / len;
				if (side == 0) acc += val(depth / across, along);
				else if (side != 3) acc += val(along, side == 2 ? depth / across : 1f - depth / across);
				else acc += val(1f - depth / across, along);
			}
			edgeSamples[j] = acc / win;
		}
		final float[] basis = basis();
		final int lo, hi;
		// Widths lie on the grid 0.12 + 0.04 * i, from 0.12 to 1.44 modules; a given sigma is
		// rounded to its nearest index.
		if (sigma > 0) { lo = Math.max(0, Math.min(NS - 1, Math.round((sigma - 0.12f) / 0.04f))); hi = lo; }
		else { lo = 0; hi = NS - 1; }
		float bestSse = Float.MAX_VALUE, bestSigma = -1f, bestPaper = 0f, bestDepth = 0f, bestContrast = 0f;
		for (int i = lo; i <= hi; ++i) for (int pj = 0; pj < NO; ++pj) {
			final int off = (i * NO + pj) * NPT * 2;
			double s0 = 0, s1 = 0, sy = 0, s00 = 0, s01 = 0, s0y = 0, s11 = 0, s1y = 0, syy = 0;
			for (int j = 0; j < NPT; ++j) {
				final int bo = off + j * 2;
				final double bf = basis[bo], bd = basis[bo + 1], bs = edgeSamples[j];
				s0 += bf; s1 += bd;
				s00 += bf * bf; s11 += bd * bd; s01 += bf * bd;
				sy += bs; s0y += bf * bs; s1y += bd * bs; syy += bs * bs;
			}
			final double[][] a = normalMatrix;
			a[0][0] = NPT; a[0][1] = s0; a[0][2] = s1; a[0][3] = sy;
			a[1][0] = s0; a[1][1] = s00; a[1][2] = s01; a[1][3] = s0y;
			a[2][0] = s1; a[2][1] = s01; a[2][2] = s11; a[2][3] = s1y;
			if (!solve3(a)) continue;
			// The model is level = p - c * edge coverage - c2 * coverage beyond, hence the signs.
			// c must exceed one gray level, and the inner level must stay between -0.1 and 2.2
			// times c.
			final double p = a[0][3], c = -a[1][3], c2 = -a[2][3];
			if (c <= 1.0 || c2 < -0.1 * c || c2 > 2.2 * c) continue;
			// At the least-squares solution, SSE is syy minus the coefficients dotted with the
			// right-hand side.
			final double sse = syy - (sy * p - s0y * c - c2 * s1y);
			if (sse < bestSse) {
				bestSse = (float) sse;
				bestSigma = i * 0.04f + 0.12f;
				bestPaper = (float) p;
				// Offsets run from -0.4 to +0.4 modules in steps of 0.05.
				bestDepth = pj * 0.05f - 0.4f;
				bestContrast = (float) c;
			}
		}
		paper = bestPaper;
		contrast = bestContrast;
		// Without a qualifying fit, paper, contrast and the offset are all left at 0.
		fitOff[side] = bestSigma > 0 ? bestDepth : 0;
		return bestSigma;
	}

	/** Edge basis table, built once: per kernel width, edge offset and profile point, the coverage
	 *  of the blurred edge module and of everything beyond it. */
	private static synchronized float[] basis() {
		if (basisCache != null) return basisCache;
		final float[] b = new float[NS * NO * NPT * 2];
		for (int i = 0; i < NS; ++i) for (int pj = 0; pj < NO; ++pj) {
			for (int j = 0; j < NPT; ++j) {
				final float sigma = i * 0.04f + 0.12f;
				// Profile depth relative to the edge offset. b[bo] is the blurred coverage of [0,
				// 1), and b[bo + 1] is the coverage of everything from 1 on.
				final float z = j * 0.25f - 2f - (pj * 0.05f - 0.4f);
				final int bo = ((i * NO + pj) * NPT + j) * 2;
				final float cdf0 = normalCdf(z / sigma);
				final float cdf1 = normalCdf((z - 1f) / sigma);
				b[bo] = cdf0 - cdf1;
				b[bo + 1] = cdf1;
			}
		}
		basisCache = b; return b;
	}

	/** 3x3 normal equations, partial pivoting, answer in column 3; false on a singular fit. */
	private static boolean solve3(final double[][] a) {
		for (int j = 0; j < 3; ++j) {
			int k = j;
			for (int i = j + 1; i < 3; ++i) if (Math.abs(a[i][j]) > Math.abs(a[k][j])) k = i;
			// A near-zero pivot means the basis columns are dependent at this offset.
			if (Math.abs(a[k][j]) < 1e-9) return false;
			final double[] tmp = a[k]; a[k] = a[j]; a[j] = tmp;
			for (int i = 0; i < 3; ++i) if (i != j) {
				final double f = a[i][j] / a[j][j];
				for (int l = j; l < 4; ++l) a[i][l] -= f * a[j][l];
			}
		}
		// Gauss-Jordan leaves a diagonal system, so this division yields the solution.
		for (int j = 0; j < 3; ++j) a[j][3] /= a[j][j];
		return true;
	}

	private void solve() {
		/* Size the scratch for this symbol; observations are taken on a half-module grid. */
		final int W = cols * 2 + 2, H = rows * 2 + 2;
		if (obs.length < W * H) { obs = new float[W * H]; res = new float[W * H]; }
		if (x.length < rows * cols) { x = new float[rows * cols]; fixed = new boolean[rows * cols]; }
		if (weightsU.length < W * 5) weightsU = new float[W * 5];
		if (weightsV.length < H * 5) weightsV = new float[H * 5];
		if (weightU.length < cols) weightU = new float[cols];
		if (weightV.length < rows) weightV = new float[rows];

		float mn = 255f;
		for (int j = 0; j < H; ++j) for (int i = 0; i < W; ++i) {
			final float g = valMean((i - 0.5f) * 0.5f, (j - 0.5f) * 0.5f);
			obs[j * W + i] = g;
			if (g < mn) mn = g;
		}
		/* Contrast may not exceed the measured range by more than twice the noise. */
		if (contrast > paper - mn + noiseLvl * 2) contrast = paper - mn + noiseLvl * 2;
		/* Observations in coverage units: obs = 0 bright, 1 dark. */
		for (int j = 0; j < H; ++j) for (int i = 0; i < W; ++i) obs[j * W + i] = (paper - obs[j * W + i]) / contrast;

		weights(weightsU, weightU, W, cols, su);
		weights(weightsV, weightV, H, rows, sv);
		modU = byModule(weightsU, modU, W, cols);
		modV = byModule(weightsV, modV, H, rows);

		/* Finder and timing modules are known; the rest start undecided. */
		for (int r = 0; r < rows; ++r) for (int c = 0; c < cols; ++c) {
			final float v;
			final boolean fix;
			// Column 0 and the last row are solid dark. Row 0 has its even columns dark, and the
			// last column has its odd rows dark. The first branch also wins at corner (0, 0).
			if (c == 0 || r == rows - 1) { v = 1f; fix = true; }
			else if (r == 0) { v = (c & 1) != 0 ? 0f : 1f; fix = true; }
			else if (c == cols - 1) { v = (r & 1) == 0 ? 0f : 1f; fix = true; }
			else { v = 0.5f; fix = false; }
			x[r * cols + c] = v;
			fixed[r * cols + c] = fix;
		}
		/* Initial residual: observations minus the blurred model of the starting values. */
		for (int j = 0; j < H; ++j) {
			final int by = base(j, rows);
			for (int i = 0; i < W; ++i) {
				final int bx = base(i, cols);
				float s = 0;
				// The model is separable: row weight times column weight, skipping modules outside
				// the symbol.
				for (int v = 0; v < 5; ++v) {
					final int sy = by + v;
					if (sy < 0 || sy >= rows) continue;
					final float wv = weightsV[j * 5 + v];
					if (wv == 0f) continue;
					float row = 0;
					for (int u = 0; u < 5; ++u) {
						final int sx = bx + u;
						if (sx < 0 || sx >= cols) continue;
						row += weightsU[i * 5 + u] * x[sy * cols + sx];
					}
					s += wv * row;
				}
				res[j * W + i] = obs[j * W + i] - s;
			}
		}

		if (rank.length < rows * cols) rank = new byte[rows * cols];
		java.util.Arrays.fill(rank, 0, rows * cols, (byte) 0);
		if (need.length < rows * cols) need = new boolean[rows * cols];
		java.util.Arrays.fill(need, 0, rows * cols, true);
		/* Each round relaxes the free modules; the first REGRESS rounds then refit paper and contrast,
		 * the later ones commit the modules furthest from 0.5, with a narrowing gate. */
		for (int pass = 0; pass <= FEEDBACK; ++pass) {
			if (d.expired()) { timeout = true; return; }
			// 20 sweeps in round 0, 10 in refit rounds and 5 in commit rounds.
			final int sweeps = pass == 0 ? SWEEPS : pass <= REGRESS ? 10 : 5;
			for (int sweep = 0; sweep < sweeps; ++sweep) {
				float worst = 0;
				for (int yl = 1; yl < rows - 1; ++yl) for (int xl = 1; xl < cols - 1; ++xl) {
					final int k = yl * cols + xl;
					if (fixed[k] || !need[k]) continue;
					final float val = step(yl, xl, W, H, Float.NaN);
					if (val > worst) worst = val;
					// A module that barely moved drops out until a neighbour moves.
					if (val > ACTIVE) touch(yl, xl); else need[k] = false;
				}
				// Stops early once no module moved by 0.01 in a sweep.
				if (worst < 0.01f) break;
			}
			if (pass < REGRESS) {
				/* Regress the measured levels on the modelled coverages to refit paper and contrast. */
				double sgg = 0, sg = 0, sl = 0, slg = 0;
				for (int k = 0; k < W * H; ++k) {
					final float o = obs[k];
					final double g = o - res[k];
					final double l = paper - contrast * o;
					sl += l; sg += g; slg += l * g; sgg += g * g;
				}
				final double n = W * H;
				final double det = sgg * n - sg * sg;
				if (det > 1e-6) {
					final double newContrast = -(slg * n - sl * sg) / det;
					final double newPaper = (sl + sg * newContrast) / n;
					final float contrastOld = contrast;
					// A refit that changes contrast by a factor of two or more is ignored.
					if (newContrast > contrastOld * 0.5 && newContrast < contrastOld * 2f) {
						for (int k = 0; k < W * H; ++k) {
							final float o = obs[k];
							final float model = o - res[k];
							// Observations are re-expressed in the new levels while the model
							// stays fixed, so the residual is recomputed from the model.
							obs[k] = (float) ((newPaper - (paper - contrast * o)) / newContrast);
							res[k] = obs[k] - model;
						}
						paper = (float) newPaper;
						contrast = (float) newContrast;
						// Every residual changed, so every module is re-queued.
						java.util.Arrays.fill(need, 0, rows * cols, true);
					}
				}
				continue;
			}
			// The last round only relaxes; nothing is committed in it.
			if (pass == FEEDBACK) break;
			// With REGRESS 2 the gate is 0.42, 0.36, 0.30 and 0.24 in rounds 2 to 5. A module is
			// committed only once it lies further than that from 0.5.
			final float widen = 0.42f - 0.06f * (pass - REGRESS);
			for (int yl2 = 1; yl2 < rows - 1; ++yl2) for (int xl2 = 1; xl2 < cols - 1; ++xl2) {
				final int k = yl2 * cols + xl2;
				if (fixed[k] || Math.abs(x[k] - 0.5f) < widen) continue;
				// The module snaps to 0 or 1 and the residual follows. Neighbours are re-queued
				// only if the snap moved it by more than ACTIVE.
				if (step(yl2, xl2, W, H, x[k] > 0.5f ? 1 : 0) > ACTIVE) touch(yl2, xl2);
				fixed[k] = true;
				rank[k] = (byte)(pass - REGRESS + 1);
			}
		}

		for (int k = 0; k < rows * cols; ++k) {
			d.dark[k] = (byte)(x[k] > 0.5f ? 1 : 0);
			/* Finder and timing modules are known; committed modules rank by round, the rest by distance from 0.5. */
			final boolean boundary = k < cols || k >= (rows - 1) * cols || k % cols == 0 || k % cols == cols - 1;
			// Commit round 1 gives 255, round 2 gives 220, and so on. An uncommitted module at 0.6
			// gives 40; the value caps at 120 from 0.3 away.
			d.conf[k] = (byte)(boundary ? 255 : rank[k] > 0 ? 255 - (rank[k] - 1) * 35 : Math.min(120, (int)(Math.abs(x[k] - 0.5f) * 400)));
		}
	}

	/** Updates one module and keeps the residual in step. With v NaN the module takes its clamped
	 *  least-squares step; otherwise it is set to v. Returns the size of the change. */
	private float step(final int yl, final int xl, final int W, final int H, float v) {
		// Module yl touches the 12 samples from mj = (yl - 2) * 2 on, the same layout byModule()
		// builds; the range is clipped to the sample grid.
		final int k = yl * cols + xl, mj = (yl - 2) * 2, miL = (xl - 2) * 2;
		final int v0 = Math.max(0, mj), v1 = Math.min(H - 1, mj + 11);
		final int u0 = Math.max(0, miL), u1 = Math.min(W - 1, miL + 11);
		// With these bases, modU[colBase + i2] is the weight of sample i2 on module xl.
		final int colBase = xl * MK - miL, rowBase = yl * MK - mj;
		final float[] mu = modU, mv = modV, r = res;
		if (Float.isNaN(v)) {
			float grad = 0;
			for (int j2 = v0; j2 <= v1; ++j2) {
				final float ww = mv[rowBase + j2];
				if (ww == 0f) continue;
				float s = 0;
				final int row = j2 * W;
				for (int i2 = u0; i2 <= u1; ++i2) s += mu[colBase + i2] * r[row + i2];
				grad += ww * s;
			}
			// The module's model column is the outer product of its u and v weights, so its
			// squared norm is weightU[xl] * weightV[yl], and grad over that norm is the exact
			// one-module least-squares step.
			final float det = weightU[xl] * weightV[yl];
			// A module with almost no weight on any sample stays as it is.
			if (det < 1e-6f) return 0;
			v = x[k] + grad / det;
			if (v < 0) v = 0; else if (v > 1) v = 1;
		}
		final float dv = v - x[k];
		if (dv == 0f) return 0;
		x[k] = v;
		for (int j2 = v0; j2 <= v1; ++j2) {
			final float ww = mv[rowBase + j2] * dv;
			if (ww == 0f) continue;
			final int row = j2 * W;
			for (int i2 = u0; i2 <= u1; ++i2) r[row + i2] -= mu[colBase + i2] * ww;
		}
		return Math.abs(dv);
	}

	/** Marks the interior modules within two of a moved module for another update. */
	private void touch(final int yl, final int xl) {
		final int v0 = Math.max(1, yl - REACH), v1 = Math.min(rows - 2, yl + REACH);
		// Clamped to the interior, because boundary modules are fixed.
		final int u0 = Math.max(1, xl - REACH), u1 = Math.min(cols - 2, xl + REACH);
		for (int j2 = v0; j2 <= v1; ++j2) for (int i2 = u0; i2 <= u1; ++i2) need[j2 * cols + i2] = true;
	}

	/** Regroups the per-sample weights into 12 weights per module, one per nearby sample. */
	private static float[] byModule(final float[] w, float[] dst, final int W, final int modules) {
		if (dst.length < modules * MK) dst = new float[modules * MK];
		for (int m = 0; m < modules; ++m) for (int k = 0; k < MK; ++k) {
			final int i = (m - 2) * 2 + k;
			// idx is the position of module m among the five modules of sample i. Samples off the
			// grid, or whose five do not include m, get weight 0.
			final int idx = i < 0 || i >= W ? -1 : m - base(i, modules);
			dst[m * MK + k] = idx < 0 || idx >= 5 ? 0 : w[i * 5 + idx];
		}
		return dst;
	}

	/** First of the five modules that contribute to sample i. */
	private static int base(final int i, final int modules) { return (int) Math.floor((i - 0.5f) * 0.5f) - 2; }

	/** Gaussian coverage of the five nearest modules for each half-module sample, plus the per-module
	 *  sum of squared weights. */
	private void weights(final float[] w, final float[] norm, final int W, final int modules, final float sigma) {
		java.util.Arrays.fill(norm, 0, modules, 0f);
		for (int i = 0; i < W; ++i) {
			final float s = (i - 0.5f) * 0.5f; // sample -> module coordinates
			final int b = base(i, modules);
			for (int k = 0; k < 5; ++k) {
				final int mod = b + k;
				// Gaussian mass over [mod, mod + 1] as seen from the sample; norm counts only
				// modules inside the symbol.
				final float wk = normalCdf((mod + 1 - s) / sigma) - normalCdf((mod - s) / sigma);
				w[i * 5 + k] = wk;
				if (mod >= 0 && mod < modules) norm[mod] += wk * wk;
			}
		}
	}
}

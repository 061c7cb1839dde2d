package com.lannelix.decoder;

/** Reads rMQR symbols. */
final class RMqr {

	static boolean debug;

	private final RmqrCore core = new RmqrCore();
	private final Homography hom = new Homography();

	private LumaImage img;

	private int rows, cols;
	/** Sampling: the threshold halfway between the finder's dark and light module means. */
	private float thr, dark, light;
	/**
	 * Sized for the largest grid, 17 rows by 139 columns, so rows*cols never exceeds it.
	 */
	private byte[] grid = new byte[17 * 139];
	private float[] vals = new float[17 * 139];

	// Point correspondences for the perspective fit: module coordinates, image coordinates and weights.
	private final float[] ax = new float[8 * 8];
	private final float[] ay = new float[8 * 8];
	private final float[] bx = new float[8 * 8];
	private final float[] by = new float[8 * 8];
	private final float[] bw = new float[8 * 8];
	/**
	 * The four finder corners come first and accepted anchors follow. anchor() stops adding at 60,
	 * so the 64-entry arrays never overflow.
	 */
	private int npoints;

	/**
	 * Looks for an rMQR symbol around a detected finder-like pattern, trying each of the
	 * four orderings of its corners.
	 */
	Result tryFinder(LumaImage image, float[] c) {
		img = image;
		// Corner order 0 is used to check the finder and to set dark, light and thr, which every
		// later bit() call reads.
		if (!setOrientation(c, 0) || !finder()) return null;
		for (int k = 0; k < 4; k++)
			if (setOrientation(c, k)) {
				Result r = orientation();
				if (r != null) return r;
			}
		return null;
	}

	// -------- geometry --------

	private float gray(float x, float y) {
		int w = img.width, h = img.height;
		// negated so that NaN coordinates also yield NaN
		if (!(x >= 0 && y >= 0 && x <= w - 1.001f && y <= h - 1.001f)) return Float.NaN;
		// Bilinear interpolation. The bounds test above keeps x0+1 and y0+1 inside the image.
		int x0 = (int) x, y0 = (int) y;
		float fx = x - x0, fy = y - y0;
		int i = y0 * img.rowStride + x0;
		byte[] d = img.data;
		float a = d[i] & 0xff, b = d[i + 1] & 0xff, c = d[i + img.rowStride] & 0xff, e = d[i + img.rowStride + 1] & 0xff;
		return (a + (b - a) * fx) * (1 - fy) + (c + (e - c) * fx) * fy;
	}

	/** Module value near a module coordinate (mean of five offset samples). */
	private float modAt(float mx, float my) {
		float sum = 0;
		for (int k = 0; k < 5; k++) {
			float dx = k == 1 ? 0.2f : k == 2 ? -0.2f : 0;
			float dy = k == 3 ? 0.2f : k == 4 ? -0.2f : 0;
			float v = gray(hom.mapX(mx + dx, my + dy), hom.mapY(mx + dx, my + dy));
			if (v != v) return Float.NaN;
			sum += v;
		}
		return sum * 0.2f;
	}

	/** The module value at the center of module (col, row). */
	private float mod(int col, int row) {
		return modAt(col + 0.5f, row + 0.5f);
	}

	/**
	 * The product is positive when v lies on the dark side of thr, so this works for either
	 * polarity. For example, dark 40, thr 100 and v 60 give (-40)(-60) > 0, so 1. NaN gives 0.
	 */
	private int bit(float v) { return (v - thr) * (dark - thr) > 0 ? 1 : 0; }

	// -------- seeding from the finder --------

	/** Seeds the map from the finder's four corners, starting at the given one. */
	private boolean setOrientation(float[] c, int first) {
		// Outer corners of the 7x7 finder in module units; these are module edges, hence 7 rather
		// than 6.
		ax[0] = 0; ay[0] = 0; ax[1] = 7; ay[1] = 0; ax[2] = 7; ay[2] = 7; ax[3] = 0; ay[3] = 7;
		for (int k = 0; k < 4; k++) {
			// c holds four x,y pairs, and first rotates which of them lands on module (0,0).
			int ci = ((first + k) & 3) * 2;
			bx[k] = c[ci]; by[k] = c[ci + 1]; bw[k] = 1;
		}
		npoints = 4;
		return hom.fit(ax, ay, bx, by, null, 4);
	}

	private final float[] fv = new float[49];

	/** Verifies the finder pattern under the current mapping: a dark ring around a light ring around a dark 3x3. */
	private boolean finder() {
		float darkSum = 0, lightSum = 0;
		int darkN = 0, lightN = 0;
		for (int r = 0; r < 7; r++)
			for (int c = 0; c < 7; c++) {
				float v = mod(c, r);
				if (v != v) return false;
				fv[r * 7 + c] = v;
				// outer frame = dark, inner border ring = light, center 3x3 = dark
				boolean ring = c == 1 || c == 5 || r == 1 || r == 5;
				boolean center = c >= 2 && c <= 4 && r >= 2 && r <= 4;
				boolean border = c == 0 || c == 6 || r == 0 || r == 6;
				if (border || center) { darkSum += v; darkN++; }
				else if (ring) { lightSum += v; lightN++; }
			}
		dark = darkSum / darkN;
		light = lightSum / lightN;
		// Below 24 gray levels of contrast there is no usable threshold. This also keeps light -
		// dark away from zero in normalize().
		if (Math.abs(dark - light) < 24) return false;
		thr = 0.5f * (dark + light);
		int wrong = 0;
		for (int r = 0; r < 7; r++)
			for (int c = 0; c < 7; c++) {
				boolean black = c == 0 || c == 6 || r == 0 || r == 6 || (c >= 2 && c <= 4 && r >= 2 && r <= 4);
				int want = black ? 1 : 0;
				if (bit(fv[r * 7 + c]) != want) wrong++;
			}
		// Tolerates up to 4 of the 49 modules misread.
		return wrong <= 4;
	}

	// -------- orientation probe --------

	/** With the finder seeded at one corner: check the surroundings and try to read the format strips. */
	private Result orientation() {
		boolean ok = false;
		// The top edge after the finder must run dark, light, dark; column 7 beside the finder must be light.
		if (bit(mod(8, 0)) == 1 && bit(mod(9, 0)) == 0 && bit(mod(10, 0)) == 1) {
			int lightCol = 0;
			for (int r = 0; r < 7; r++) if (bit(mod(7, r)) == 0) lightCol++;
			if (lightCol >= 6) ok = true;
		}
		if (!ok) return null;

		// The quiet zone above and left of the finder must be light.
		int light = 0, total = 0;
		// total counts every sample here, not only dark ones: 13 above plus 7 at the left, of which
		// at most 3 may read dark.
		for (int c = -1; c < 12; c++) { float v = mod(c, -1); if (v != v) return null; total++; if (bit(v) == 0) light++; }
		for (int r = 0; r < 7; r++) { float v = mod(-1, r); if (v != v) return null; total++; if (bit(v) == 0) light++; }
		if (light < total - 3) return null;

		// Format strip (unmirrored) gives the version and the error-correction level.
		RmqrCore.Layout l0 = RmqrCore.layout(0);
		int[] dist = new int[1];
		int raw = 0;
		for (int i = 0; i < 18; i++) {
			int p = l0.fmt1[i];
			// The version is not known yet, so positions come from layout 0. p is row-major in a
			// grid l0.C wide, and the 18 bits are collected highest first.
			raw = (raw << 1) | bit(mod(p % l0.C, p / l0.C));
		}
		int fmt = RmqrCore.format(raw, false, 3, dist);
		if (debug) System.err.printf("  rmqr: orientation ok, format %d dist %d%n", fmt, dist[0]);
		if (fmt < 0) return null;
		// The low five bits give the version index and the rest give the error-correction class.
		int version = fmt & 31;
		int ecClass = fmt >> 5; // 0 = M, otherwise H

		RmqrCore.Layout l = RmqrCore.layout(version);
		rows = l.R; cols = l.C;

		// If the symbol is taller than the finder, the separator row below it must be light.
		if (rows > 7) {
			int top = 0;
			for (int c = 0; c < 8; c++) if (bit(mod(c, 7)) == 0) top++;
			if (top < 7) return null;
		}

		// Seed every alignment pattern.
		walk(l);

		// Mirrored format strip, read from the real grid.
		raw = 0;
		// Read only after walk(), so this strip is sampled under the map refined by the anchors.
		for (int i = 0; i < 18; i++) {
			int p = l.fmt2[i];
			float v = mod(p % cols, p / cols);
			if (v != v) return null;
			raw = (raw << 1) | bit(v);
		}
		int fmt2 = RmqrCore.format(raw, true, 4, dist);

		// Count how well the function modules match: the strongest check of the geometry.
		int fnMatch = 0, fnTotal = 0;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				if (l.kind[cols * r + c] == 1) {
					float v = mod(c, r);
					if (v != v) return null;
					fnTotal++;
					if (bit(v) == l.fixed(r, c)) fnMatch++;
				}
		if (debug) System.err.printf("  rmqr: v%d %s %dx%d anchors %d fmt2 %d function %d/%d%n",
				version + 1, ecClass == 0 ? "M" : "H", rows, cols, npoints - 4, fmt2, fnMatch, fnTotal);
		// At least 85% of the function modules must read as expected; for example, 70 of them need
		// 60 matches.
		if (fnMatch < fnTotal * 0.85f) return null;

		// Decode, first with the finder threshold, then with a refined one.
		String text = null;
		for (int pol = 0; pol < 2 && text == null; pol++) {
			sample(pol == 1);
			text = core.decode(grid, version, ecClass, -1);
			// A read that needed corrections is kept only if the padding and the end of data both
			// check out, which rejects most miscorrected grids.
			if (text != null && core.corrected > 0 && (!core.padOk || !core.ended)) text = null;
		}
		if (text == null) return null;

		float[] quad = {
			hom.mapX(0, 0), hom.mapY(0, 0),
			hom.mapX(cols, 0), hom.mapY(cols, 0),
			hom.mapX(cols, rows), hom.mapY(cols, rows),
			hom.mapX(0, rows), hom.mapY(0, rows)
		};
		// Confidence drops by 5 per correction, so 3 corrections give 85.
		return new Result("RMQR", text, null, quad, 100 - core.corrected * 5, core.gs1 ? QrDecoder.gs1Of(text) : null);
	}

	// -------- alignment-pattern walk --------

	/** Fits the mapping to the alignment patterns on the top and bottom edges, then to the bottom-right sub-finder. */
	private void walk(RmqrCore.Layout l) {
		int[] xs = RmqrCore.AL[RmqrCore.alIndex(cols)];
		for (int a = 0; a <= xs.length; a++) {
			// One extra pass, a == xs.length, targets the 5x5 sub-finder centered on the third
			// column and row from the right and bottom. The others are 3x3 patterns centered on
			// column xs[a] in row 1 and in the second-last row.
			float px = a < xs.length ? xs[a] + 0.5f : cols - 2.5f;
			if (a < xs.length) {
				anchor(px, 1.5f, 3);
				anchor(px, rows - 1.5f, 3);
			} else {
				anchor(px, rows - 2.5f, 5);
			}
		}
	}

	/** Aligns one anchor and adds its now-known position to the fit. */
	private void anchor(float col, float row, int size) {
		// initial predicted position, anchor top-left
		hom.mapX(col, row); hom.mapY(col, row);
		hom.mapX(col + 1, row); hom.mapY(col + 1, row);
		hom.mapX(col, row + 1); hom.mapY(col, row + 1);
		float best = -1, bdx = 0, bdy = 0;
		// The coarse pass scans ±1.5 modules in 0.25 steps. The fine pass scans ±0.3 in 0.08 steps
		// around the best so far. best carries over, so the fine pass replaces it only with a
		// better match. The 0.001 slack keeps float drift from skipping the last step.
		for (int pass = 0; pass < 2; pass++) {
			float step = pass == 0 ? 0.25f : 0.08f;
			float span = pass == 0 ? 1.5f : 0.3f;
			float ox = pass == 0 ? 0 : bdx, oy = pass == 0 ? 0 : bdy;
			for (float dy2 = -span; dy2 <= span + 0.001f; dy2 += step)
				for (float dx2 = -span; dx2 <= span + 0.001f; dx2 += step) {
					float s = score(col + ox + dx2, row + oy + dy2, size);
					if (s > best) { best = s; bdx = ox + dx2; bdy = oy + dy2; }
				}
		}
		// Accepts 80% of a perfect 3x3 score (9) or 84% of a perfect 5x5 score (25).
		float need = size == 3 ? 7.2f : 21f;
		if (debug) System.err.printf("    anchor (%.1f,%.1f) n=%d score %.1f shift %.2f,%.2f%n", col, row, size, best, bdx, bdy);
		if (best < need) return;
		if (npoints < 60) {
			ax[npoints] = col; ay[npoints] = row;
			// The image point at the shifted position is paired with the nominal module
			// coordinate, so refitting pulls the map onto the pattern. Weight 2 counts it double
			// against a corner.
			bx[npoints] = hom.mapX(col + bdx, row + bdy);
			by[npoints] = hom.mapY(col + bdx, row + bdy);
			bw[npoints] = 2;
			npoints++;
			// Refits after each anchor, so later anchors are predicted with the improved map and
			// walk's order matters.
			hom.fit(ax, ay, bx, by, bw, npoints);
		}
	}

	/** Pattern match: 3x3 is a dark ring around a light center; 5x5 is dark, light ring, dark center. */
	private float score(float cx, float cy, int size) {
		int h = size / 2;
		float sum = 0;
		for (int r = -h; r <= h; r++)
			for (int c = -h; c <= h; c++) {
				float v = modAt(cx + c, cy + r);
				if (v != v) return -1;
				float want;
				if (size == 3) want = (c == 0 && r == 0) ? 0 : 1;
				else {
					int ring = Math.max(Math.abs(c), Math.abs(r));
					want = ring == 1 ? 0 : 1;
				}
				float out = normalize(v);
				sum += want == 1 ? out : (1 - out);
			}
		return sum;
	}

	/** Darkness of a value between the light (0) and dark (1) means. */
	private float normalize(float v) {
		// dark and light differ by at least 24 once finder() passes, so the division is defined.
		// For example, light 200, dark 40 and v 120 give 0.5.
		float t = (light - v) / (light - dark);
		if (t < 0) t = 0; else if (t > 1) t = 1;
		return t;
	}

	// -------- sampling --------

	/**
	 * Builds the module grid: start from the finder's threshold and, with {@code relax}, refine it
	 * up to eight times to the midpoint of the means of both classes.
	 */
	private void sample(boolean relax) {
		// Each module value is sampled under the current mapping; unreadable ones take the threshold.
		float[] v = vals;
		float t = thr;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				float m = mod(c, r);
				// Unreadable modules take thr, so they sit on the boundary instead of pulling
				// either class mean.
				v[r * cols + c] = m == m ? m : thr;
			}
		if (relax) {
			t = thr;
			for (int iter = 0; iter < 8; iter++) {
				float s0 = 0, s1 = 0; int n0 = 0, n1 = 0;
				for (int i = 0; i < rows * cols; i++) {
					// Iterative mean split: each round moves t to the midpoint of the two class
					// means. The loop stops early when one class is empty and keeps the last t.
					if (v[i] < t) { s0 += v[i]; n0++; } else { s1 += v[i]; n1++; }
				}
				if (n0 == 0 || n1 == 0) break;
				t = 0.5f * (s0 / n0 + s1 / n1);
			}
		}
		boolean darkBelow = dark < light; // dark modules read below the threshold
		// grid holds 1 for dark whatever the polarity.
		for (int i = 0; i < rows * cols; i++)
			grid[i] = (byte) (((v[i] < t) == darkBelow) ? 1 : 0);
	}
}

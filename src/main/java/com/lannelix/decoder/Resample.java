package com.lannelix.decoder;

/**
 * Catmull–Rom bicubic upscale of luma images, with an optional unsharp mask.
 */
final class Resample {
	/**
	 * Pad-index table for upFast, shared by all calls. It only grows, so it fits the widest region
	 * seen, and entries past srcW + 4 are left over from earlier calls.
	 */
	private static int[] indexCache = new int[0];

	private Resample() {}

	static LumaImage up(LumaImage src, int scale, boolean sharpen) {
		int sw = src.width;
		int sh = src.height;
		int w = sw * scale;
		int h = sh * scale;
		// The intermediate has w output columns but only the sh source rows. The vertical pass
		// below reads rows from it.
		float[] t1 = new float[w * sh];
		/* Horizontal pass, clamping on source coordinates. */
		for (int y = 0; y < sh; y++) {
			int rowBase = y * src.rowStride;
			for (int ox = 0; ox < w; ox++) {
				// Pixel-centre mapping. With scale 2, ox 0 gives sx -0.25 (ix -1, frac 0.75) and
				// ox 1 gives 0.25 (ix 0, frac 0.25). Taps that fall outside the image clamp to the
				// edge pixel.
				float sx = (ox + 0.5f) / scale - 0.5f;
				int ix = (int) Math.floor(sx);
				float frac = sx - ix;
				int i0 = Math.max(0, Math.min(sw - 1, ix - 1));
				int i1 = Math.max(0, Math.min(sw - 1, ix));
				int i2 = Math.max(0, Math.min(sw - 1, ix + 1));
				int i3 = Math.max(0, Math.min(sw - 1, ix + 2));
				// The & 0xff reads the signed byte as 0..255.
				float p0 = src.data[i0 + rowBase] & 0xff;
				float p1 = src.data[i1 + rowBase] & 0xff;
				float p2 = src.data[i2 + rowBase] & 0xff;
				float p3 = src.data[i3 + rowBase] & 0xff;
				t1[y * w + ox] = cubicInterpolate(frac, p0, p1, p2, p3);
			}
		}
		float[] out = new float[w * h];
		for (int oy = 0; oy < h; oy++) {
			float sy = (oy + 0.5f) / scale - 0.5f;
			int iy = (int) Math.floor(sy);
			float frac = sy - iy;
			/* Rows are clamped once per output row, before the column loop. */
			int r0 = Math.max(0, Math.min(sh - 1, iy - 1));
			int r1 = Math.max(0, Math.min(sh - 1, iy));
			int r2 = Math.max(0, Math.min(sh - 1, iy + 1));
			int r3 = Math.max(0, Math.min(sh - 1, iy + 2));
			for (int ox = 0; ox < w; ox++) {
				float a0 = t1[r0 * w + ox];
				float a1 = t1[r1 * w + ox];
				float a2 = t1[r2 * w + ox];
				float a3 = t1[r3 * w + ox];
				out[oy * w + ox] = cubicInterpolate(frac, a0, a1, a2, a3);
			}
		}
		if (sharpen) {
			/* Unsharp mask: two box-blur passes with radius = scale, fixed
			 * strength 1.2. */
			float[] blur = box(out, w, h, Math.max(1, scale));
			// Away from the borders, two box passes make a tent-shaped kernel reaching 2 * scale
			// pixels.
			float[] blur2 = box(blur, w, h, Math.max(1, scale));
			for (int i = 0; i < out.length; i++) {
				// This is out + 1.2 * (out - blur), so detail above the blurred level is boosted
				// 1.2 times.
				out[i] += 1.2f * (out[i] - blur2[i]);
			}
		}
		// Catmull-Rom overshoots near edges and the mask adds more. Values are therefore rounded
		// and clamped to 0..255 before narrowing to byte.
		byte[] px = new byte[w * h];
		for (int i = 0; i < px.length; i++) {
			int v = Math.round(out[i]);
			px[i] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
		}
		return new LumaImage(px, w, h, w);
	}

	/**
	 * Reused buffers for {@link #upRegion} and {@link #upFast}, grown to the
	 * biggest region seen. The returned LumaImage views {@code px} and is
	 * only valid until the next call on the same scratch — consumers must
	 * be done with it first.
	 */
	static final class Scratch {
		LumaImage img;
		float[] tmp = new float[0];
		/* blurA / blurB hold the two box-blur passes of the sharpen step;
		 * tmp doubles as the intermediate buffer of each box pass. */
		float[] out = new float[0];
		float[] blurA = new float[0];
		float[] blurB = new float[0];
		byte[] px = new byte[0];
	}

	/**
	 * Upscale the source rectangle {@code (x0,y0,srcW,srcH)} by
	 * {@code scale}; source coordinates outside the rectangle clamp to its
	 * edges. The result is a view into {@code scratch}: valid only until
	 * the next call on the same scratch.
	 */
	static LumaImage upRegion(LumaImage src, int x0, int y0, int srcW,
			int srcH, int scale, boolean sharpen, Scratch scratch) {
		int w = srcW * scale;
		int h = srcH * scale;
		int n = w * h;
		// Buffers only grow. tmp is sized for w columns by srcH source rows, not for the full
		// output.
		if (scratch.tmp.length < w * srcH) {
			scratch.tmp = new float[w * srcH];
		}
		if (scratch.out.length < n) {
			scratch.out = new float[n];
		}
		if (scratch.px.length < n) {
			scratch.px = new byte[n];
		}
		float[] t1 = scratch.tmp;
		float[] out = scratch.out;
		for (int y = 0; y < srcH; y++) {
			int rowBase = (y0 + y) * src.rowStride;
			for (int ox = 0; ox < w; ox++) {
				float sx = (ox + 0.5f) / scale - 0.5f;
				int ix = (int) Math.floor(sx);
				float frac = sx - ix;
				/* local clamp (0..srcW-1) then shift into the full row */
				int i0 = x0 + Math.max(0, Math.min(srcW - 1, ix - 1));
				int i1 = x0 + Math.max(0, Math.min(srcW - 1, ix));
				int i2 = x0 + Math.max(0, Math.min(srcW - 1, ix + 1));
				int i3 = x0 + Math.max(0, Math.min(srcW - 1, ix + 2));
				t1[y * w + ox] = cubicInterpolate(frac,
						src.data[rowBase + i0] & 0xff,
						src.data[rowBase + i1] & 0xff,
						src.data[rowBase + i2] & 0xff,
						src.data[rowBase + i3] & 0xff);
			}
		}
		for (int oy = 0; oy < h; oy++) {
			float sy = (oy + 0.5f) / scale - 0.5f;
			int iy = (int) Math.floor(sy);
			float frac = sy - iy;
			int r0 = Math.max(0, Math.min(srcH - 1, iy - 1));
			int r1 = Math.max(0, Math.min(srcH - 1, iy));
			int r2 = Math.max(0, Math.min(srcH - 1, iy + 1));
			int r3 = Math.max(0, Math.min(srcH - 1, iy + 2));
			for (int ox = 0; ox < w; ox++) {
				float a0 = t1[r0 * w + ox];
				float a1 = t1[r1 * w + ox];
				float a2 = t1[r2 * w + ox];
				float a3 = t1[r3 * w + ox];
				out[oy * w + ox] = cubicInterpolate(frac, a0, a1, a2, a3);
			}
		}
		if (sharpen) {
			// blurA and blurB are always replaced together, so checking blurA covers both.
			if (scratch.blurA.length < n) {
				scratch.blurA = new float[n];
				scratch.blurB = new float[n];
			}
			int radius = Math.max(1, scale);
			float[] blurA = scratch.blurA;
			// box writes a full w * h intermediate into tmp. That is larger than the w * srcH
			// grown above whenever scale is above 1. The horizontal-pass data in tmp is no longer
			// needed at this point.
			float[] tmpBox = (scratch.tmp.length >= n) ? scratch.tmp
					: (scratch.tmp = new float[n]);
			box(out, w, h, radius, blurA, tmpBox);
			// scratch.tmp is the same array as tmpBox here.
			box(blurA, w, h, radius, scratch.blurB, scratch.tmp);
			float[] blurB = scratch.blurB;
			for (int i = 0; i < n; i++) {
				out[i] += 1.2f * (out[i] - blurB[i]);
			}
		}
		byte[] px = scratch.px;
		for (int i = 0; i < n; i++) {
			int v = Math.round(out[i]);
			px[i] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
		}
		/* Reuse the view across calls: rebuild only when its size changed
		 * or its buffer (compared by reference) is no longer px. */
		if (scratch.img == null || scratch.img.width != w
				|| scratch.img.height != h || scratch.img.data != px) {
			scratch.img = new LumaImage(px, w, h, w);
		}
		return scratch.img;
	}

	/**
	 * The four Catmull–Rom tap weights for fractional position {@code f},
	 * written to {@code w[o..o+3]} so that the interpolation is
	 * {@code w0*p0 + w1*p1 + w2*p2 + w3*p3}.
	 */
	private static void cubicWeights(float f, float[] w, int o) {
		// The weights sum to 1 for any f. At f 0 they are 0, 1, 0, 0, so the sample lands on p1.
		w[o] = 0.5f * (-f + 2 * f * f - f * f * f);
		w[o + 1] = 0.5f * (2 - 5 * f * f + 3 * f * f * f);
		w[o + 2] = 0.5f * (f + 4 * f * f - 3 * f * f * f);
		w[o + 3] = 0.5f * (-f * f + f * f * f);
	}

	/**
	 * Upscale of the source rectangle {@code (x0,y0,srcW,srcH)} without
	 * sharpening, using precomputed Catmull–Rom weights and a padded clamp
	 * index table. Like {@link #upRegion} the result views {@link Scratch}
	 * buffers, valid only until the next call on the same scratch.
	 */
	static LumaImage upFast(LumaImage src, int x0, int y0, int srcW, int srcH,
			int scale, Scratch s) {
		int w = srcW * scale;
		int h = srcH * scale;
		int n = w * h;
		if (s.tmp.length < w * srcH) {
			s.tmp = new float[w * srcH];
		}
		if (s.px.length < n) {
			s.px = new byte[n];
		}
		float[] t1 = s.tmp;
		/* Weights + floor shift for the horizontal pass — they depend only on
		 * the output column's position within its source pixel, so compute
		 * them once per position. */
		float[] wx = new float[scale * 4];
		// Output column ixs * scale + ox maps to ixs + (ox + 0.5) / scale - 0.5. Since ixs is
		// whole, the floor is ixs + ix0[ox] and the fraction does not depend on ixs. (ox + 0.5) /
		// scale - 0.5 lies in (-0.5, 0.5), so ix0 is -1 or 0.
		int[] ix0 = new int[scale];
		for (int ox = 0; ox < scale; ox++) {
			float sx = (ox + 0.5f) / scale - 0.5f;
			int f0 = (int) Math.floor(sx);
			ix0[ox] = f0;
			cubicWeights(sx - f0, wx, ox * 4);
		}
		byte[] data = src.data;
		byte[] px = s.px;
		/* Reused pad-index table, grown when a wider region comes in. */
		int need = srcW + 4;
		// k = ixs + ix0 runs from -1 to srcW - 1, and the taps read k + 1 .. k + 4, which are
		// indices 0 .. srcW + 3.
		int[] idxPad = indexCache.length < need
				? (indexCache = new int[need])
				: indexCache;
		for (int i = 0; i < need; i++) {
			/* idxPad[i] = x0 + clamp(i - 2): padded so the taps never leave the array */
			idxPad[i] = x0 + Math.max(0, Math.min(srcW - 1, i - 2));
		}
		for (int sy = 0; sy < srcH; sy++) {
			int rowBase = (y0 + sy) * src.rowStride;
			int t1base = sy * w;
			for (int ixs = 0; ixs < srcW; ixs++) {
				int colBase = t1base + ixs * scale;
				for (int ox = 0; ox < scale; ox++) {
					/* The four clamped taps for this output column. */
					int k = ixs + ix0[ox];
					// p0 is masked where it is used below.
					int p0 = data[rowBase + idxPad[k + 1]];
					int p1 = data[rowBase + idxPad[k + 2]] & 0xff;
					int p2 = data[rowBase + idxPad[k + 3]] & 0xff;
					int p3 = data[rowBase + idxPad[k + 4]] & 0xff;
					int out = colBase + ox;
					t1[out] = wx[ox * 4] * (p0 & 0xff)
							+ wx[ox * 4 + 1] * p1
							+ wx[ox * 4 + 2] * p2
							+ wx[ox * 4 + 3] * p3;
				}
			}
		}
		/* Vertical pass: the four row weights and clamped row offsets are
		 * computed once per output row. */
		float[] wy = new float[4];
		// scale * srcH equals h.
		for (int oy = 0; oy < scale * srcH; oy++) {
			float sy = (oy + 0.5f) / scale - 0.5f;
			int iy0 = (int) Math.floor(sy);
			cubicWeights(sy - iy0, wy, 0);
			int o0 = Math.max(0, Math.min(srcH - 1, iy0 - 1)) * w;
			int o1 = Math.max(0, Math.min(srcH - 1, iy0)) * w;
			int o2 = Math.max(0, Math.min(srcH - 1, iy0 + 1)) * w;
			int o3 = Math.max(0, Math.min(srcH - 1, iy0 + 2)) * w;
			float wy0 = wy[0], wy1 = wy[1], wy2 = wy[2], wy3 = wy[3];
			int outRow = oy * w;
			for (int ox = 0; ox < w; ox++) {
				// Adding 0.5 and truncating rounds non-negative values to nearest. Negative sums
				// end at 0 through the clamp either way.
				int v = (int) (wy0 * t1[o0 + ox] + wy1 * t1[o1 + ox]
						+ wy2 * t1[o2 + ox] + wy3 * t1[o3 + ox] + 0.5f);
				px[outRow + ox] = (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
			}
		}
		if (s.img == null || s.img.width != w || s.img.height != h
				|| s.img.data != px) {
			s.img = new LumaImage(px, w, h, w);
		}
		return s.img;
	}

	/**
	 * One box-blur pass (horizontal then vertical) with a running sum; the
	 * normalizer shrinks at the borders so no darkening. The horizontal
	 * result goes to {@code tmp}, the final result to {@code out}.
	 */
	private static void box(float[] in, int w, int h, int r,
			float[] out, float[] tmp) {
		// in must not be tmp. out may be in, because in is fully read before out is written.
		for (int y = 0; y < h; y++) {
			float acc = 0;
			int count = 0;
			// Starting at -r primes the window with the first r samples. The window is [x - r, x +
			// r] clipped to the row; with r 1, x 0 averages only columns 0 and 1.
			for (int x = -r; x < w; x++) {
				int a = x + r;
				int d = x - r - 1;
				if (a < w) {
					acc += in[y * w + a];
					count++;
				}
				if (d >= 0) {
					acc -= in[y * w + d];
					count--;
				}
				if (x >= 0) {
					// For x >= 0 and w >= 1, count is at least 1, so there is no division by zero.
					tmp[y * w + x] = acc / count;
				}
			}
		}
		for (int x = 0; x < w; x++) {
			float acc = 0;
			int count = 0;
			for (int y = -r; y < h; y++) {
				int a = y + r;
				int d = y - r - 1;
				if (a < h) {
					acc += tmp[a * w + x];
					count++;
				}
				if (d >= 0) {
					acc -= tmp[d * w + x];
					count--;
				}
				if (y >= 0) {
					out[y * w + x] = acc / count;
				}
			}
		}
	}

	/**
	 * Allocating variant used by up, with the same arithmetic as the buffered overload.
	 */
	private static float[] box(float[] in, int w, int h, int r) {
		float[] out = new float[in.length];
		float[] tmp = new float[in.length];
		for (int y = 0; y < h; y++) {
			float acc = 0;
			int count = 0;
			for (int x = -r; x < w; x++) {
				int a = x + r;
				int d = x - r - 1;
				if (a < w) {
					acc += in[y * w + a];
					count++;
				}
				if (d >= 0) {
					acc -= in[y * w + d];
					count--;
				}
				if (x >= 0) {
					tmp[y * w + x] = acc / count;
				}
			}
		}
		for (int x = 0; x < w; x++) {
			float acc = 0;
			int count = 0;
			for (int y = -r; y < h; y++) {
				int a = y + r;
				int d = y - r - 1;
				if (a < h) {
					acc += tmp[a * w + x];
					count++;
				}
				if (d >= 0) {
					acc -= tmp[d * w + x];
					count--;
				}
				if (y >= 0) {
					out[y * w + x] = acc / count;
				}
			}
		}
		return out;
	}

	/**
	 * Catmull-Rom interpolation at fractional position {@code t} in
	 * {@code 0..1} between {@code p1} and {@code p2}, with {@code p0}/{@code p3}
	 * the outer neighbours. Shared by {@link #up} and {@link #upRegion}.
	 */
	private static float cubicInterpolate(float t, float p0, float p1, float p2, float p3) {
		// At t 0 this returns p1, and at t 1 it returns p2.
		return p1 + 0.5f * t * (p2 - p0 + t * (2.0f * p0 - 5.0f * p1 + 4.0f * p2 - p3 + t * ((p1 - p2) * 3.0f + p3 - p0)));
	}
}

package com.lannelix.decoder;

import java.util.Arrays;

/**
 * Reed-Solomon error correcting over GF(256) with generator roots starting at a configurable power:
 * errors-and-erasures decoder, Forney algorithm, Berlekamp-Massey.
 */
public final class ReedSolomon {

	/** Capacity of the scratch buffers. */
	private static final int MAX_PARITY = 72;

	/**
	 * Twice 255 long, so EXP[LOG[a] + LOG[b]] needs no mod because the indices stay below 510.
	 */
	static final int[] EXP = new int[512];

	static final int[] LOG = new int[256];

	static {
		int x = 1;
		for (int i = 0; i < 255; i++) {
			EXP[i] = x;
			// LOG[0] carries no meaning, so zero operands are checked before any table lookup.
			LOG[x] = i;
			x <<= 1;
			if (x >= 256)
				x ^= 0x11d;
		}
		for (int i = 255; i < 512; i++)
			EXP[i] = EXP[i - 255];
	}

	static int mul(int a, int b) {
		if (a == 0 || b == 0)
			return 0;
		return EXP[LOG[a] + LOG[b]];
	}

	// instance-scoped GF tables, so a custom field polynomial leaves the shared static tables untouched.
	private final int[] gexp, glog;
	private final int gfirst;
	// reusable scratch, allocated once — the per-block / per-message decode loops stay allocation-free.
	private final int[] s = new int[MAX_PARITY];
	private final int[] lam = new int[MAX_PARITY];
	private final int[] lamPrev = new int[MAX_PARITY];
	private final int[] lamNext = new int[MAX_PARITY];
	private final int[] omega = new int[MAX_PARITY];
	private final int[] errPos = new int[MAX_PARITY];

	public ReedSolomon() { gexp = EXP; glog = LOG; gfirst = 0; }

	/** GF with a custom primitive polynomial and generator roots starting at {@code alpha^genPow}. */
	public ReedSolomon(int prim, int genPow) {
		gexp = new int[512]; glog = new int[256];
		int x = 1;
		// prim must carry the x^8 bit to bring x back below 256, and it must be primitive for all
		// 255 nonzero values to appear.
		for (int i = 0; i < 255; i++) { gexp[i] = x; glog[x] = i; x <<= 1; if (x >= 256) x ^= prim; }
		for (int i = 255; i < 512; i++) gexp[i] = gexp[i - 255];
		gfirst = genPow;
	}

	private int gmul(int a, int b) {
		if (a == 0 || b == 0) return 0;
		return gexp[glog[a] + glog[b]];
	}

	/**
	 * Corrects a block in place.
	 *
	 * @param data      data followed by parity
	 * @param n         number of codewords (data + parity)
	 * @param nsym      parity count
	 * @param erasures  known-bad positions (byte indices), or null
	 * @param nerr      the number of erasures
	 * @return number of corrected errors, or -1
	 */
	public int decode(int[] data, int n, int nsym, int[] erasures, int nerr) {
		if (nerr > nsym)
			return -1;
		int[] synd = s;
		boolean clean = true;
		for (int i = 0; i < nsym; i++) {
			int r = gexp[gfirst + i], v = 0;
			// Horner evaluation with data[0] as the highest-degree coefficient; syndrome i is the
			// value at alpha^(gfirst+i).
			for (int j = 0; j < n; j++) v = gmul(v, r) ^ data[j];
			synd[i] = v;
			if (v != 0) clean = false;
		}
		if (clean)
			return 0;

		// erasure locator
		int[] loc = lam, prev = lamPrev, next = lamNext;
		// The scratch arrays hold 72 entries, so nsym may be at most 70.
		Arrays.fill(loc, 0, nsym + 2, 0);
		loc[0] = 1;
		for (int e = 0; e < nerr; e++) {
			int pos = n - 1 - erasures[e], x = gexp[pos];
			// Multiplies by (1 + x z); the descending i reads loc[i-1] before it changes.
			for (int i = e + 1; i >= 1; i--) loc[i] ^= gmul(loc[i - 1], x);
		}
		// Berlekamp-Massey
		System.arraycopy(loc, 0, prev, 0, nsym + 2);
		// Berlekamp-Massey starts past the erasures and uses their locator as the seed.
		int L = nerr;
		for (int i = nerr; i < nsym; i++) {
			int d = 0;
			for (int j = 0; j <= L && j <= i; j++) d ^= gmul(loc[j], synd[i - j]);
			if (d != 0) {
				next[0] = loc[0];
				for (int j = 1; j <= nsym + 1; j++) next[j] = loc[j] ^ gmul(d, prev[j - 1]);
				if (2 * L <= i + nerr) {
					int inv = gexp[255 - glog[d]];
					for (int j = 0; j <= nsym + 1; j++) prev[j] = gmul(loc[j], inv);
					L = i + 1 + nerr - L;
				} else {
					for (int j = nsym + 1; j >= 1; j--) prev[j] = prev[j - 1];
					prev[0] = 0;
				}
				System.arraycopy(next, 0, loc, 0, nsym + 2);
			} else {
				for (int j = nsym + 1; j >= 1; j--) prev[j] = prev[j - 1];
				prev[0] = 0;
			}
		}
		int deg = nsym + 1;
		while (deg > 0 && loc[deg] == 0) deg--;
		if (deg != L || L > nsym)
			return -1;
		int nerrFinal = L - nerr;
		// Each error costs two parity symbols and each erasure one. For example, nsym 10 with 2
		// erasures allows 4 errors.
		if (2 * nerrFinal + nerr > nsym)
			return -1;

		// Chien search
		int found = 0;
		for (int pos = 0; pos < n; pos++) {
			// Tests alpha^-(n-1-pos) as a root of the locator, using Horner's rule in log form.
			int xinv = (255 - (n - 1 - pos)) % 255, sum = 0;
			for (int i = deg; i >= 0; i--) sum = (sum == 0 ? 0 : gexp[glog[sum] + xinv]) ^ loc[i];
			if (sum == 0) {
				if (found >= L) return -1;
				errPos[found++] = pos;
			}
		}
		if (found != L)
			return -1;

		// omega = locator*S mod x^nsym
		for (int i = 0; i < nsym; i++) {
			int v = 0;
			for (int j = 0; j <= i && j <= deg; j++) v ^= gmul(loc[j], synd[i - j]);
			omega[i] = v;
		}
		for (int e = 0; e < found; e++) {
			int pos = errPos[e], pwr = n - 1 - pos, xi = gexp[pwr];
			int xinv = (255 - pwr) % 255;
			// omega(xinv)
			int num = 0;
			for (int i = nsym - 1; i >= 0; i--) num = (num == 0 ? 0 : gexp[glog[num] + xinv]) ^ omega[i];
			// locator derivative (xinv), odd-degree terms only
			int den = 0;
			// In GF(2^8) the formal derivative keeps only the odd terms, each with coefficient
			// loc[i].
			for (int i = 1; i <= deg; i += 2) den ^= gmul(loc[i], gexp[((i - 1) * xinv) % 255]);
			if (den == 0) return -1;
			int y = gmul(num, gexp[255 - glog[den]]);
			// The Forney value assumes a first root of alpha^1, so it is scaled by X^(1-gfirst):
			// by X for gfirst 0 and not at all for 1.
			if (gfirst == 0) y = gmul(y, xi);
			else if (gfirst > 1) y = gmul(y, gexp[((255 - pwr) * (gfirst - 1)) % 255]);
			data[pos] ^= y;
		}
		// Rechecks every syndrome. A -1 from here leaves data already altered, while every earlier
		// -1 leaves it untouched.
		for (int i = 0; i < nsym; i++) {
			int r = gexp[gfirst + i], v = 0;
			for (int j = 0; j < n; j++) v = gmul(v, r) ^ data[j];
			if (v != 0)
				return -1;
		}
		// Counts only the errors found beyond the given erasures.
		return nerrFinal;
	}

	/**
	 * Always uses the static 0x11d tables and roots from alpha^0. data needs room for dataLen +
	 * nsym entries.
	 */
	public static void encode(int[] data, int dataLen, int nsym) {
		// generator
		int[] g = new int[nsym + 1];
		g[0] = 1;
		for (int i = 0; i < nsym; i++) {
			int[] ng = new int[nsym + 1];
			for (int j = 0; j <= i; j++) {
				ng[j] ^= g[j];
				ng[j + 1] ^= mul(g[j], EXP[i]);
			}
			g = ng;
		}
		int[] ec = new int[nsym];
		for (int i = 0; i < dataLen; i++) {
			// Shift-register division by the generator; ec ends as the remainder and is appended
			// after the data as parity.
			int f = data[i] ^ ec[0];
			for (int k = 0; k < nsym - 1; k++)
				ec[k] = ec[k + 1] ^ mul(f, g[k + 1]);
			ec[nsym - 1] = mul(f, g[nsym]);
		}
		System.arraycopy(ec, 0, data, dataLen, nsym);
	}
}

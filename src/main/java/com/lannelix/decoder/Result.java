/*
 * Holds one decoded symbol in final public fields; the five-argument constructor delegates to the
 * six-argument one and leaves gs1 null.
 */
package com.lannelix.decoder;

/** A decoded symbol. */
public final class Result {
	public final String gs1;
	public final String format;
	public final String text;
	public final byte[] rawBytes;
	public final float[] corners;
	public final int confidence;

	public Result(String format, String text, byte[] rawBytes, float[] corners, int confidence) {
		this(format, text, rawBytes, corners, confidence, null);
	}

	public Result(String format, String text, byte[] rawBytes, float[] corners, int confidence, String gs1) {
		this.gs1 = gs1;
		this.format = format;
		this.text = text;
		// The arrays are stored by reference, so a caller's later changes to rawBytes or corners
		// show through this result.
		this.rawBytes = rawBytes;
		this.corners = corners;
		this.confidence = confidence;
	}
}

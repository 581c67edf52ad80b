package com.privelor.android.engine.gl;

import com.privelor.android.engine.fp.FP;

import java.nio.IntBuffer;

/**
 * An RGBA color with each channel in 16.16 fixed point, so 65536 is full intensity. Alpha is 1.0
 * unless given.
 */
public class GLColor {

	public static final GLColor BLACK = new GLColor(0f, 0f, 0f, 1f);
	public static final GLColor RED = new GLColor(1f, 0f, 0f, 1f);
	public static final GLColor GREEN = new GLColor(0f, 1f, 0f, 1f);
	public static final GLColor BLUE = new GLColor(0f, 0f, 1f, 1f);

	public int red;
	public int green;
	public int blue;
	public int alpha = 65536;

	/**
	 * create an opaque black color
	 */
	public GLColor() {
	}

	public GLColor(float red, float green, float blue, float alpha) {
		this.red = FP.floatToFP(red);
		this.green = FP.floatToFP(green);
		this.blue = FP.floatToFP(blue);
		this.alpha = FP.floatToFP(alpha);
	}

	/**
	 * Parse "#rrggbb" (8 bits a channel) or "#rrrrggggbbbb" (16 bits a channel). Each channel
	 * becomes its value over the channel maximum, so "#ff0000" and "#ffff00000000" are both full
	 * red.
	 */
	public GLColor(String hex) {
		int digits = (hex.length() - 1) / 3;
		long max = (1L << (4 * digits)) - 1;
		red = channel(hex, 1, digits, max);
		green = channel(hex, 1 + digits, digits, max);
		blue = channel(hex, 1 + 2 * digits, digits, max);
	}

	private static int channel(String hex, int start, int digits, long max) {
		long value = Long.parseLong(hex.substring(start, start + digits), 16);
		return (int) ((value << 16) / max);
	}

	/**
	 * Appends red, green, blue and alpha at the buffer's position.
	 */
	public void put(IntBuffer buf) {
		buf.put(red);
		buf.put(green);
		buf.put(blue);
		buf.put(alpha);
	}
}

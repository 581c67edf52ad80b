package com.privelor.android.engine.fp;

/**
 * 16.16 fixed-point arithmetic in plain ints, the GL_FIXED format: 65536 is 1.0. Conversions from
 * floating point truncate toward zero, so 2π is 411774, π 205887 and π/2 102943.
 */
public final class FP {

	private FP() {
	}

	public static int floatToFP(float f) {
		return (int) (f * 65536);
	}

	public static int intToFP(int i) {
		return i << 16;
	}

	public static float toFloat(int a) {
		return a / 65536.0f;
	}

	/**
	 * Whole part, truncated toward zero like the float conversions: -1.5 gives -1.
	 */
	public static int toInt(int a) {
		return a / 65536;
	}

	public static int Mul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	/**
	 * Throws ArithmeticException when b is 0.
	 */
	public static int Div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	/**
	 * Sine of an angle in fixed-point radians. Any angle works, including negative ones and ones
	 * past a full turn.
	 */
	public static int Sin(int a) {
		return (int) (Math.sin(a / 65536.0) * 65536);
	}

	public static int Cos(int a) {
		// Truncation makes Cos(102943), the fixed-point π/2, exactly 0.
		return (int) (Math.cos(a / 65536.0) * 65536);
	}

	public static int Sqrt(int a) {
		// sqrt(a / 65536) * 65536 == sqrt(a * 65536)
		return (int) Math.sqrt(a * 65536.0);
	}

	/**
	 * Fixed-point degrees to fixed-point radians, e.g. 90.0 (5898240) gives 102943.
	 */
	public static int deg2rad(int deg) {
		return (int) (deg * (Math.PI / 180.0));
	}

	/**
	 * Fixed-point radians to fixed-point degrees.
	 */
	public static int rad2deg(int rad) {
		return (int) (rad * (180.0 / Math.PI));
	}
}

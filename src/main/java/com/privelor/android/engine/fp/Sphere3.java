package com.privelor.android.engine.fp;

/**
 * Spherical coordinates in fixed point: radius r, theta the angle from +Y, and phi the turn about
 * Y from +Z towards +X, the same sense as glRotatex about Y. phi is kept in [0, 411774), one full
 * turn, except where a caller writes the field directly.
 */
public class Sphere3 {

	/** 2π in fixed point */
	private static final int FULL_TURN = 411774;

	public int r;
	public int theta;
	public int phi;

	public Sphere3() {
	}

	public Sphere3(Vec3 v) {
		set(v);
	}

	public void set(Vec3 v) {
		r = v.length();
		double horz = Math.sqrt((double) v.x * v.x + (double) v.z * v.z);
		// Truncated like FP's constants, so a point with y == 0 gets theta 102943.
		theta = (int) (Math.atan2(horz, v.y) * 65536);
		phi = (int) (Math.atan2(v.x, v.z) * 65536);
		if (phi < 0) {
			phi += FULL_TURN;
		}
	}

	public void set(Sphere3 s) {
		r = s.r;
		theta = s.theta;
		phi = s.phi;
	}

	public void set(int r, int theta, int phi) {
		this.r = r;
		this.theta = theta;
		this.phi = wrap(phi);
	}

	/**
	 * Turns phi by the given fixed-point radians, wrapping into one full turn.
	 */
	public void addRotation(int radians) {
		phi = wrap(phi + radians);
	}

	private static int wrap(int angle) {
		angle %= FULL_TURN;
		if (angle < 0) {
			angle += FULL_TURN;
		}
		return angle;
	}
}

package com.privelor.android.engine.fp;

import java.io.Serializable;
import java.nio.IntBuffer;

/**
 * A 3D vector in 16.16 fixed point. Saved with Java serialization as part of a GLMesh.
 * <p>
 * The int constructor takes raw fixed-point values, while the float constructor and set(float,
 * float, float) convert. There is deliberately no set(int, int, int): set(0, 0, 50) widens to
 * float and means 50.0.
 * <p>
 * The arithmetic methods write "this op arg" into out, which may be this or arg.
 */
public class Vec3 implements Serializable {

	/** Serialization version ID - increment if the fields change */
	static final long serialVersionUID = 1;

	public static final Vec3 ORIGIN = new Vec3(0, 0, 0);
	public static final Vec3 Y_AXIS = new Vec3(0, 65536, 0);
	public static final Vec3 Z_AXIS = new Vec3(0, 0, 65536);

	public int x;
	public int y;
	public int z;

	public Vec3() {
	}

	public Vec3(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3(float x, float y, float z) {
		set(x, y, z);
	}

	public Vec3(Vec3 v) {
		set(v);
	}

	public void set(float x, float y, float z) {
		this.x = FP.floatToFP(x);
		this.y = FP.floatToFP(y);
		this.z = FP.floatToFP(z);
	}

	public void set(Vec3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	/**
	 * Converts from spherical coordinates: theta is measured from +Y, and phi turns about Y from
	 * +Z towards +X (the glRotatex sense). A point on the equator (theta 102943) gets y == 0.
	 */
	public void set(Sphere3 s) {
		int r_sin = FP.Mul(s.r, FP.Sin(s.theta));
		x = FP.Mul(r_sin, FP.Sin(s.phi));
		y = FP.Mul(s.r, FP.Cos(s.theta));
		z = FP.Mul(r_sin, FP.Cos(s.phi));
	}

	public void add(Vec3 v, Vec3 out) {
		out.x = x + v.x;
		out.y = y + v.y;
		out.z = z + v.z;
	}

	/**
	 * out = this - v
	 */
	public void delta(Vec3 v, Vec3 out) {
		out.x = x - v.x;
		out.y = y - v.y;
		out.z = z - v.z;
	}

	/**
	 * out = this * factor, factor in fixed point (65536 keeps the length).
	 */
	public void scale(int factor, Vec3 out) {
		out.x = FP.Mul(x, factor);
		out.y = FP.Mul(y, factor);
		out.z = FP.Mul(z, factor);
	}

	/**
	 * Per-axis smaller of this and v.
	 */
	public void minimum(Vec3 v, Vec3 out) {
		out.x = Math.min(x, v.x);
		out.y = Math.min(y, v.y);
		out.z = Math.min(z, v.z);
	}

	/**
	 * Per-axis larger of this and v.
	 */
	public void maximum(Vec3 v, Vec3 out) {
		out.x = Math.max(x, v.x);
		out.y = Math.max(y, v.y);
		out.z = Math.max(z, v.z);
	}

	/**
	 * Euclidean length in fixed point. The squares are summed in double, so long vectors do not
	 * overflow.
	 */
	public int length() {
		return (int) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
	}

	/**
	 * |x| + |y| + |z|, a cheap distance measure.
	 */
	public int manhattan() {
		return Math.abs(x) + Math.abs(y) + Math.abs(z);
	}

	/**
	 * Dot product in fixed point.
	 */
	public int dot(Vec3 v) {
		return (int) (((long) x * v.x + (long) y * v.y + (long) z * v.z) >> 16);
	}

	/**
	 * Scales this vector in place to length 1.0 (65536).
	 */
	public void normalize() {
		int len = length();
		x = FP.Div(x, len);
		y = FP.Div(y, len);
		z = FP.Div(z, len);
	}

	/**
	 * Appends x, y and z at the buffer's position.
	 */
	public void put(IntBuffer buf) {
		buf.put(x);
		buf.put(y);
		buf.put(z);
	}

	@Override
	public String toString() {
		return "(" + FP.toFloat(x) + "," + FP.toFloat(y) + "," + FP.toFloat(z) + ")";
	}
}

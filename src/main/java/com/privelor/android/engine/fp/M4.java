package com.privelor.android.engine.fp;

/**
 * A 4x4 matrix in 16.16 fixed point, stored row by row and applied to column vectors, as OpenGL
 * does. translate, rotate and scale load their transform, replacing the old contents, and return
 * this matrix so it can be passed straight on.
 */
public class M4 {

	/**
	 * Shared scratch matrix for one-shot transforms: load it and use the result at once. It is not
	 * synchronized, so it serves one user at a time.
	 */
	public static final M4 xform = new M4();

	/** element (row, col) is m[row * 4 + col] */
	private final int[] m = new int[16];

	private final int[] tmp = new int[16];

	/**
	 * create an identity matrix
	 */
	public M4() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = 0;
		}
		m[0] = m[5] = m[10] = m[15] = 65536;
	}

	/**
	 * Load a translation by v.
	 */
	public M4 translate(Vec3 v) {
		setIdentity();
		m[3] = v.x;
		m[7] = v.y;
		m[11] = v.z;
		return this;
	}

	/**
	 * Load a right-handed rotation by the given fixed-point radians about axis, as glRotatex
	 * does: turning +Z by π/2 about +Y gives +X. The axis need not be unit length.
	 */
	public M4 rotate(Vec3 axis, int radians) {
		int len = axis.length();
		int x = FP.Div(axis.x, len);
		int y = FP.Div(axis.y, len);
		int z = FP.Div(axis.z, len);
		int c = FP.Cos(radians);
		int s = FP.Sin(radians);
		int t = 65536 - c;

		setIdentity();
		m[0] = FP.Mul(FP.Mul(x, x), t) + c;
		m[1] = FP.Mul(FP.Mul(x, y), t) - FP.Mul(z, s);
		m[2] = FP.Mul(FP.Mul(x, z), t) + FP.Mul(y, s);
		m[4] = FP.Mul(FP.Mul(y, x), t) + FP.Mul(z, s);
		m[5] = FP.Mul(FP.Mul(y, y), t) + c;
		m[6] = FP.Mul(FP.Mul(y, z), t) - FP.Mul(x, s);
		m[8] = FP.Mul(FP.Mul(z, x), t) - FP.Mul(y, s);
		m[9] = FP.Mul(FP.Mul(z, y), t) + FP.Mul(x, s);
		m[10] = FP.Mul(FP.Mul(z, z), t) + c;
		return this;
	}

	/**
	 * Load a scale by fixed-point factors per axis.
	 */
	public M4 scale(int sx, int sy, int sz) {
		setIdentity();
		m[0] = sx;
		m[5] = sy;
		m[10] = sz;
		return this;
	}

	/**
	 * Load a uniform scale.
	 */
	public M4 scale(int s) {
		return scale(s, s, s);
	}

	/**
	 * out = this x b. out may be this or b.
	 */
	public void multiply(M4 b, M4 out) {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				long sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += (long) m[row * 4 + k] * b.m[k * 4 + col];
				}
				tmp[row * 4 + col] = (int) (sum >> 16);
			}
		}
		System.arraycopy(tmp, 0, out.m, 0, 16);
	}

	/**
	 * Transform point v (w = 1) into out. out may be v.
	 */
	public void multiply(Vec3 v, Vec3 out) {
		int x = (int) (((long) m[0] * v.x + (long) m[1] * v.y + (long) m[2] * v.z) >> 16) + m[3];
		int y = (int) (((long) m[4] * v.x + (long) m[5] * v.y + (long) m[6] * v.z) >> 16) + m[7];
		int z = (int) (((long) m[8] * v.x + (long) m[9] * v.y + (long) m[10] * v.z) >> 16) + m[11];
		out.x = x;
		out.y = y;
		out.z = z;
	}
}

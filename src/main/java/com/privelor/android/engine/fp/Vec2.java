package com.privelor.android.engine.fp;

import java.nio.IntBuffer;

/**
 * A 2D vector in 16.16 fixed point, used for texture coordinates.
 */
public class Vec2 {

	public int u;
	public int v;

	public Vec2() {
	}

	public Vec2(int u, int v) {
		this.u = u;
		this.v = v;
	}

	/**
	 * Appends u and v at the buffer's position.
	 */
	public void put(IntBuffer buf) {
		buf.put(u);
		buf.put(v);
	}
}

package com.privelor.android.engine.fp;

/**
 * A 4D vector in 16.16 fixed point.
 */
public class Vec4 {

	public int x;
	public int y;
	public int z;
	public int w;

	public Vec4() {
	}
}

/*
 * Root node that sets the GL clear color from its background and then runs the inherited render. A
 * null background leaves the current clear color unchanged.
 */
package com.privelor.android.engine.world;

import com.privelor.android.engine.gl.GLColor;

import javax.microedition.khronos.opengles.GL10;

/** Whole world's root object.  Defaults to a black background.
 */
public class World extends Node {
	private GLColor bgcolor = GLColor.BLACK;
	public World() {
	}
	public void setBackground(GLColor color) {
		this.bgcolor = color;
	}
    public void render(GL10 gl) {
		if (this.bgcolor != null) {
			gl.glClearColorx(this.bgcolor.red, this.bgcolor.green,
							 this.bgcolor.blue, this.bgcolor.alpha);
		}
		super.render(gl);
	}
}

/*
 * Holds a fixed-point position, an optional rotation axis with an angle, and a uniform scale, and
 * applies them in translate, rotate, scale order, either to the current GL matrix or to an M4.
 * render wraps draw in a push and pop so the transform does not leak to later objects, and
 * subclasses supply the drawing by overriding draw.
 */
package com.privelor.android.engine.gl;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.M4;
import com.privelor.android.engine.fp.Vec3;

import javax.microedition.khronos.opengles.GL10;

public class GLPositioned {

	public Vec3 position;

	public Vec3 rotation;

	public int angle;

	public int radius;

	public int scale;

	public GLPositioned() {
		position = new Vec3();
		rotation = null;
		angle = 0;
		radius = 0;
		// 65536 is 1.0 in the 16.16 fixed point used by the GL x-calls, and the transform methods
		// skip scaling when it holds this value.
		scale = 65536;
	}

	public final void setPosition(Vec3 pos) {
		position.set(pos);
	}

	public final void setRadius(int r) {
		radius = r;
	}

	public final void setRotation(Vec3 rvec) {
		if (rvec == null)
			rotation = null;
		else {
			if (rotation == null) {
				rotation = new Vec3(rvec);
			} else {
				rotation.set(rvec);
			}
			// In this form the angle is the length of the given vector, so the length of rvec sets
			// how far the object turns.
			angle = rotation.length();
		}
	}

	public final void setRotation(Vec3 rvec, int angle) {
		if (rotation == null) {
			rotation = new Vec3(rvec);
		} else {
			rotation.set(rvec);
		}
		this.angle = angle;
	}

	public final void setScale(int s) {
		scale = s;
	}

	public final void position(GL10 gl) {
		gl.glTranslatex(position.x, position.y, position.z);
		if (rotation != null) {
			// glRotatex takes degrees, whereas the M4 path converts the same angle to radians with
			// deg2rad.
			gl.glRotatex(angle, rotation.x, rotation.y, rotation.z);
		}
		if (scale != 65536) {
			gl.glScalex(scale, scale, scale);
		}
	}

	public final void position(M4 mat) {
		mat.multiply(M4.xform.translate(position), mat);
		if (rotation != null) {
			mat.multiply(M4.xform.rotate(rotation, FP.deg2rad(angle)), mat);
		}
		if (scale != 65536) {
			mat.multiply(M4.xform.scale(scale, scale, scale), mat);
		}
	}

	public void render(GL10 gl) {
		gl.glPushMatrix();
		gl.glTranslatex(position.x, position.y, position.z);
		if (rotation != null) {
			gl.glRotatex(angle, rotation.x, rotation.y, rotation.z);
		}
		if (scale != 65536) {
			gl.glScalex(scale, scale, scale);
		}
		draw(gl);
		gl.glPopMatrix();
	}

	public void draw(GL10 gl) {
	}
}

/*
 * Acts as a camera: the inherited position is the eye, which looks at a reference object's
 * position, or the origin, with an up vector, and the class also owns a screen area and a
 * perspective or orthographic projection. Setters only raise flags. mReactivate makes the next
 * startRendering call activate(gl) to reset the GL viewport and projection, and mNewLook makes it
 * rebuild the modelview with gluLookAt. Changes therefore take effect when startRendering runs
 * with a GL context. renderingViewport records the last viewport that started rendering.
 */
package com.privelor.android.engine.gl;

import android.opengl.GLU;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.fp.Vec4;
import com.privelor.android.engine.game.GameRenderer;

import javax.microedition.khronos.opengles.GL10;

public class GLViewport extends GLPositioned {

	public static GLViewport renderingViewport = null;

	private class Perspective {
		float fov;
		float aspect;
		float near;
		float far;
	}

	private class Ortho {
		float left;
		float right;
		float bottom;
		float top;
	}

	private int x, y, w, h;

	/*
	 * Used for culling
	 */
	@SuppressWarnings("unused")
	private int proj[], modl[], clip[];
	private Vec4 frustum[];

	/*
	 * The projection method in use for this viewport
	 */
	private boolean mPerspective;

	/**
	 * Needs setPerspective or setOrtho to have run first, because the constructor leaves both
	 * persp and ortho null.
	 */
	private void setProjection(GL10 gl) {
		if (mPerspective) {
			// An aspect of 0 from setPerspective means the area's, taken at each activation
			// (800x480 gives 1.667), so resizes change it too.
			float aspect = (persp.aspect > 0) ? persp.aspect : (float) (w * 1.0 / h);
			GLU.gluPerspective(gl, persp.fov, aspect, persp.near, persp.far);
		} else {
			GLU.gluOrtho2D(gl, ortho.left, ortho.right, ortho.bottom, ortho.top);
		}
	}

	/*
	 * Active state
	 */
	private boolean mActive;

	/*
	 * Has the viewport been reshaped?
	 */
	private boolean mReactivate;

	/*
	 * Have the viewport parameters changed since the last update?
	 */
	private boolean mNewLook;

	/*
	 * Perspective projection parameters
	 */
	private Perspective persp;

	/*
	 * Orthographic projection parameters
	 */
	private Ortho ortho;

	/*
	 * The reference object position
	 */
	private GLPositioned refObj;

	private Vec3 ref;
	private Vec3 vup;

	/*
	 * The name of the viewport
	 */
	private String name;

	public GLViewport(String name) {
		proj = new int[16];
		modl = new int[16];
		clip = new int[16];
		mPerspective = true;
		mActive = false;
		// Starts as true so the first startRendering sets up the viewport and projection.
		mReactivate = true;
		mNewLook = true;
		persp = null;
		ortho = null;
		refObj = null;
		ref = new Vec3();
		// The default up direction is +Y, in fixed point.
		vup = new Vec3(FP.floatToFP(0f), FP.floatToFP(1f), FP.floatToFP(0f));
		this.name = name;
		frustum = new Vec4[6];
		for (int i = 0; i < 6; i++) {
			frustum[i] = new Vec4();
		}
	}

	public void setArea(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		// Only an active viewport needs the flag raised here; before the first activation it is
		// already true.
		if (mActive) {
			mReactivate = true;
		}
	}

	public void reshaped(int x, int y, int w, int h) {
		setArea(x, y, w, h);
		moved();
	}

	public void moved() {
		mNewLook = true;
	}

	public void setReference(GLPositioned pos) {
		refObj = pos;
		moved();
	}

	public void setReference(Vec3 rvec) {
		// The vector's value is copied into a fresh holder, so later changes to rvec do not move
		// the target.
		GLPositioned pos = new GLPositioned();
		pos.position.set(rvec);
		setReference(pos);
	}

	public GLPositioned getReference() {
		return refObj;
	}

	public void setUp(Vec3 up) {
		vup.set(up);
		moved();
	}

	public void setPerspective(float fov, float aspect, float near, float far) {
		ortho = null;
		persp = new Perspective();
		persp.fov = fov;
		persp.aspect = aspect;
		persp.near = near;
		persp.far = far;
		mPerspective = true;
		moved();
	}

	public void setOrtho(float l, float r, float b, float t) {
		persp = null;
		ortho = new Ortho();
		ortho.left = l;
		ortho.right = r;
		ortho.bottom = b;
		ortho.top = t;
		mPerspective = false;
		moved();
	}

	public boolean isPerspective() {
		return mPerspective;
	}

	public void activate() {
		// Hands the viewport to the renderer instead of touching GL here; the GL work happens in
		// activate(gl).
		GameRenderer.theRenderer.setViewport(this);
	}

	public void activate(GL10 gl) {
		mActive = true;
		mReactivate = false;

		gl.glViewport(x, y, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// The projection is reset first because the GLU projection calls multiply the current
		// matrix.
		gl.glLoadIdentity();
		setProjection(gl);
		// The mode is left on modelview so the later gluLookAt applies to the camera transform.
		gl.glMatrixMode(GL10.GL_MODELVIEW);

		// Forces the next startRendering to reload the camera transform.
		moved();
	}

	public void draw(GL10 gl) {
	}

	private void extractFrustum(GL10 gl) {

	}

	/**
	 * No culling is done here: every object is reported as visible.
	 */
	public boolean canSee(GLPositioned pobj) {
		return true;
	}

	public void startRendering(GL10 gl) {
		renderingViewport = this;
		if (mReactivate) {
			activate(gl);
		}
		Vec3 eye = position;
		Vec3 vec = null;
		// The camera is rebuilt only when flagged, so changing position or the reference object's
		// position directly has no effect until moved() is called.
		if (mNewLook) {
			if (refObj == null)
				vec = Vec3.ORIGIN;
			else
				vec = refObj.position;

			// gluLookAt multiplies the current matrix, so it is reset to identity first.
			gl.glLoadIdentity();
			GLU.gluLookAt(gl, FP.toFloat(eye.x), FP.toFloat(eye.y),
					FP.toFloat(eye.z), FP.toFloat(vec.x), FP.toFloat(vec.y),
					FP.toFloat(vec.z), FP.toFloat(vup.x), FP.toFloat(vup.y),
					FP.toFloat(vup.z));
			mNewLook = false;
		}
	}

	public final String getName() {
		return name;
	}

}

/*
 * Wraps one or more GL texture names created at construction, uploads bitmaps into them with
 * linear filtering, and binds them. The static bound_tex and bound_tex_num cache the last binding
 * across all instances, so repeated bind calls skip redundant glBindTexture. Any bind made outside
 * bind() must clear that cache, as load does.
 */
package com.privelor.android.engine.gl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLTexture {

	/**
	 * Shared by every instance, so the cache reflects the single GL binding point rather than
	 * per-object state.
	 */
	private static GLTexture bound_tex = null;
	private static int bound_tex_num = 0;

	private GL10 gl;

	private int tex_dim;

	private IntBuffer tex_id;

	public GLTexture(GL10 gl) {
		this.gl = gl;
		init(GL10.GL_TEXTURE_2D, 1);
	}

	public GLTexture(GL10 gl, int tex_dim, int num_tex) {
		this.gl = gl;
		init(tex_dim, num_tex);
	}

	void init(int tex_dim, int num_tex) {
		this.tex_dim = tex_dim;
		int[] ids = new int[num_tex];
		tex_id = IntBuffer.wrap(ids);
		gl.glGenTextures(num_tex, tex_id);
	}

	public void load(int res_id, Context context) {
		load(0, res_id, context);
	}

	public void load(int num, int res_id, Context context) {
		Resources res = context.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, res_id);
		load(num, bmp);
		// Only this resource overload recycles its bitmap; load(Bitmap) leaves the bitmap to the
		// caller.
		bmp.recycle();
	}

	public void load(Bitmap bmp) {
		load(0, bmp);
	}

	void load(int num, Bitmap bmp) {
		gl.glBindTexture(tex_dim, tex_id.get(num));
		bound_tex = null; // the next bind() must be issued again
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
	}

	public void bind() {
		bind(0);
	}

	public void bind(int num) {
		// The bind is skipped only when both the instance and the index match the cached pair.
		if ((bound_tex != this) || (bound_tex_num != num)) {
			bound_tex = this;
			bound_tex_num = num;
			gl.glBindTexture(tex_dim, tex_id.get(num));
		}
	}
}

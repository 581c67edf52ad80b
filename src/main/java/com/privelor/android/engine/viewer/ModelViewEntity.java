/*
 * Entity that loads a model mesh and its texture from app resources when GL is initialised and
 * draws it tinted light grey. initGL scales the entity so the model's size vector maps to length
 * 18, e.g. a size of length 6 gives scale 3.
 */
package com.privelor.android.engine.viewer;

import android.content.Context;
import android.util.Log;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.gl.GLTexture;
import com.privelor.android.engine.world.Entity;
import com.ralnebex.android.cowpotato.R;


import javax.microedition.khronos.opengles.GL10;

public class ModelViewEntity extends Entity {

	private GLMesh mesh = null;
	private GLTexture texture = null;
	private Context context;
	
	public ModelViewEntity(Context context) {
		this.context = context;
	}
	
	@Override
	public void initGL(GL10 gl) {
		try {
			// Any load failure is rethrown unchecked, with the original exception as the cause.
			mesh = GLMesh.load("models/cow.model", context);
			
		} catch (Exception e) {
			throw new RuntimeException("Can't load cow.model", e);
		}

		
		// One-slot texture; the drawable is loaded into slot 0 before the texture is attached to
		// the mesh.
		texture = new GLTexture(gl, GL10.GL_TEXTURE_2D, 1);
		texture.load(0, R.drawable.cow_texture1, context);
		mesh.setTexture(texture);
		
		int size = mesh.size.length();
		scale = FP.Div(FP.intToFP(18), size);
		Log.d("ModelViewer", "entity set scale=" + 
				FP.toFloat(scale) + " based on size=" + 
				mesh.size);
	}

	@Override
	public void draw(GL10 gl) {
		gl.glColor4f(0.8f, 0.8f, 0.8f, 1.0f);
		mesh.draw(gl);
	}
}

/*
 * World holding the viewer scene: a grey background, an axes marker scaled up twentyfold, and the
 * model entity, which gets the context to load its resources.
 */
package com.privelor.android.engine.viewer;

import android.content.Context;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.gl.GLColor;
import com.privelor.android.engine.sample.entity.Axes;
import com.privelor.android.engine.world.World;

public class ModelViewWorld extends World {

	private Context context;
	private Axes axes;
	private ModelViewEntity entity;
	
	public ModelViewWorld(Context context) {
		
		setBackground(new GLColor("#888888"));
		
		axes = new Axes();
		addNode(axes);
		axes.setScale(FP.floatToFP(20.0f));
		
		entity = new ModelViewEntity(context);
		addNode(entity);
		
	}

}

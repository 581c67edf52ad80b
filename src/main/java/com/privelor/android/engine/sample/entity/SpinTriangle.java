/*
 * Moves a colored triangle that spins about the Z axis while sliding back and forth along X. One
 * static mesh is built by the first initGL call and reused by every instance. Each update advances
 * the angle by the elapsed time and bounces X between -maxx and maxx.
 */
package com.privelor.android.engine.sample.entity;

import android.util.Log;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.gl.GLColor;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.world.Entity;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class SpinTriangle extends Entity {
	
	private static int delta = 65536;
	private static int d360 = FP.intToFP(360);
	private static GLMesh mesh = null;
	
	private int dx;
	private int maxx;
	private int maxx_;
	
	public SpinTriangle(int z, int maxx) {
		this.position.z = z;
		this.maxx = maxx;
		this.maxx_ = maxx * -1;
		
		// maxx of zero means no sliding; otherwise dx is a random value in [-maxx, maxx) divided
		// by 20, e.g. maxx 100 gives -5..4.
		if (maxx == 0)
			this.dx = 0;
		else
			this.dx = (this.maxx_ + 
					(new Random().nextInt(this.maxx * 2)))/20;
		
		setRotation(new Vec3(0, 0, 65536), 0);
	}
	
	@Override
	public void initGL(GL10 gl) {
		if (mesh == null) {
			Vec3 v1 = new Vec3(0, -65536, 0);
			Vec3 v2 = new Vec3(-65536, 65536, 0);
			Vec3 v3 = new Vec3(65536, 65536, 0);
			mesh = new GLMesh(1);
			mesh.addVertex(v1, GLColor.RED);
			mesh.addVertex(v2, GLColor.GREEN);
			mesh.addVertex(v3, GLColor.BLUE);
			mesh.addFace(0, 1, 2);
			mesh.finish();
		}
		
		Log.d("CHE", "SpinTriangle init()");
	}
	
	@Override
	public boolean update(long millis) {
		// The product is computed as a long before the cast; e.g. 16 ms adds 65536*16/5 = 209715.
		angle = (int) (angle + (delta * millis)/5);
		while (angle > d360)
			angle -= d360;
		
		position.x += dx;
		if ((dx > 0 && position.x > maxx) 
				|| (dx < 0 && position.x < maxx_))
			dx = -dx;
		
		return true;
	}
	
	@Override
	public void draw(GL10 gl) {
		mesh.draw(gl);
	}

}

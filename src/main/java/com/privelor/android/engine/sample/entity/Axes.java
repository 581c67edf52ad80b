/*
 * Builds three line segments marking the X, Y and Z axes from the origin and draws them as GL
 * lines. The constructor fills six vertices in origin/tip pairs and keeps the mesh's vertex and
 * color buffers. On each draw they are bound as fixed-point arrays under a shared render mode.
 */
package com.privelor.android.engine.sample.entity;

import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.game.GameRenderer;
import com.privelor.android.engine.gl.GLColor;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.world.Entity;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An Entity that draws X (red), Y (green) and Z (blue) axes at the origin.
 */
public class Axes extends Entity {

	/** The render mode to use for the axes. */
	private static int renderMode = 10;
	
	private GLMesh mesh = new GLMesh(3);
	private IntBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	private IntBuffer colorBuffer;
	
	public Axes() {
		setPosition(Vec3.ORIGIN);
		
		// 65536 is 1.0 in the 16.16 GL_FIXED format that draw uses, so each axis is one unit long
		// before the entity's scale.
		Vec3 v1 = new Vec3(65536, 0, 0);
		mesh.addVertex(Vec3.ORIGIN, GLColor.RED);
		mesh.addVertex(v1, GLColor.RED);
		
		Vec3 v2 = new Vec3(0, 65536, 0);
		mesh.addVertex(Vec3.ORIGIN, GLColor.GREEN);
		mesh.addVertex(v2, GLColor.GREEN);
		
		Vec3 v3 = new Vec3(0, 0, 65536);
		mesh.addVertex(Vec3.ORIGIN, GLColor.BLUE);
		mesh.addVertex(v3, GLColor.BLUE);
		
		vertexBuffer = mesh.getVertexBuffer();
		colorBuffer = mesh.getColorBuffer();
		mesh.finish();
	}
	
	@Override
	public void draw(GL10 gl) {
		GameRenderer.theRenderer.setRenderMode(gl, renderMode);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FIXED, 0, colorBuffer);
		// GL_LINES joins consecutive vertices in pairs, so this count must match the six vertices
		// added, giving three segments.
		gl.glDrawArrays(GL10.GL_LINES, 0, (6));
	}
}

/*
 * Builds and draws a backdrop of eight tapered wall panels arranged in a ring around the origin,
 * each panel carrying one of eight images. The GL mesh and texture are static and shared by every
 * instance, so initGL must run before any draw. Each instance keeps only a per-face visibility
 * flag, and draw skips faces whose flag is off.
 */
package com.ralnebex.android.cowpotato.play;

import android.content.Context;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec2;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.gl.GLMultiMesh;
import com.privelor.android.engine.gl.GLTexture;
import com.privelor.android.engine.world.Entity;
import com.ralnebex.android.cowpotato.R;

import javax.microedition.khronos.opengles.GL10;

public class Skybox extends Entity {

	private static int faceIndex;
	/**
	 * Start and end angle of each face, in fixed-point radians, filled in while the faces are
	 * built.
	 */
	private static int[][] range = new int[8][2];
	private static GLMultiMesh mesh = null;
	private static GLTexture tex = null;
	
	/**
	 * One flag per face, all true on construction; draw renders only the faces whose flag is set.
	 */
	private boolean[] visible;
	
	public Skybox() {
		visible = new boolean[8];
		for (int i = 0; i < 8; i += 1) visible[i] = true;
	}
	
	/**
	 * Geometry and the texture object are built only on the first call. The mesh GL setup and the
	 * loading of all eight images run on every call.
	 */
	public static void initGL(GL10 gl, Context context) {
		if (mesh == null) {
			mesh = new GLMultiMesh(8);
			mesh.name = "Skybox";
			
			tex = new GLTexture(gl, GL10.GL_TEXTURE_2D, 8);
			mesh.setTexture(tex);
			
			GLMesh face;
			// The top ring has radius 500 at height 600 and the bottom ring radius 600 just below
			// zero, so each panel leans inward toward the centre.
			int top_y = FP.floatToFP(600.0f), top_radius = FP.floatToFP(500.0f), radius = FP.floatToFP(600.0f);
			int bottom_y = FP.floatToFP(-1.0f);
			// eight faces, each spanning roughly 45 degrees
			int a = 0, da = FP.floatToFP(0.7854f);
			int sa, ca;
			int sa2, ca2;
			
			FP.floatToFP(0.5f);
			
			for (int i = 0; i < 8; i += 1) {
				
				ca = FP.Cos(a);
				sa = FP.Sin(a);
				ca2 = FP.Cos(a + da);
				sa2 = FP.Sin(a + da);
				
				face = new GLMesh(2);
				face.name = String.format("skybox-%d", i);
				
				// The normals (-cos, 0, -sin) point horizontally toward the centre. The texture u
				// runs from 1 at angle a to 0 at a + da.
				face.addVertex(new Vec3(FP.Mul(radius, ca), bottom_y, FP.Mul(radius, sa)), 
						new Vec3(-ca, 0, -sa), new Vec2(FP.intToFP(1), FP.intToFP(1)));
				face.addVertex(new Vec3(FP.Mul(top_radius, ca), top_y, FP.Mul(top_radius, sa)), 
						new Vec3(-ca, 0, -sa), new Vec2(FP.intToFP(1), FP.intToFP(0)));
				face.addVertex(new Vec3(FP.Mul(radius, ca2), bottom_y, FP.Mul(radius, sa2)), 
						new Vec3(-ca2, 0, -sa2), new Vec2(FP.intToFP(0), FP.intToFP(1)));
				face.addVertex(new Vec3(FP.Mul(top_radius, ca2), top_y, FP.Mul(top_radius, sa2)), 
						new Vec3(-ca2, 0, -sa2), new Vec2(FP.intToFP(0), FP.intToFP(0)));
				
				// Two triangles over the four corners (bottom-a, top-a, bottom-a2, top-a2) make
				// one quad.
				face.addFace(0, 2, 1);
				face.addFace(2, 3, 1);
				
				face.finish();
				
				range[i][0] = a;
				range[i][1] = a + da;
				
				// Face i uses texture slot i, which matches the i-th image loaded below.
				face.setTexture(tex, i);
				mesh.addMesh(face);
				
				a += da;
			}
		}
		
		mesh.initGL(gl);
		
		tex.load(0, R.drawable.skybox_1, context);
		tex.load(1, R.drawable.skybox_2, context);
		tex.load(2, R.drawable.skybox_3, context);
		tex.load(3, R.drawable.skybox_4, context);
		tex.load(4, R.drawable.skybox_5, context);
		tex.load(5, R.drawable.skybox_6, context);
		tex.load(6, R.drawable.skybox_7, context);
		tex.load(7, R.drawable.skybox_8, context);
		
	}
	
	public void setVisible(int phi) {
	}
	
	@Override
	public void draw(GL10 gl) {
		// faceIndex is a static field used here only as the loop counter.
		for(faceIndex = 0; faceIndex < 8; faceIndex += 1) {
			if (visible[faceIndex]) mesh.meshes[faceIndex].draw(gl);
		}
	}
	
}

/*
 * Draws the guide markers of one trajectory. Points not yet passed are drawn as a red circle
 * outline in the air, and a point flagged as ground is drawn as a textured disc. Both marker
 * meshes are static and shared by every guide, so the static initGL must run before drawing. Each
 * marker is translated to its point and rotated about the point's axis by the point's angle.
 */
package com.ralnebex.android.cowpotato.play;

import android.content.Context;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec2;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.game.GameRenderer;
import com.privelor.android.engine.gl.GLColor;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.gl.GLTexture;
import com.privelor.android.engine.world.Node;
import com.ralnebex.android.cowpotato.R;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class TrajectoryGuide extends Node {
	
	/**
	 * Shared by every guide instance; created once by the static initGL.
	 */
	public static AirMarker air_marker = null;
	public static GroundMarker gnd_marker = null;
	
	public Trajectory trajectory;
	
	public TrajectoryGuide(Trajectory trajectory) {
		this.trajectory = trajectory;
	}
	
	/**
	 * Markers are built only on the first call, but their GL setup and the ground texture load run
	 * on every call.
	 */
	public static void initGL(GL10 gl, Context context) {
		if (air_marker == null) {
			air_marker = new AirMarker(gl, context);
			gnd_marker = new GroundMarker(gl, context);
		}
		
		air_marker.initGL(gl);
		gnd_marker.initGL(gl, context);
	}
	
	@Override
	public void draw(GL10 gl) {
		
		// Only the first num_points slots are drawn, so a landing marker left out of the count is
		// never shown.
		for (int i = 0; i < trajectory.num_points; i += 1) {
			
			Trajectory.Point pt = trajectory.points[i];
			
			if (pt.passed) continue;
			
			gl.glPushMatrix();
			
			Vec3 v = pt.position;
			gl.glTranslatex(v.x, v.y, v.z);
			
			Vec3 axis = pt.rotation;
			// Points are built with the y axis as rotation axis, so this turns the marker to the
			// launch heading.
			gl.glRotatex(pt.angle, axis.x, axis.y, axis.z);
			
			if (pt.ground) {
				gnd_marker.draw(gl);
			} else {
				air_marker.draw(gl);
			}
			
			gl.glPopMatrix();
		}
		
		
	}
	
	/**
	 * Circle outline of 16 vertices with radius 0.6 in the XY plane, drawn as a line loop in a
	 * fixed red colour.
	 */
	public static final class AirMarker extends GLMesh {
		
		private static final int num_sides = 16;
		private static GLColor color = new GLColor(1f, 0.2f, 0.2f, 1f);
		
		private IntBuffer vertexBuffer;
		private ShortBuffer indexBuffer;
		
		public AirMarker(GL10 gl, Context context) {
			super(num_sides);
			name = "AirMarker";
			
			this.vertexBuffer = getVertexBuffer();
			this.indexBuffer = getIndexBuffer();
			
			int x, y;
			float r = 0.6f;
			int radius = FP.floatToFP(r);
			int angle = 0;
			
			// 2 * pi in fixed point
			int FULL = 411774;
			// Angle step of one sixteenth of a full turn.
			int DANGLE = FP.Div(FULL, FP.intToFP(num_sides));
			
			for (int i = 0; i < num_sides; i += 1) {
				x = FP.Cos(angle);
				y = FP.Sin(angle);
				
				addVertex(new Vec3(FP.Mul(radius, x), FP.Mul(radius, y), 0));
				
				indexBuffer.put((short) i);
				
				angle += DANGLE;
			}
			
			// An extra index back to the first vertex is stored, but draw uses only the first 16
			// indices; GL_LINE_LOOP closes the outline itself.
			indexBuffer.put((short)0);
			
			finish();
			
			renderMode = GL10.GL_LINE_LOOP;
			
		}
		
		@Override
		public void draw(GL10 gl) {
			GameRenderer.theRenderer.setRenderMode(gl, renderMode);
			
			// With no vertex buffer object the client-side buffers are passed directly. Otherwise
			// the VBOs are bound and offsets of zero are used.
			if (vertVBOId == 0) {
				gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
				gl.glDrawElements(GL10.GL_LINE_LOOP, num_sides, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			} else {
				GL11 gl11 = (GL11)gl;
				
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertVBOId);
				gl11.glVertexPointer(3, GL10.GL_FIXED, 0, 0);
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVBOId);
				gl11.glDrawElements(GL10.GL_LINE_LOOP, num_sides, GL10.GL_UNSIGNED_SHORT, 0);
			}
			
		}
		
	}
	
	/**
	 * Flat 18-sided disc of radius 3 lying 0.1 above the ground, with the centre vertex raised to
	 * 0.2. It is textured with one image mapped to a circle of radius 0.5 around the texture
	 * centre.
	 */
	public static final class GroundMarker extends GLMesh {
		
		private static final int num_sides = 18;
		
		public static GLTexture gnd_tex = null;
		
		public GroundMarker(GL10 gl, Context context) {
			super(num_sides);
			name = "GroundMarker";
			
			int x, z;
			float th = 0.1f;
			float r = 3f;
			float texdim = 0.5f;
			
			int t_yup = FP.floatToFP(th);
			int radius = FP.floatToFP(r);
			int tex_radius = FP.floatToFP(texdim);
			int tex_offset = FP.floatToFP(texdim);
			
			int angle = 0;
			
			// 2 * pi in fixed point
			int FULL = 411774;
			int DANGLE = FP.Div(FULL, FP.intToFP(num_sides));
			
			addVertex(new Vec3(0, t_yup << 1, 0), Vec3.Y_AXIS, new Vec2(tex_offset, tex_offset));
			
			for (int i = 0; i < num_sides; i += 1) {
				
				x = FP.Cos(angle);
				z = FP.Sin(angle);
				
				addVertex(new Vec3(FP.Mul(radius, x), t_yup, FP.Mul(radius, z)), 
						Vec3.Y_AXIS, new Vec2(tex_offset + FP.Mul(tex_radius, x), tex_offset + FP.Mul(tex_radius, z)));
				
				
				angle += DANGLE;
			}
			
			/*
			 * 0 center, 1 - 18 on edge
			 * [0, n+1, n]
			 */
			
			for (int six = 1; six < num_sides; six += 1) {
				addFace(0, six + 1, six);
			}
			
			// Closes the fan with the wedge between vertex 18 and vertex 1.
			addFace(0, 1, num_sides);
			
			finish();
			
			gnd_tex = new GLTexture(gl, GL10.GL_TEXTURE_2D, 1);
			setTexture(gnd_tex);
			
		}
		
		/**
		 * Sets up the mesh's GL resources, then loads the target image into the marker's texture.
		 */
		public void initGL(GL10 gl, Context context) {
			initGL(gl);
			gnd_tex.load(R.drawable.target, context);
		}
		
	}

}

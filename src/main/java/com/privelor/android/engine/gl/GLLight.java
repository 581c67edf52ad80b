/*
 * Sets OpenGL ES fixed-point lighting state. A static helper turns lighting on and sets the
 * scene-wide ambient colour. Each instance drives one of the eight GL lights, chosen by num, and
 * holds optional position, ambient, diffuse and specular arrays, each paired with a has-flag. The
 * setters fill these arrays and set or clear the flags. draw sends only the flagged arrays to GL,
 * and enable or disable switch the light itself.
 */
package com.privelor.android.engine.gl;

import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.fp.Vec4;

import javax.microedition.khronos.opengles.GL10;

public class GLLight
{
	public static void setGlobalAmbient(GL10 gl, GLColor ambient_color)
	{
		gl.glEnable(GL10.GL_LIGHTING);
		
		int[] ambient = new int[4];
		ambient[0] = ambient_color.red * 5;
		ambient[1] = ambient_color.green * 5;
		ambient[2] = ambient_color.blue * 5;
		ambient[3] = ambient_color.alpha * 5;

		gl.glLightModelxv(GL10.GL_LIGHT_MODEL_AMBIENT, ambient, 0);
	}

	
	/**
	 * num indexes this table, so it must be 0 to 7, or draw, enable and disable throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static final int lights[] =
	{
		GL10.GL_LIGHT0,
		GL10.GL_LIGHT1,
		GL10.GL_LIGHT2,
		GL10.GL_LIGHT3,
		GL10.GL_LIGHT4,
		GL10.GL_LIGHT5,
		GL10.GL_LIGHT6,
		GL10.GL_LIGHT7
	};

	public boolean	hasPosition = false;
	public int[] position;

	public boolean	hasAmbient = false;
	public int[] ambient;

	public boolean	hasDiffuse = false;
	public int[] diffuse;

	public boolean	hasSpecular = false;
	public int[] specular;

	/**
	 * An index into lights, not a GL light constant itself.
	 */
	public int num = 0;
	
	public GLLight(int light, Vec4 pos)
	{
		num = light;
	}
	
	public void initGL(GL10 gl)
	{
	}

	
	/**
	 * Parameters whose flag is false are not sent, so that light keeps whatever GL values it had
	 * before.
	 */
	public void draw(GL10 gl)
	{
		int whichlight = lights[num];
		
		if(hasPosition)
			gl.glLightxv(whichlight, GL10.GL_POSITION, position, 0);

		if(hasAmbient)
			gl.glLightxv(whichlight, GL10.GL_AMBIENT, ambient, 0);

		if(hasDiffuse)
			gl.glLightxv(whichlight, GL10.GL_DIFFUSE, diffuse, 0);

		if(hasSpecular)
			gl.glLightxv(whichlight, GL10.GL_SPECULAR, specular, 0);
	}


	public void enable(GL10 gl)
	{
		gl.glEnable(lights[num]);
	}
	
	public void disable(GL10 gl)
	{
		gl.glDisable(lights[num]);
	}
	
	public void setAmbient(Vec3 param_amb)
	{
		if(param_amb != null)
		{
			this.hasAmbient = true;
			
			this.ambient = new int[4];
			// Vec3 components are copied unchanged into a glLightxv array, so they must already be
			// 16.16 fixed point.
			this.ambient[0] = param_amb.x;
			this.ambient[1] = param_amb.y;
			this.ambient[2] = param_amb.z;
			// 65536 is 1.0 in the 16.16 fixed-point format that glLightxv takes.
			this.ambient[3] = 65536;	// no alpha ever
		}
		else
		{
			// Only the flag is cleared; the old array stays but draw skips it.
			this.hasAmbient = false;
		}
	}
	
	public void setDiffuse(Vec3 param_dif)
	{
		if(param_dif != null)
		{
			this.hasDiffuse = true;
			
			this.diffuse = new int[4];
			this.diffuse[0] = param_dif.x;
			this.diffuse[1] = param_dif.y;
			this.diffuse[2] = param_dif.z;
			this.diffuse[3] = 65536;	// no alpha ever
		}
		else
		{
			this.hasDiffuse = false;
		}
	}
	
	public void setSpecular(Vec3 param_spec)
	{
		if(param_spec != null)
		{
			this.hasSpecular = true;

			this.specular = new int[4];
			this.specular[0] = param_spec.x;
			this.specular[1] = param_spec.y;
			this.specular[2] = param_spec.z;
			this.specular[3] = 65536;	// no alpha ever
		}
		else
		{
			this.hasSpecular = false;
		}
	}
}

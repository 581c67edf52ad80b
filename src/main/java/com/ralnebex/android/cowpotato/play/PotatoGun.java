/*
 * Keeps the on-screen potato gun in step with the camera and the player's aim, and keeps a
 * Trajectory matching the current aim. The camera sets the gun's position and base heading, the
 * aim calls set its swing and elevation, and update() adds heading and swing into the entity
 * angle. Each of these paths ends in updateTrajectory(). launch() hands the current trajectory to
 * the potato and drops it, so the next updateTrajectory() while aiming obtains a fresh one.
 */
package com.ralnebex.android.cowpotato.play;

import android.content.Context;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Sphere3;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.gl.GLTexture;
import com.privelor.android.engine.world.Entity;
import com.ralnebex.android.cowpotato.R;


import javax.microedition.khronos.opengles.GL10;

public class PotatoGun extends Entity {
	private static GLMesh    mesh = null;
	private static GLTexture texture = null;

	private static float     max_angle = 50f;   // +/-
	private static float     max_elev  = 60f;

	public boolean  aiming = true;
	public int      base_angle = 0;
	
	private float    _aim_angle = 0.f;   // float, degrees  [-max_angle, +max_angle]
	public  int      aim_angle = 0;      // FP, degrees
	
	private float    _aim_elev = 0.f;    // float, degrees  [0, max_elev]
	public  int      aim_elev = 0;       // FP, degrees
	
	public Trajectory trajectory;
	private static int launch_speed = FP.intToFP(25);
	
	private static final int DISTANCE = FP.floatToFP(1.22f);
	private static final int THETA    = FP.deg2rad(FP.floatToFP(9.5f)); 

	//--------------------------------------------------------------------
	
	private Sphere3 spin;

	public PotatoGun()
	{
		spin         = new Sphere3();
		trajectory   = Trajectory.obtain();
		setRotation(new Vec3(0f, 1f, 0f), 0);
		updatePositionToMatchCamera(0);
	}
	
	/**
	 * The mesh and texture are created once and shared by all guns, but every call runs
	 * mesh.initGL and reloads the texture image.
	 */
	public static void initGL(GL10 gl, Context context) {
        
		if (mesh == null) {

			try {
		        mesh = GLMesh.load("models/tatergun.model", context);
			}
			catch (Exception e) {
				throw new RuntimeException(
					"Can't load cow.model",
					e);
			}
		
			texture = new GLTexture(gl, GL10.GL_TEXTURE_2D, 1);
			mesh.setTexture(texture);
		}

        mesh.initGL(gl);

        texture.load(0, R.drawable.tatergun, context);
	}

	@Override
	public final void initGL(GL10 gl)
	{
		super.initGL(gl);
		if (trajectory != null)
		{
			trajectory.initGL(gl);
			trajectory.show(getParent());
		}
	}

	@Override
	public final void draw(GL10 gl)
	{
		if (aim_elev > 0)
		{
			// glRotatex takes fixed-point values, so -65536 is -1.0 and the tilt is about the
			// negative x axis by the elevation in degrees.
			gl.glRotatex(aim_elev, -65536, 0, 0);
		}
		mesh.draw(gl);
	}
	
	@Override
	public final boolean update(long elapsed)
	{
		boolean updated = false;

		// aiming

		int angle = base_angle + aim_angle;
		// Recomputes the trajectory only when heading plus swing has changed since the last
		// update.
		if (this.angle != angle)
		{
			this.angle = angle;
			updated    = true;
			updateTrajectory();
		}

		return updated;
	}

	public final void launch(Potato potato)
	{
		potato.position.set(position);
		potato.launch(trajectory);
		// The potato now owns this trajectory and recycles it, so the gun must not keep it.
		trajectory = null;
	}
	
	public final void resumeAiming()
	{
		aiming = true;
		updateTrajectory();
	}
	
	//--------------------------------------------------------
	
	public final void updatePositionToMatchCamera(int camera_angle)
	{
		spin.set(DISTANCE, THETA, camera_angle);
		// Sphere3 takes the angle in radians, while base_angle is kept in FP degrees so it can be
		// added to aim_angle.
		base_angle  = FP.rad2deg(camera_angle);
		position.set(spin);
		updateTrajectory();
	}
	
	//-------------------------------------------------------------------
	
	public final void aimAt(float angle, float elev)
	{
		// Maps inputs in -1..1 to degrees: angle 0.5 gives -25, and elev -1 gives 60, 0 gives 30
		// and 1 gives 0.
		_aimAt(max_angle * (-1f * angle),
			   max_elev * (1f + (-1f * elev))/2f);
	}

	private final void _aimAt(float angle, float elev)
	{
		if (angle > max_angle)	angle = max_angle;
		if (angle < -max_angle) angle = -max_angle;
		
		if (elev > max_elev) elev  = max_elev;
		if (elev < 0.f)      elev  = 0.f;
		
		_aim_angle = angle;
		aim_angle  = FP.floatToFP(angle);
		_aim_elev  = elev;
		aim_elev   = FP.floatToFP(elev);
		
		// This uses this.angle, which takes the new swing only in the next update().
		updateTrajectory();
	}

	
	public final void aimDelta(float dangle, float delev) {
		// Relative aim: dangle 0.1 turns the swing by -5 degrees and delev 0.2 lowers it by 6,
		// before clamping.
		_aimAt(_aim_angle + max_angle * (-1f * dangle),
			   _aim_elev + max_elev * (-1f * delev)/2f); 
	}
	
	//---------------------------------------------------------------------------
	
	private final void updateTrajectory()
	{
		if (aiming)
		{
			if (trajectory == null)
			{
				trajectory = Trajectory.obtain();
				trajectory.show(getParent());
			}
			trajectory.set(
				position,
				launch_speed, aim_elev, angle);
		}
    }
}

package com.ralnebex.android.cowpotato.play;

import android.content.Context;
import android.os.SystemClock;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.M4;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.gl.GLColor;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.world.Entity;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Potato extends Entity
{
	private static GLMesh mesh = null;

	private static final int POT_RADIUS = FP.floatToFP(0.1f);
	private static       int NUDGE_FWD  = FP.floatToFP( 0.1f);
	private static       int NUDGE_SIDE = FP.floatToFP(-0.1f);

	private static final int DIST_SCALE = FP.floatToFP(0.1f);

	public boolean     inFlight   = false;
	private long       flight_start = 0;
	public Trajectory  trajectory = null;
	public TaterCam    tater_cam  = null;
	public int         nudge_fwd;
	public int         nudge_side;
	private Vec3       last_pos = new Vec3();
	public Cow[]       test_cows = new Cow[20];
	public int         num_test_cows;
	public boolean     near_collision = false;
	public Cow         tested_cow = null;  // which to put in unrotate for testing

	public Potato()
	{
		radius = POT_RADIUS;
		test_cows[0] = null;
	}

	//----------------------------------------------------------------------
    // Prep models, quadtree structure

	public  static int        collide_dist1;
	public  static int        collide_dist2;
	public  static int        collide_dist3;
	public  static final int  ONE_THIRD = FP.floatToFP(0.333f);

	public static GLMesh      cow_mesh;
	public static Vec3        cow_mid;
	public static int []      face_quads;
	public static int []      face_consts;
	public static Vec3 []     face_norms;
	public static Vec3 []     face_pts;
	public static IntBuffer   cow_verts;
	public static IntBuffer   cow_norms;

	/**
	 * Builds the static collision data for the cow mesh: one centroid, normal, octant and plane
	 * constant per triangle. Must run before any collidesWith call, and it fills the static v and
	 * n scratch vectors.
	 */
	public static void prepCollisions(GLMesh mesh)
	{
		cow_mesh = mesh;

		cow_mid = cow_mesh.center;

		collide_dist1 = cow_mesh.size.length();
		// A quarter of the size-diagonal length. Faces farther than this from the potato skip the
		// plane test unless a big step is in play.
		collide_dist2 = collide_dist1 >> 2;

		// 8 * 0.1 = 0.8: how near, measured Manhattan-style, a plane crossing must land to a face
		// centroid to count as a hit.
		collide_dist3 = FP.Mul(POT_RADIUS, FP.intToFP(8));

		IntBuffer cow_verts = cow_mesh.getVertexBuffer();
		IntBuffer cow_norms = cow_mesh.getNormalBuffer();
		ShortBuffer cow_index = cow_mesh.getIndexBuffer();

		face_pts    = new Vec3[cow_mesh.getNumFaces()];
		face_norms  = new Vec3[face_pts.length];
		face_quads  = new int[face_pts.length];
		face_consts = new int[face_pts.length];

		Vec3 v0 = new Vec3();
		Vec3 v1 = new Vec3();
		Vec3 v2 = new Vec3();

		for (int i = 0; i < face_pts.length; i++)
		{
			// The index buffer holds three indices per face, and each vertex takes three ints in
			// the vertex and normal buffers.
			int fbase = i*3;
			int i0 = cow_index.get(fbase    ) * 3;
			int i1 = cow_index.get(fbase + 1) * 3;
			int i2 = cow_index.get(fbase + 2) * 3;

			v0.x = cow_verts.get(i0    );
			v0.y = cow_verts.get(i0 + 1);
			v0.z = cow_verts.get(i0 + 2);

			v1.x = cow_verts.get(i1    );
			v1.y = cow_verts.get(i1 + 1);
			v1.z = cow_verts.get(i1 + 2);

			v2.x = cow_verts.get(i2    );
			v2.y = cow_verts.get(i2 + 1);
			v2.z = cow_verts.get(i2 + 2);

			// take average as "interior point" of face
			v0.add(v1, v0);
			v0.add(v2, v0);
			// Sum * 0.333 gives the centroid. Example: x of 0, 3 and 6 sums to 9 and gives about
			// 3.
			v0.scale(ONE_THIRD, v);

			// The face takes the normal of its first vertex only.
			n.x = cow_norms.get(i0    );
			n.y = cow_norms.get(i0 + 1);
			n.z = cow_norms.get(i0 + 2);

			face_pts[i]    = new Vec3(v);
			face_norms[i]  = new Vec3(n);
			face_quads[i]  = whichQuad(v);
			// Plane through centroid v with normal n. A point p lies on it when n.p + D = 0.
			face_consts[i] = -v.dot(n);  // will use D=-(n.v)  for general    n.v + D = 0
		}
	}

	/**
	 * Returns the octant (0-7) of v around cow_mid. Faces are bucketed with this same function, so
	 * both callers must keep the same split.
	 */
	private static final int whichQuad(Vec3 v)
	{
		// mid and v relative to mesh origin

		if (v.y < cow_mid.y)
		{
			if (v.x < cow_mid.x)
			{
				if (v.z < cow_mid.z)
				{
					return 6;  // bot-left-back
				}
				else
				{
					return 5;  // bot-left-front
				}
			}
			else
			{
				if (v.z < cow_mid.z)
				{
					return 7;  // bot-right-back
				}
				else
				{
					return 4;  // bot-right-front
				}
			}
		}
		else
		{
			if (v.x < cow_mid.x)
			{
				if (v.z < cow_mid.z)
				{
					return 2;  // top-left-back
				}
				else
				{
					return 1;  // top-left-front
				}
			}
			else
			{
				if (v.z < cow_mid.z)
				{
					return 3;  // top-right-back
				}
				else
				{
					return 0;  // top-right-front
				}
			}
		}
	}

	//-----------------------------------------------------------------
	// Basic functions

	public static void initGL(GL10 gl, Context context)
	{
		loadMesh(gl, context);
		mesh.initGL(gl);
	}

	@Override
	public void draw(GL10 gl)
	{
		mesh.draw(gl);
	}

    private static void loadMesh(GL10 gl, Context context)
    {
    	if (mesh == null)
    	{
    		// vertex colors
    		GLColor topcolor = new GLColor("#7a5e65e211de");
    		GLColor malcolor = new GLColor("#c55f9eb00000");
    		GLColor botcolor = new GLColor("#7893704e4e60");

    		mesh = new GLMesh(12);
    		mesh.name = "Potato";

    		// middle center vertex
    		mesh.addVertex(new Vec3(0f, 0f, 0.05f), malcolor);  // 0

    		// side vertices
    		mesh.addVertex(new Vec3(0.08f,  0.10f, -0.02f), topcolor);  //  1
    		mesh.addVertex(new Vec3(0.10f,  0.02f,  0f   ), topcolor);  //  2
    		mesh.addVertex(new Vec3(0.03f, -0.10f, -0.03f), malcolor);  //  3
    		mesh.addVertex(new Vec3(-0.03f, -0.09f, -0.01f), malcolor);  //  4
    		mesh.addVertex(new Vec3(-0.08f,  0.00f,  0f   ), botcolor);  //  5
    		mesh.addVertex(new Vec3(-0.06f,  0.11f,  0.02f), botcolor);  //  6

    		// far center vertex
    		mesh.addVertex(new Vec3(0f, 0f, -0.05f), malcolor);  // 7

    		// Triangle list front.

    		mesh.addFace(0, 2, 1);
    		mesh.addFace(0, 3, 2);
    		mesh.addFace(0, 4, 3);
    		mesh.addFace(0, 5, 4);
    		mesh.addFace(0, 6, 5);
    		mesh.addFace(0, 1, 6);

    		// Triangle list rear.

    		mesh.addFace(7, 1, 2);
    		mesh.addFace(7, 2, 3);
    		mesh.addFace(7, 3, 4);
    		mesh.addFace(7, 4, 5);
    		mesh.addFace(7, 5, 6);
    		mesh.addFace(7, 6, 1);

    		mesh.finish();
    	}
    }

    //-----------------------------------------------------------------
	// Flight

	public void launch(Trajectory t)
	{
		// The previous trajectory, if any, goes back to its pool before the new one is taken.
		if (trajectory != null)
		{
			trajectory.recycle();
		}

		trajectory   = t;
		inFlight     = true;
		flight_start = SystemClock.uptimeMillis();
	}

	private final void endFlight()
	{
		synchronized (this)
		{
			inFlight = false;

			if (trajectory != null)
			{
				trajectory.recycle();
				trajectory = null;
			}
		}
	}

	public final void nudge(float xNudge, float yNudge)
	{
		synchronized (this)
		{
			if (inFlight && trajectory != null)
			{
				// Inputs are scaled by 0.1, and the side input is negated. Example: xNudge 1.0
				// gives nudge_fwd 0.1, which is 6554 in fixed point.
				nudge_fwd  = FP.Mul(FP.floatToFP(xNudge), NUDGE_FWD );
				nudge_side = FP.Mul(FP.floatToFP(yNudge), NUDGE_SIDE);
				trajectory.nudge(nudge_fwd, nudge_side);
			}
		}
	}

	@Override
	public final boolean update(long elapsed)
	{
		boolean updated = false;

		// flying?

		if (inFlight)
		{
			// Capping the step bounds how far the potato can move in one update after a stall. The
			// cap is tighter near a cow so the segment test sees shorter steps.
			if (near_collision)
			{
				if (elapsed > 30) elapsed = 30;  // 33 Hz
			}
			else
			{
				if (elapsed > 50) elapsed = 50;  // 20 Hz
			}
			move(elapsed);
			// A landing in move() has ended the flight, so there is nothing left to hit.
			if (inFlight)
				collide(elapsed);
			updated = true;
		}

		return updated;
	}

	private final void move(long elapsed)
	{
		// Saved before the trajectory advances; collidesWith uses it as the start of this update's
		// movement segment.
		last_pos.set(position);

		trajectory.update(elapsed);
		position.set(trajectory.current_pos);
		
		// end of flight?

		if (position.y <= 0)
		{
			CowLogic.theLogic.queueGameEvent(CowLogic.HIT_GROUND);
			endFlight();
		}

		// scale up with distance
        // 65536 is 1.0 in this fixed point. At z = 10 the scale is 1.0 + 10 * 0.1 = 2.0.
        scale = 65536 + FP.Mul(position.z, DIST_SCALE);
	}
	
    //-----------------------------------------------------------------
	// Collisions
	
	public final void getTargetCows(CowLand world)
	{
		// world.num_cows must not exceed test_cows.length (20).
		num_test_cows = 0;

		for (int i = 0; i < world.num_cows; i++)
		{
			Cow cow = world.cows[i];

			if (possibleTarget(cow))
			{
				test_cows[num_test_cows++] = cow;
				cow.resetCollisionData();
			}
		}
		
		// Clearing this forces collidesWith to rebuild the unrotate matrix on the next test.
		tested_cow = null;
	}

	private final boolean possibleTarget(Cow cow)
	{
		return true;
	}

	public static final int SMALL_STEP_DELTA = FP.floatToFP(0.9f);

	private final void collide(long elapsed)
	{
		// collidesWith sets this again whenever the potato is within collide_dist1 of a cow;
		// update reads it for the next step cap.
		near_collision = false;
		for (int i = 0; i < num_test_cows; i++)
		{
			Cow cow = test_cows[i];
			if (cow != null)
			{
				int hit = collidesWith(cow);
				if (hit != Cow.HIT_NADA)
				{
					handleCollision(cow, hit);
					// Only the first cow hit counts, and the flight has already ended in
					// handleCollision.
					return;
				}
			}
		}
	}

	// cow entities: 0 = no hit, 1 = rear side, 2 = rear back, 3 = head

	private final int collidesWith(Cow cow)
	{
		// quick collide test: near cow center?
		// first test "near collision" to only compute
		// beyond shield when near enough
		// and use less CPU in falling phase

		// Cleared until this test ends inside the box again, so only the frame right after one
		// spent inside reuses the stored position.
		boolean was_in_test = cow.in_collision_test;
		cow.in_collision_test = false;

		cow.getCenter(cow_pos);
		// Cheap Manhattan-distance reject before any rotation or per-face work.
		cow_pos.delta(position, delta);
		int mdist = delta.manhattan();
		if (mdist > collide_dist1)
			return Cow.HIT_NADA;

		// close enough - we need to compute shield things
		// try unrotating cow tho there may not be a hit

		near_collision = true;
    	// The rotation is cached for the last cow tested. It is rebuilt only when the cow changes
    	// or getTargetCows resets tested_cow.
    	if (cow != tested_cow)
    	{
    		unrotate.setIdentity();
    		unrotate.rotate(Vec3.Y_AXIS, -FP.deg2rad(cow.angle));
    		tested_cow = cow;
    	}

    	// set potato pos relative to cow
    	// and rotate with cow so we have a bounding box
    	// and can find the shield

    	position.delta(cow.position, shifted);

    	// Rotating by the negative cow angle puts the potato into the cow's own frame, so the
    	// axis-aligned mesh bounds apply.
    	unrotate.multiply(shifted, unrotated_pos);

    	// unrotated bounding box

    	Vec3 bmin = cow_mesh.bounds_min;
    	Vec3 bmax = cow_mesh.bounds_max;

    	if (unrotated_pos.x < bmin.x ||
    		unrotated_pos.y < bmin.y ||
    		unrotated_pos.z < bmin.z)
    		return Cow.HIT_NADA;
    	if (unrotated_pos.x > bmax.x ||
    		unrotated_pos.y > bmax.y ||
    		unrotated_pos.z > bmax.z)
    		return Cow.HIT_NADA;

    	// some shield face is involved

    	int qp = whichQuad(unrotated_pos);

    	// On the frame after one that ended inside the box, the unrotated position stored by that
    	// test of this cow is reused as the segment start.
    	if (was_in_test)
    	{
    		unrotated_last_pos.set(cow.last_potato_pos);
    	}
    	else
    	{
    		last_pos.delta(cow.position, shifted);
    		unrotate.multiply(shifted, unrotated_last_pos);
    	}

    	unrotated_pos.delta(unrotated_last_pos, step_delta);
        boolean have_big_step = false;
        boolean big_step      = false;

    	// note length of movement may be less than remaining distance
    	// to shield, because our big steps are relatively coarse

    	for (int i = 0; i < face_quads.length; i++)
    	{
    		if (face_quads[i] != qp)
    			continue;

    		v = face_pts[i];
    		n = face_norms[i];

			unrotated_pos.delta(v, delta);

			int ddist = delta.manhattan();
			if (ddist < mdist)
				mdist = ddist;

			// if still far, don't need to check any more shield stuff
			// 1st time thru, figure out if step (from last pos) was big

			if (ddist > collide_dist2)
			{
				// Worked out once, on the first far face: whether the step exceeds 0.9, and the
				// segment midpoint (shift halves each coordinate).
				if (!have_big_step)
				{
					if (step_delta.manhattan() > SMALL_STEP_DELTA)
					{
						big_step = true;
					}
					else
					{
						big_step = false;
					}
					unrotated_pos.add(unrotated_last_pos, step_mid);
					step_mid.x >>= 1;
					step_mid.y >>= 1;
					step_mid.z >>= 1;
					have_big_step = true;
				}
				// For big steps, the midpoint gets a second chance to come within collide_dist2;
				// if it does not, the face is skipped, as it is at once for small steps.
				if (big_step)
				{
					step_mid.delta(v, delta);
					ddist = delta.manhattan();
					if (ddist < mdist)
						mdist = ddist;
					if (ddist > collide_dist2)
						continue;
				}
				else
					continue;
			}

			// check intersection with cow shield

			int div = n.dot(step_delta);
			if (div != 0)
			{
				int n_dot_p = n.dot(unrotated_last_pos);
				int D       = face_consts[i];  // -(n.v)

				int t = -FP.Div(n_dot_p + D, div);
				// A t in [0, 1] means the plane is crossed within this step.
				if (t >= T_MIN && t <= T_MAX)
				{
					step_delta.scale(t, delta_t);
					unrotated_last_pos.add(delta_t, cross);
					cross.delta(v, delta);

					ddist = delta.manhattan();
					if (ddist < mdist)
						mdist = ddist;

					// are we close enough to the (infinite!) plane to be cool?

					if (ddist <= collide_dist3)
					{
						if (unrotated_pos.z < Cow.REAR_Z &&
							unrotated_pos.y > Cow.REAR_Y)
							return Cow.HIT_REAR;
						else if (unrotated_pos.z > Cow.HEAD_Z)
							return Cow.HIT_HEAD;
						return Cow.HIT_BODY;
					}
				}
			}
    	}

    	// remember where potato was
    	cow.in_collision_test = true;
    	cow.last_potato_pos.set(unrotated_pos);
    	return Cow.HIT_NADA;
    }

    private final void handleCollision(Cow cow, int hit)
    {
    	// HIT_COW carries the Hit record with the cow and the hit code.
    	CowLogic.theLogic.queueGameEvent(
    		CowLogic.HIT_COW,
       		CowLogic.Hit.obtain(this, cow, hit));
    	endFlight();
    }

    /**
     * Shared scratch state for every Potato. Collision tests must not run on two threads, or two
     * potatoes, at the same time.
     */
    public static final int T_MIN = FP.floatToFP(0f);
    public static final int T_MAX = FP.floatToFP(1f);
    public static       Vec3 MINUS_Z = new Vec3(0f, 0f, -1f);
	public static       M4   unrotate = new M4();
    public static       Vec3 cow_pos = new Vec3();
    public static       Vec3 shifted = new Vec3();
    public static       Vec3 unrotated_pos = new Vec3();
    public static       Vec3 unrotated_last_pos = new Vec3();
    public static       Vec3 unrotated_velo = new Vec3();
    public static       Vec3 delta = new Vec3();
    public static       Vec3 delta_last = new Vec3();
    public static       Vec3 step_delta = new Vec3();
    public static       Vec3 step_mid = new Vec3();
    public static       Vec3 delta_t = new Vec3();
    public static       Vec3 cross = new Vec3();
    public static       Vec3 v = new Vec3(); // working vars
    public static       Vec3 n = new Vec3();

}

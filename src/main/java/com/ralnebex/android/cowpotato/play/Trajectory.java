/*
 * Fixed-point ballistic model for a projectile under gravity, kept in a free-list pool with its
 * pooled guide points. set() fixes the launch and computes the landing time. update() steps
 * velocity and position each frame. nudge() alters velocity in flight. Each of these recomputes
 * remaining_time by solving for the time at which y reaches zero. fill_points places evenly timed
 * markers along the predicted path ending at the landing spot, and mark_points flags those already
 * passed. recycle returns the trajectory and its points to the pools.
 */
package com.ralnebex.android.cowpotato.play;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Sphere3;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.gl.GLPositioned;
import com.privelor.android.engine.world.Node;

import javax.microedition.khronos.opengles.GL10;

public final class Trajectory {

	private static Sphere3 sph = new Sphere3();
	
	/**
	 * Guide marker position. Instances come from a singly linked free list: obtain pops one, or
	 * makes a new one when the list is empty, and recycle pushes it back.
	 */
	public static final class Point extends GLPositioned {
		
		private static Point first_avail = null;
		
		public Vec3 velocity;
		public int t_minus;
		public boolean passed;
		public boolean ground;
		
		private Point next_avail;
		
		private Point() {
			this.velocity = new Vec3();
			this.t_minus = 0;
			this.passed = false;
			this.ground = false;
			this.next_avail = null;
			this.setRotation(new Vec3(0f, 1f, 0f), 0);
		}
		
		public static Point obtain() {
			if (first_avail == null) {
				first_avail = new Point();
			}
			
			Point pt = first_avail;
			first_avail = first_avail.next_avail;
			pt.next_avail = null;
			
			return pt;
		}
		
		public void recycle() {
			next_avail = first_avail;
			first_avail = this;	
		}
	}
	
	/**
	 * Gravity in fixed point. G2 is its square, used when dividing vy squared by g squared in the
	 * landing-time discriminant.
	 */
	private static final int G = FP.floatToFP(9.8f);
	private static final int G2 = FP.Mul(G, G);
	private static final int _G = -G;
	private static final int G_OVER_2 = (G >> 1);
	private static final int D90 = FP.intToFP(90);
	private static final int TO_MILLIS = FP.intToFP(1000);
	
	private static Trajectory first_avail = null;
	
	public int set_speed;
	public int set_angle;
	public int set_elev;
	
	public Vec3 initial_pos;
	public Sphere3 initial_velo;
	
	public Vec3 current_pos;
	public Vec3 current_velo;
	public Vec3 final_pos;
	public int remaining_time;
	
	private boolean nudgeable;
	public Vec3 initial_velo_norm;
	public Vec3 initial_velo_perp;
	
	public Point[] points;
	public int num_points;
	public Point last_point;
	public int interval;
	
	public Vec3 last_step;
	
	private Trajectory next_avail;
	
	public GameState game;
	
	public TrajectoryGuide guide_node;
	
	private Trajectory() {
		this.initial_pos = new Vec3();
		this.initial_velo = new Sphere3();
		this.set_speed = 0;
		this.set_elev = 0;
		this.set_angle = 0;
		
		this.current_pos = new Vec3();
		this.current_velo = new Vec3();
		this.final_pos = new Vec3();
		this.next_avail = null;
		
		nudgeable = false;
		this.initial_velo_norm = new Vec3();
		this.initial_velo_perp = new Vec3();
		
		this.last_step = new Vec3();
		this.points = new Point[20];
		this.num_points = 0;
		this.last_point = null;
		this.interval = 0;
		
		this.guide_node = new TrajectoryGuide(this);
		
		this.set(Vec3.ORIGIN, 0, 0, 0);
	}
	
	/**
	 * The second angle passed to the spherical velocity is 90 minus elevation, converted to
	 * radians. Resetting nudgeable makes the next nudge recompute its axes from the new velocity.
	 */
	public void set(Vec3 pos, int speed, int elevation, int angle) {
		set_speed = speed;
		set_elev = elevation;
		set_angle = angle;
		
		initial_pos.set(pos);
		current_pos.set(pos);
		initial_velo.set(speed, FP.deg2rad(D90 - elevation), FP.deg2rad(angle));
		current_velo.set(initial_velo);
		
		this.nudgeable = false;
		
		update_remaining();
		fill_points(true);
	}
	
	/**
	 * Semi-implicit Euler step: gravity changes velocity first, and the new velocity then moves
	 * the position by velocity times dt.
	 */
	public void update(long dtms) {
		int dt_secs = FP.floatToFP((0.001f * (float) dtms));
		
		// gravity
		current_velo.y -= FP.Mul(G, dt_secs);
		
		// update position
		current_velo.scale(dt_secs, last_step);
		current_pos.add(last_step, current_pos);
		
		update_remaining();
		
		mark_points();
	}
	
	/**
	 * first_time returns every old point in the array to the pool, obtains fresh ones and resamples
	 * the interval.
	 * Otherwise the existing points are moved in place, keeping count and interval.
	 */
	private void fill_points(boolean first_time) {
		
		int num_to_draw;
		if (first_time) {
			game = GameState.currentGame;
			// Example: remaining 3000 ms with spacing 500 gives 7 points and an interval of 428
			// ms. The count is then clamped to 1..20.
			num_to_draw = 1 + (remaining_time / game.trajectory_guide_spacing);
			interval = remaining_time / num_to_draw;
			
			if (num_to_draw < 1) {
				num_to_draw = 1;
			}
			
			if (num_to_draw > points.length) {
				num_to_draw = points.length;
			}
			
			if (interval > remaining_time) {
				interval = remaining_time;
			}
		} else {
			// The landing marker left out of num_points is moved too.
			num_to_draw = last_point.ground ? num_points : num_points + 1;
		}
		
		if (first_time) {
			recyclePoints();
		}
		num_points = 0;
		
		// t_minus is time before landing. The first point sits at remaining_time minus
		// interval*(n-1), and the last point at t_minus 0, which is the landing spot. That is why
		// final_pos ends at the landing point.
		int t_minus = interval * (num_to_draw - 1);
		int pt_angle = FP.rad2deg(initial_velo.phi);
		final_pos.set(initial_pos);
		
		while (num_points < num_to_draw) {
			
			Point pt;
			if (first_time) {
				pt = Point.obtain();
			} else {
				pt = points[num_points];
			}
			
			last_point = pt;
			pt.t_minus = t_minus;
			pt.passed = false;
			pt.ground = false;
			
			if (t_minus < 0) t_minus = 0;
			int t_plus = remaining_time - t_minus;
			int t_secs = FP.floatToFP((float) t_plus * 0.001f);
			
			// Closed-form position after t_plus seconds from the current state: p + v t, with y
			// also minus g t squared over 2.
			final_pos.x = current_pos.x + FP.Mul(current_velo.x, t_secs);
			final_pos.z = current_pos.z + FP.Mul(current_velo.z, t_secs);
			final_pos.y = current_pos.y + 
					FP.Mul(current_velo.y, t_secs) - 
					FP.Mul(G_OVER_2, FP.Mul(t_secs, t_secs));
			
			pt.position.set(final_pos);
			
			// pt_angle is the launch heading phi in degrees; TrajectoryGuide rotates each marker
			// by it.
			pt.angle = pt_angle;
			
			t_minus -= interval;
			points[num_points ++] = pt;
			
		}
		
		// The last point is the landing marker. With ground markers off it is left out of
		// num_points but stays in the array, so recycle() still reaches it and nudge() moves it.
		if (num_points > 0) {
			last_point.ground = true;
			if (!game.trajectory_guide_ground) {
				last_point.ground = false;
				num_points -= 1; 
			}
		}
	}
	
	private void mark_points() {
		for (int i = 0; i < num_points; i += 1) {
			Point pt = points[i];
			// A point counts as passed once the remaining flight time drops below the point's time
			// before landing.
			pt.passed = remaining_time < pt.t_minus;
		}
	}
	
	/**
	 * Solves y + vy t - g t squared / 2 = 0 for the later root, t = vy/g + sqrt(vy squared / g
	 * squared + 2y/g). At y == 0 this reduces to t = 2vy/g. For example, vy = 9.8 gives 2 s,
	 * stored as 2000 ms.
	 */
	private void update_remaining() {
		int t_secs;
		int discriminant;
		int tplus, tminus;
		
		if (current_pos.y == 0) {
			t_secs = FP.Div((current_velo.y << 1), G);
			remaining_time = FP.toInt(FP.Mul(t_secs, TO_MILLIS));
		} else {

			t_secs = FP.Div(current_velo.y, G);
			
			discriminant = 
				FP.Div(FP.Mul(current_velo.y, current_velo.y), G2) - 
				FP.Div((current_pos.y << 1), _G);
			
			discriminant = FP.Sqrt(discriminant);
			
			tplus = t_secs + discriminant;
			tminus = t_secs - discriminant;
			if (tplus > tminus) {
				t_secs = tplus;	
			} else {
				t_secs = tminus;
			}
			
			remaining_time = FP.toInt(FP.Mul(t_secs, TO_MILLIS));
			
		}
		
	}
	
	/**
	 * The first nudge after set() caches horizontal unit vectors along the current velocity and
	 * perpendicular to the launch heading. Later nudges reuse them. fwd and aside scale those
	 * vectors and are added to the velocity, and the existing points are then moved in place.
	 */
	public void nudge(int fwd, int aside) {
		if (!nudgeable) {
			initial_velo_norm.set(current_velo);
			initial_velo_norm.y = 0;
			initial_velo_norm.normalize();
			
			sph.set(initial_velo);
			// quarter turn (pi / 2 in fixed point)
			sph.phi += 102943;
			initial_velo_perp.set(sph);
			initial_velo_perp.y = 0;
			initial_velo_perp.normalize();
			
			nudgeable = true;
		}
		
		initial_velo_norm.scale(fwd, last_step);
		current_velo.add(last_step, current_velo);
		
		initial_velo_perp.scale(aside, last_step);
		current_velo.add(last_step, current_velo);
		
		update_remaining();
		fill_points(false);
	}
	
	/**
	 * Pops a pooled trajectory, creating one when the pool is empty. Fields keep the values from
	 * their last use until set() is called.
	 */
	public static Trajectory obtain() {
		if (first_avail == null) { 
			first_avail = new Trajectory();
		}
		
		Trajectory t = first_avail;
		first_avail = first_avail.next_avail;
		t.next_avail = null;
		
		return t;
		
	}
	
	/**
	 * Returns this trajectory and every non-null point slot to their pools, clears the slots, and
	 * detaches the guide node.
	 */
	public void recycle() {
		next_avail = first_avail;
		first_avail = this;
		
		recyclePoints();
		
		if (guide_node != null)
			guide_node.remove(); 
	}
	
	/** Returns every non-null point slot to the pool and clears the slots. */
	private void recyclePoints() {
		for(int i = 0; i < points.length; i += 1) {
			Point pt = points[i];
			if (pt != null) pt.recycle();
			points[i] = null;
		}
	}
	
	/**
	 * Attaches the guide node under the given node so the markers get drawn; a null node is
	 * ignored.
	 */
	public void show(Node node) {
		if (node != null)
			node.addNode(guide_node);
	}
	
	public void initGL(GL10 gl) {
		guide_node.initGL(gl);
	}
	
	
	
}

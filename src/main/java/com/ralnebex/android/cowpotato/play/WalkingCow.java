/*
 * Cow that changes behaviour on a timer. newWalkState sets the state and a deadline, and update
 * advances the animation and clock, switching to next_state once the deadline passes. Walking
 * states pick a random destination, grazing holds position, and the poop states run a tail
 * animation and then queue a game event. An UNKNOWN next state maps to WALK1.
 */
package com.ralnebex.android.cowpotato.play;

import android.content.Context;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.game.GameLogic;

public class WalkingCow extends Cow {
	
	public static final int UNKNOWN = -1;
	
	public static final int WALK1 = 0;
	public static final int WALK2 = 1;
	public static final int GRAZE = 2;
	public static final int LOOK = 3;
	public static final int SURRENDER = 4;
	public static final int HIT = 5;
	public static final int SURRENDER_HIT = 6;
	public static final int POOP_PENDING = 20;
	public static final int POOP_WAIT = 21;
	public static final int POOP_LIFT = 22;
	public static final int POOP_NOW = 23;
	
	private static final int SPEED1 = FP.floatToFP(0.4f);
	private static final int SPEED2 = FP.floatToFP(1f);
		
	private static final int DEG45 = FP.intToFP(45);
	
	public int walk_state;
	private long state_time;
	private long next_state_time;
	private Vec3 destination;
	private int destination_angle;
	private int next_state;
		
	public WalkingCow(Context context) {
		super(context);
		destination = new Vec3();
		newWalkState(LOOK, 0);
	}
	
	@Override
	public boolean update(long dtms) {
		boolean result = false;
		
		// The return value of update comes solely from the animation's own update.
		if (anim != null) {
			result = anim.update(dtms);
		}
		
		state_time += dtms;
		
		switch (walk_state) {
			case POOP_PENDING: {
				break;
			}
			
			case POOP_WAIT: {
				int t_poop = (int)(next_state_time - state_time);
				// While waiting, once less than 830 ms (2050 - 1220) remain before the deadline,
				// the cow switches to lifting with the remaining time as its delay. A remaining
				// time of zero or less gets a random delay instead.
				if (t_poop < 2050 - 1220) {
					newWalkState(POOP_LIFT, t_poop); 
				}
				break;
			}
			
			default:
				break;
			
		}
		
		// When the timer expires the cow moves to next_state. Most states leave it UNKNOWN, which
		// becomes WALK1.
		if (state_time >= next_state_time) {
			newWalkState(next_state, 0);
		}
		
		return result;
	}
	
	public void newWalkState(int new_state, int delay) {
		state_time = 0;
		
		if (new_state == UNKNOWN) {
			walk_state = WALK1;
		} else {
			walk_state = new_state;
		}
		
		next_state_time = delay;
		if (delay <= 0) {
			// A non-positive delay is replaced by a random 5000..14999 ms, since the modulus lies
			// between -9999 and 9999 before abs.
			next_state_time = 5000 + Math.abs(GameLogic.random.nextLong() % 10000);
		}
		
		next_state = UNKNOWN;
		
		switch (walk_state) {
			case WALK1: 
				chooseDestination(SPEED1);
				break;
				
			case WALK2:
				chooseDestination(SPEED2);
				break;
				
			case GRAZE:
				destination.set(position);
				destination_angle = angle;
				break;
				
			// Lifting queues the tail animation and schedules POOP_NOW for when the timer expires.
			case POOP_LIFT: {
				next_state = POOP_NOW;
				next_anim = this.tail_mesh.obtainAnimator();
				break;
			}
			
			case POOP_NOW: {
				
				// poop event
				CowLogic.theLogic.queueGameEvent(CowLogic.POOP_NOW, this);
				
				next_state = UNKNOWN;
				break;
			}
		}
		
		// onLastFrame is called with null only when no animation is running and one is queued.
		if (this.anim == null && this.next_anim != null) {
			onLastFrame(null);
		}
		
	}
	
	/**
	 * Distance is a random 0..7 multiplied by speed, and the heading varies from 45 degrees left
	 * to 44 degrees right of the current angle. Example: speed 0.4, rolls 5 and 45 with angle 90
	 * give a distance of 2 at 90 degrees, so x = 2 and z = 0.
	 */
	private void chooseDestination(int speed) {
		int dist_secs = FP.intToFP(GameLogic.random.nextInt(8));
		dist_secs = FP.Mul(dist_secs, speed);
		
		destination_angle = angle - DEG45 + FP.intToFP(GameLogic.random.nextInt(90));
		int dest_angle_rads = FP.deg2rad(destination_angle);
		
		destination.x = FP.Mul(dist_secs, FP.Sin(dest_angle_rads));
		destination.z = FP.Mul(dist_secs, FP.Cos(dest_angle_rads));
	}

}

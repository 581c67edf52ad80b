/*
 * Game logic that turns queued gesture events into camera actions. The integer constants are the
 * event codes the view posts. onGameEvent dispatches on them to stop, spin, turn or reset the
 * camera, then calls updated() after every event, whether its type is known or not.
 */
package com.privelor.android.engine.viewer;

import com.privelor.android.engine.game.GameEvent;
import com.privelor.android.engine.game.GameLogic;

public class ModelViewManager extends GameLogic {
	
	public static final int STOP = 0;
	public static final int SPIN_LT = 1;
	public static final int SPIN_RT = 2;
	public static final int SPIN_UP = 3;
	public static final int SPIN_DN = 4;
	public static final int TURN_LT = 5;
	public static final int TURN_RT = 6;
	public static final int TURN_UP = 7;
	public static final int TURN_DN = 8;
	public static final int RESET = 9;
	
	public ModelViewWorld world;
	public ModelViewCamera cam;
	
	public ModelViewManager(ModelViewWorld world, 
			ModelViewView view,
			ModelViewCamera cam) {
		super(world, view);
		this.world = world;
		this.cam = cam;
	}

	@Override
	public void onGameEvent(GameEvent ev) {
		switch (ev.type) {
		case ModelViewManager.STOP:
			cam.stop();
			break;
		case ModelViewManager.SPIN_RT:
		case ModelViewManager.SPIN_LT:
		case ModelViewManager.SPIN_UP:
		case ModelViewManager.SPIN_DN:
			// Spin and turn events must carry a Float in ev.object: a velocity for spins, a
			// fraction of the screen for turns. Anything else fails the cast.
			cam.spin(ev.type, ((Float) ev.object).floatValue());
			break;
		case ModelViewManager.TURN_RT:
		case ModelViewManager.TURN_LT:
		case ModelViewManager.TURN_UP:
		case ModelViewManager.TURN_DN:
			cam.turn(ev.type, (Float) ev.object);
			break;
		case ModelViewManager.RESET:
			cam.reset();
			break;
		}
		updated();
	}
	
	/**
	 * Convenience event type; the one-argument form leaves the payload null.
	 */
	public static class Event extends GameEvent {

		public Event(int type, Object object) {
			super(type, object);
		}
		public Event(int type) {
			super(type, null);
		}
	}
}

/*
 * Orbit camera that keeps a spherical position around the origin and turns user gestures into
 * angular rates. Flings set a lasting horizontal or vertical rate, which CameraNode, registered in
 * the world, applies on each update through spin(long). Drags apply one step at once and clear all
 * rates. reset returns to the position captured at construction.
 */
package com.privelor.android.engine.viewer;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Sphere3;
import com.privelor.android.engine.gl.GLPositioned;
import com.privelor.android.engine.gl.GLViewport;
import com.privelor.android.engine.world.Node;

public class ModelViewCamera extends GLViewport {
	
	private class CameraNode extends Node {
		@Override
		public boolean update(long millis) {
			boolean moved = false;
			if (spinning) {
				moved = true;
				spin(millis);
			}
			return moved;
		}
	}
	
    private static final float SPIN_FACTOR = 0.36f;
    private static final float SPIN_MIN_VELO = 500.0f;
    private static final float SPIN_MAX_VELO = 3000.0f;

	private Node node = new CameraNode();
	private ModelViewWorld world;

	private GLPositioned lookingAt;
	public boolean spinning = false;		// spinning camera
	public Sphere3 spinCurr = new Sphere3(); // camera location
	/**
	 * Rates per millisecond, set per axis separately, so a fling on one axis keeps the other
	 * axis's earlier rate.
	 */
	private int spinHorz = 0;
	private int spinVert = 0;

	private Sphere3 spinHome = new Sphere3();

	public ModelViewCamera(ModelViewWorld world) {
		super("Camera");
		
		this.world = world;
		world.addNode(node);
		setPerspective(90.0f, 0.0f, 0.01f, 40.0f);
		
		position.set(0.0f, 5.0f, -20.0f);
		
		lookingAt = new GLPositioned();
		lookingAt.position.set(0.0f, 0.0f, 0.0f);
		setReference(lookingAt);
		
		spinCurr.set(position);
		spinHome.set(spinCurr);
	}

	public void stop() {
		spinning = false;
	}
	
	public void reset() {
		spinning = false;
		spinCurr.set(spinHome);
		position.set(spinCurr);
		moved();
	}
	
    // spin on user swipe -- spin speed determined from velocity
    public void spin(int dir, float velo) {
    	if (velo < SPIN_MIN_VELO) {
    		velo = SPIN_MIN_VELO;
    	} 
    	if (velo > SPIN_MAX_VELO) {
    		velo = SPIN_MAX_VELO;
    	}
    	// Velocity is clamped to 500..3000 first, so e.g. 1500 gives pct 0.5 and a rate of 0.18
    	// degrees before conversion to radians.
    	float pct = velo/SPIN_MAX_VELO;
    	int spin = FP.floatToFP(SPIN_FACTOR * pct);
    	spin = FP.deg2rad(spin);
    	
    	switch (dir) {
    	case ModelViewManager.SPIN_LT:
			spinHorz = -spin;
			break;
    	case ModelViewManager.SPIN_RT:
    		spinHorz = spin;
    		break;
    	case ModelViewManager.SPIN_UP:
    		spinVert = spin;
    		break;
    	case ModelViewManager.SPIN_DN:
    		spinVert = -spin;
    		break;
    	}
    	spinning = true;
    }
    
    // on user drag, spin always initiated for one frame
    public void turn(int dir, float pct) {
    	// scale the drag fraction to a turn angle
    	int spin = FP.floatToFP(2000.0f * 40 * pct * SPIN_FACTOR);
    	spin = FP.deg2rad(FP.deg2rad(spin));
    	switch (dir) {
    	case ModelViewManager.TURN_LT:
			spinHorz = spin;
			break;
    	case ModelViewManager.TURN_RT:
    		spinHorz = -spin;
    		break;
    	case ModelViewManager.TURN_UP:
    		spinVert = spin;
    		break;
    	case ModelViewManager.TURN_DN:
    		spinVert = -spin;
    		break;
    	}
    	// Applies the turn as a single one-millisecond step, then zeroes both rates and clears
    	// spinning, which also cancels any fling in progress.
    	spin(1L);
    	spinVert = spinHorz = 0;
    	spinning = false;
    }
    
	public void spin(long msec) {
		// hack - turn around when theta goes past the pole
		if (spinCurr.theta > 205887) {
			spinCurr.theta = 411774 - spinCurr.theta;
			spinCurr.phi += 205887;
			spinVert *= -1;
		}
		spinCurr.theta += spinVert * msec;
		spinCurr.phi += spinHorz * msec;
		position.set(spinCurr);
		moved();
	}
	
}

/*
 * Camera that tracks a potato in flight and narrows its field of view as the landing nears.
 * follow(Potato) takes the potato's trajectory and adds a helper node to the world. While that
 * node is in the world, its update calls follow() each time the node is updated. Once the
 * trajectory reports negative remaining time, the node is removed and following turns false.
 */
package com.ralnebex.android.cowpotato.play;

import com.privelor.android.engine.gl.GLPositioned;
import com.privelor.android.engine.gl.GLViewport;
import com.privelor.android.engine.world.Node;

public final class TaterCam extends GLViewport {
	
	public boolean following = false;
	
	private Node node;
	private GLPositioned lookingAt;
	private Trajectory trajectory;
	private CowLand world;
	
	public TaterCam(CowLand world) {
		super ("TaterCamera");
		this.node = new FollowNode();
		this.lookingAt = new GLPositioned();
		this.trajectory = null;
		this.world = world;
		this.setReference(lookingAt);
	}
	
	public void follow(Potato tater) {
		trajectory = tater.trajectory;
		world.addNode(node);
		follow();
	}
	
	/**
	 * Returns false with no trajectory or once it has ended. Otherwise it places the camera at the
	 * current position, aims it at the predicted landing point, and returns true.
	 */
	public boolean follow() {
		if (trajectory == null) return false;
		
		if (trajectory.remaining_time < 0) {
			trajectory = null;
			world.removeNode(node);
			following = false;
			return false;
		}
		
		following = true;
		
		final float fov_diff = 85f;
		final float fov_min = 5f;
		final float far_max = 2000f;
		
		// Example: at 1500 ms left, fact is 0.5 and fov is 5 + 42.5 = 47.5 degrees. At 3000 ms or
		// more, fov is capped at 90.
		float fact = (float) (trajectory.remaining_time) / 3000f;
		if (fact > 1) fact = 1f;
		float fov = fov_min + (fov_diff * fact);
		
		setPerspective(fov, 0f, 0.01f, far_max);
		position.set(trajectory.current_pos);
		lookingAt.position.set(trajectory.final_pos);
		moved();
		
		return true;
	}
	
	/**
	 * Node whose update just forwards to follow(), so its return value tracks whether tracking
	 * continues.
	 */
	private final class FollowNode extends Node {

		public FollowNode() {
			super();
		}
		
		@Override
		public boolean update(long dtms) {
			return follow();
		}
	}
	
}

/*
 * Pools animators on a static free list: obtain reuses a recycled one or makes a new one, and
 * recycle pushes it back. update adds elapsed milliseconds and advances one frame per whole
 * interval. advanceFrame wraps or stops at num_frames and calls each target's callbacks. Because
 * stopped starts true, update does nothing until start is called.
 */
package com.privelor.android.engine.world;

import com.privelor.android.engine.gl.GLAnimMesh;

/** Maintains the frame state of an animation and notifies
    its target entities as frames advance. */
public class Animator extends Node {
	public transient GLAnimMesh anim_mesh;
	public int num_frames;
	public int current_frame;
	public long interval;
	public boolean repeat = false;
	public transient boolean stopped = true;
	public transient long frame_counter;
	public int num_targets;
	public Entity[] targets = new Entity[1];

	/**
	 * Pops the head of the free list and allocates only when the list is empty; clearing
	 * next_avail unlinks the returned animator from the list.
	 */
	public static Animator obtain() {
		if (first_avail == null) first_avail = new Animator();
		Animator a = first_avail;
		first_avail = first_avail.next_avail;
		a.next_avail = null;
		return a;
	}

	public void recycle() {
		this.next_avail = first_avail;
		first_avail = this;
	}

	private Animator() {
		// sorry, go through the factory
	}
	
	/**
	 * A full array grows by two slots and keeps the existing targets, so a length of 1 holding one
	 * target becomes a length of 3.
	 */
	public void addTarget(Entity e) {
		if (this.num_targets == this.targets.length) {
			Entity[] nextargets = new Entity[this.targets.length+2];
			for (int i = 0; i < this.targets.length; i++) {
				nextargets[i] = this.targets[i];
			}
			this.targets = nextargets;
		}
		this.targets[this.num_targets++] = e;
	}

	public void start(int frame, boolean repeatp) {
		this.stopped = false;
		this.frame_counter = 0;
		this.repeat = repeatp;
		this.current_frame = frame;
	}

	public void start() {
		this.stopped = false;
		this.frame_counter = 0;
	}

	/**
	 * With an interval of 100 and a counter of 0, update(250) advances twice and leaves 50. The
	 * counter must exceed the interval strictly, so exactly 100 advances nothing yet.
	 */
	public boolean update(long millis) {
	    if (this.stopped) {
			return false;
		} else {
			this.frame_counter += millis;
			boolean anychanges = false;
			while (this.frame_counter > this.interval) {
				this.frame_counter -= this.interval;
				this.advanceFrame();
				anychanges = true;
		    }
			return anychanges;
		}
	}

/**
 * Move to the next frame
 */
	public void advanceFrame() {
		if (!this.stopped) {
            this.current_frame++;
            // Reaching num_frames calls onLastFrame on every target, whether the animator wraps or
            // stops. A stopping animator then sends onStopFrame instead of onNextFrame.
            if (this.current_frame>=this.num_frames) {
				if (this.repeat) {
					this.current_frame=0;
				} else {
					this.stopped=true;
				}
				for (int i = 0; i < this.num_targets; i++) {
					targets[i].onLastFrame(this);
				}
			}
			if (this.stopped) {
				for (int i = 0; i < this.num_targets; i++) {
					targets[i].onStopFrame(this);
				}
			} else {
				for (int i = 0; i < this.num_targets; i++) {
					targets[i].onNextFrame(this, this.current_frame);
				}
			}
		}
	}

//--- Free list of recycled animators

	// used for recycling:
	private static Animator first_avail = null;
	private Animator next_avail = null;
}

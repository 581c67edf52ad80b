package com.privelor.android.engine.world;

import android.content.Context;

import com.privelor.android.engine.game.GameView;
import com.privelor.android.engine.gl.GLViewport;

/** An Entity is in the world. For now, just visible.
 */
public class Entity extends Node {
	/** True if visible and the indicated viewport can see it. */
	public boolean visibleIn(GLViewport v) {
		// Invisible entities return false without asking the viewport.
		return (this.visible ? v.canSee(this) : false);
	}
	
	/** Context for access to resources */
	public Context getContext() {
		return GameView.theContext;
	}
	
//--- Animator callbacks
	
    public void onNextFrame(Animator a, int frameno) {
		// void
	}
	
	/**
	 * Called when an animator passes its last frame, before onStopFrame or the wrap's onNextFrame.
	 */
	public void onLastFrame(Animator a) {
		// void
	}

	public void onStopFrame(Animator a) {
		// void
	}
}

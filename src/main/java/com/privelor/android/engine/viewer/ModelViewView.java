/*
 * Game view that reads touch gestures and posts them as camera events for the manager. Every touch
 * goes through a GestureDetector. Flings post SPIN codes with the dominant-axis speed, scrolls
 * post TURN codes with the scrolled fraction of the view, taps post STOP and double taps post
 * RESET.
 */
package com.privelor.android.engine.viewer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.privelor.android.engine.game.GameEvent;
import com.privelor.android.engine.game.GameView;

public class ModelViewView extends GameView
	implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	private GestureDetector gd;
	private int width;
	private int height;
	
	public ModelViewView(Context context) {
		super(context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
        gd = new GestureDetector(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Kept so onScroll can turn pixel distances into fractions of the view size.
		width = w;
		height = h;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = false;
		if (! result) {
			// result starts false, so every event reaches the detector. The thread then sleeps 20
			// ms before returning, and an interrupt only ends the wait early.
			result = gd.onTouchEvent(ev);
		}
		try {
			Thread.currentThread();
			Thread.sleep(20);
		} catch (InterruptedException e) {
			
		}
		return result;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent ev) {
		queueGameEvent(new GameEvent(ModelViewManager.STOP));
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent ev) {
		queueGameEvent(new GameEvent(ModelViewManager.RESET));
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent ev) {
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velox, float veloy) {
		int dir;
		float velo;
		// The axis with the larger speed wins, and ties go to the vertical branch. A positive x
		// speed posts SPIN_LT, which the camera applies as a negative horizontal rate. The speed
		// is sent as a non-negative magnitude.
		if (Math.abs(velox) > Math.abs(veloy)) {
			if (velox > 0) {
				dir = ModelViewManager.SPIN_LT;
				velo = velox;
			} else {
				dir = ModelViewManager.SPIN_RT;
				velo = -velox;
			}
		} else {
			if (veloy > 0) {
				dir = ModelViewManager.SPIN_DN;
				velo = veloy;
			} else {
				dir = ModelViewManager.SPIN_UP;
				velo = -veloy;
			}
		}
		queueGameEvent(new GameEvent(dir, new Float(velo)));
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent ev) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distx, float disty) {
		int dir;
		float dist;
		if (Math.abs(distx) > Math.abs(disty)) {
			if (distx > 0) {
				dir = ModelViewManager.TURN_LT;
				// E.g. a 54-pixel scroll on a view 1080 pixels wide sends 0.05.
				dist = distx/width;
			} else {
				dir = ModelViewManager.TURN_RT;
				dist = -distx/width;
			}
		} else {
			if (disty > 0) {
				dir = ModelViewManager.TURN_UP;
				dist = disty/height;
			} else {
				dir = ModelViewManager.TURN_DN;
				dist = -disty/height;
			}
		}
		queueGameEvent(new GameEvent(dir, new Float(dist)));
		return true;
	}

	@Override
	public void onShowPress(MotionEvent ev) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		queueGameEvent(new GameEvent(ModelViewManager.STOP));
		return true;
	}

}

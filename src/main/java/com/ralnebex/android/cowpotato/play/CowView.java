package com.ralnebex.android.cowpotato.play;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.privelor.android.engine.game.GameLoop;
import com.privelor.android.engine.game.GameView;
import com.privelor.android.engine.util.Log;
import com.ralnebex.android.cowpotato.CowPotatoHome;
import com.ralnebex.android.cowpotato.CowPotatoPlay;
import com.ralnebex.android.cowpotato.R;

/**
 * Turns touch, trackball, key and orientation sensor input into queued game events.
 */
final public class CowView extends GameView
implements SensorEventListener,
GestureDetector.OnGestureListener, 
GestureDetector.OnDoubleTapListener {

	static public final int SETTINGS = 1;
	
	// Orientation parameters:
	private static final float PITCH_MAX = 45; // degrees
	/**
	 * Tilt within 10 degrees of the base counts as zero. Past that, only the excess counts, capped
	 * at 45. So 30 degrees gives 20, and 70 degrees gives 45.
	 */
	private static final float PITCH_THRESH = 10; // degrees
	private static final float ROLL_MAX = 45;
	private static final float ROLL_THRESH = 10;
	
	// General screen parameters:
	public int width, height;
	
	// Up/down view zone:
	public float aimer_width, aimer_height, aimer_mid_x, aimer_min_x, aimer_max_x, aimer_min_y, aimer_max_y, aimer_mid_y;

	// Fire button zone #1:
	public float fire_width, fire_height, fire_l_min_x, fire_l_min_y, fire_l_max_x, fire_l_max_y, fire_r_min_x, fire_r_min_y, fire_r_max_x, fire_r_max_y;

	// Convenience pointers for the game logic:
	public GameState game = null;
	public CowOverlay overlay = null;
	public PotatoGun cannon;
	public Potato potato;
	
	private SensorManager sensorMgr = null;
	private Sensor orientation = null;
	private int sensor_count = 0;
	private Vibrator vibrator;
	private int seekbarvalue;
	
	public CowView(Context context) {
		super(context);
		init(context);
	}
	
	public CowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		// This detector only sees touches above the aimer region.
		gd = new GestureDetector(this);
		
		sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		orientation = sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		// Can be null. vibrate() checks for that.
		vibrator = (Vibrator)context.getSystemService("vibrator");
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Calculate regions with new screen layout.
		width = w;
		height = h;
		// Both regions are derived from width and height, so they must be computed after those are
		// set.
		setupFireRegion();
		setupAimerRegion();
	}
	
	protected void setupFireRegion() {
		// Two 40 by 40 squares sit in the bottom-left and bottom-right corners. The overlay draws
		// the fire icons at their min corners.
		fire_width = 40;
		fire_height = 40;
		
		fire_l_min_x = 0;
		fire_l_max_x = fire_l_min_x + fire_width;
		fire_l_max_y = height;
		fire_l_min_y = fire_l_max_y - fire_height;

		fire_r_max_x = width;
		fire_r_min_x = fire_r_max_x - fire_width;
		fire_r_max_y = height;
		fire_r_min_y = fire_r_max_y - fire_height;
	}
	
	protected void setupAimerRegion() {
		// The aimer covers the middle 60% of the width and the lower half of the height. On a
		// 480x320 screen that is x 96..384, y 160..320, with the middle at (240, 240).
		aimer_width = width * 0.6f;
		aimer_height = height * 0.5f;
		aimer_mid_x = width / 2.0f;
		aimer_min_x = aimer_mid_x - aimer_width / 2.0f;
		aimer_max_x = aimer_mid_x + aimer_width / 2.0f;
		aimer_max_y = height;
		aimer_min_y = aimer_max_y - aimer_height;
		aimer_mid_y = (aimer_min_y + aimer_max_y)/2;
	}

	// Handle keyboard input (basically the back key):
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch(msg.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Back during play pauses the loop and asks first. The dialog can't be cancelled, so
			// Exit or Cancel always runs, and Cancel resumes the loop.
			if(!game.over) {
				GameLoop.theInstance.onPause();
				new AlertDialog.Builder(theContext)
				.setTitle(R.string.strQuit)
				.setIcon(R.drawable.cowpoticon)
				.setCancelable(false)
				.setPositiveButton(theContext.getString(R.string.strExit), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// User clicked OK so do some stuff
						CowPotatoPlay.theContext.finish();
					}
				})
				.setNegativeButton(theContext.getString(R.string.strCancel),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						GameLoop.theInstance.onResume();
					}	
				})
				.show();

				return true;
			} else {
				// After game over, Back hands the game back to the caller. The key still goes to
				// super, but its result is ignored.
				queueGameEvent(CowLogic.RETURN);
				super.onKeyDown(keyCode, msg);
				return true;
			}
		case KeyEvent.KEYCODE_MENU:
			// Menu pauses only during play, and is always passed on.
			if(!game.over)
				GameLoop.theInstance.onPause();
			return super.onKeyDown(keyCode, msg);
		case KeyEvent.KEYCODE_DPAD_CENTER:
			queueGameEvent(CowLogic.FIRE);
			return true;
		}
		return false;
	}
	
	public void updateGameSettings() {
		game.sound_enabled = CowPotatoHome.mEnableAudio;
		game.haptic_feedback = CowPotatoHome.mEnableVibrate;
		game.accelerometer_control = CowPotatoHome.mEnableAdvancedControl;
		// Converts a 0..100 level to 0..1: 75 gives 0.75.
		game.volume = (float)CowPotatoHome.mVolumeLevel / 100.0f;
	}
	
	public boolean performClick() {
		queueGameEvent(CowLogic.FIRE);
		return true;
	}
	
	// Handle the touch screen input:
	private GestureDetector gd;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		// Only DOWN and MOVE are handled here. Other actions reach only the gesture detector.
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Did the user hit either of the fire buttons?
			// If so, fire!
			handled = handleDown(ev);
			// Check if this is a move too:
			if(!handled) 
				handled = handleMove(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Check if the player is hitting on an enabled button.
			handled = handleMove(ev);
			
			break;
		}
		
		// Delay long enough to chew up other elements' touches, 
		// if necessary (slider, etc.)
		try { Thread.currentThread().sleep(20); } 
		catch(InterruptedException ie) {}
		
		// Otherwise check if the player wants to use the gestures to control it:
		if(!handled && ev.getY() < aimer_min_y)
			handled = gd.onTouchEvent(ev);
		
		return handled;
	}

	MotionEvent last_tb_move = null;

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Did the user hit either of the fire buttons?
			// If so, fire!
			queueGameEvent(CowLogic.FIRE);
			break;
		case MotionEvent.ACTION_MOVE:
			final float SPEED_SCALE = 0.1f;
			float dx = ev.getX(), dy = ev.getY();
			float speed = 1;
			
			// Speed control for trackball, faster for quick successive moves:
			if(last_tb_move != null) {
				// Moves less than 1000 ms apart get speed 0.003 * (1000 - elapsed). For example,
				// 200 ms gives 2.4 and 100 ms gives 2.7. Slower moves keep speed 1.
				long elapsed = ev.getEventTime() - last_tb_move.getEventTime();
				if(elapsed < 1000)
					speed = 0.003f * (1000 - elapsed);
				// The previous copy is recycled before it is replaced. obtain() keeps a copy,
				// because ev itself is recycled after dispatch.
				last_tb_move.recycle();
			}
			last_tb_move = MotionEvent.obtain(ev);
			
			dx *= speed * SPEED_SCALE;
			dy *= speed * SPEED_SCALE;
			queueGameEvent(
					CowLogic.AIM,
					CowLogic.Aim.obtain(dx, dy, true));// is_relative = true
			
			break;
		}
		return true;
	}
	

	
	private boolean inAimerRegion(float x, float y) {
		if(x < aimer_min_x || 
				x > aimer_max_x ||
				y < aimer_min_y ||
				y > aimer_max_y)
			// Not in region:
			return false;
		else
			return true;
	
	}
	
	/**
	 * Edges are inclusive, so x == fire_l_max_x still fires.
	 */
	private boolean inFireRegion(float x, float y) {
		// Is it in the left fire region?
		if(x >= fire_l_min_x && x <= fire_l_max_x
				&& y >= fire_l_min_y && y <= fire_l_max_y) return true;

		// Is it in the right fire region?
		if(x >= fire_r_min_x && x <= fire_r_max_x
				&& y >= fire_r_min_y && y <= fire_r_max_y) return true;

		return false;
	}
	
	// Check if the down hit in one of the fire regions:
	private boolean handleDown(MotionEvent ev) {
		// We need to access the members this way because MotionEvent
		// tends to be recycled and re-used.
		if(game.over) {
			// Game over, any MotionEvent counts:
			queueGameEvent(CowLogic.RETURN);
			return true;
		} else {

			// Otherwise, we're still playing.
			
			// Get the coords for later:
			float ev_x = ev.getX();
			float ev_y = ev.getY();
	
			if(inFireRegion(ev_x, ev_y) == false) return false;


			queueGameEvent(CowLogic.FIRE);
			return true;
		}
	}

	// Turn a touch in the aimer region into an aim. Returns
	// true if user has touched the aim.
	private boolean handleMove(MotionEvent ev) {
		float ev_x = ev.getX();
		float ev_y = ev.getY();
		
		// Inside the view?
		if(inAimerRegion(ev_x, ev_y) == false) return false;
		
		// Yes. Calculate the offset:
		// -1 full left -> +1 full right 
		float aim_x = (ev_x - aimer_mid_x)*2.0f/aimer_width; 
		float aim_y = (ev_y - aimer_mid_y)*2.0f/aimer_height;
		
		// That's handled here: update aim:
		queueGameEvent(CowLogic.AIM,
				CowLogic.Aim.obtain(aim_x, aim_y, false));
		return true;
	}
	
	//----------------------------- 
	// Unused gesture handling...
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down makes dispatchTouchEvent claim the gesture, so the later events
		// needed for onFling keep arriving.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velo_x, float velo_y) {
		// Only mostly horizontal flings step the aim. Positive x velocity means rightward.
		if(Math.abs(velo_x) > Math.abs(velo_y)) {
			if(velo_x > 0) {
				queueGameEvent(CowLogic.TURN_LEFT);
			} else {
				queueGameEvent(CowLogic.TURN_RIGHT);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, 
			float distance_x, float distance_y) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	

	//
	// Pitch/roll sensor stuff:
	//
	public void startSensing() {
		Log.d("CowPotato", "startSensing() flight=" + potato.inFlight + 
				" sensor=" + orientation + " enabled=" + game.accelerometer_control);
		// Registers only while the potato is in flight, control is enabled and a sensor exists. A
		// failed registration clears orientation, so later calls skip it.
		if(potato.inFlight && game.accelerometer_control && orientation != null) {
			// Parameter: rate is considered a hint. SENSOR_DELAY_GAME seems a
			// good fit for games, it's basically realtime but not sample-by-sample.
			if(sensorMgr.registerListener(this, orientation, SensorManager.SENSOR_DELAY_GAME) == false)
				orientation = null;
			
			// The next reading sets the base instead of nudging.
			first_sensor = true;
			sensor_count = 0;
		}
	}

	public void stopSensing() {
		if(sensorMgr != null)
			sensorMgr.unregisterListener(this);
	}
	
	public float last_pitch, last_roll, avg_pitch, avg_roll, base_pitch, base_roll;
	
	
	public float last_dp, last_dr;
	public boolean first_sensor;
	
	// Smooth sensor data and nudge the potato with it
	@Override
	public void onSensorChanged(SensorEvent ev) {
		++sensor_count;
		
		float pitch, roll;
		float []v = ev.values;
		// The axes are crossed. The platform's roll (values[2]) drives pitch here, and its pitch
		// (values[1]) drives roll.
		pitch = v[2]; 
		roll = v[1];
		
		if(first_sensor) {
			// First sensor value, just set base:
			first_sensor = false;
			// This first event only fixes the base, and starts the smoothing from it; it nudges
			// nothing.
			base_pitch = avg_pitch = last_pitch = pitch;
			base_roll = avg_roll = last_roll = roll;
		} else {
			// Smooth. 
			// TODO fix, really need to do a LPF here:
			float avg = (last_pitch + pitch + avg_pitch)/3;
			last_pitch = pitch; 
			avg_pitch = avg;
			
			avg = (last_roll + roll + avg_roll)/3;
			last_roll = roll; 
			avg_roll = avg;

			// Update potato:
			if(potato.inFlight && game.accelerometer_control) {
				float dp, dr;
				dp = avg_pitch - base_pitch;
				if(dp > PITCH_THRESH) {
					dp -= PITCH_THRESH;
					if(dp > PITCH_MAX) dp = PITCH_MAX;
				}
				else if(dp < -PITCH_THRESH) {
					dp += PITCH_THRESH;
					if(dp < -PITCH_MAX) dp = -PITCH_MAX;
				} else dp = 0;
				
				dr = avg_roll - base_roll;
				if(dr > ROLL_THRESH) {
					dr -= ROLL_THRESH;
					if(dr > ROLL_MAX) dr = ROLL_MAX;
				} else if(dr < -ROLL_THRESH) {
					dr += ROLL_THRESH;
					if(dr < -ROLL_MAX) dr = -ROLL_MAX;
				} else dr = 0;
				
				// Nudges only when a tilt is outside the dead zone.
				if(dp != 0 || dr != 0)
					potato.nudge(dp, dr);
				
				invalidate();
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void vibrate(long msec) {
		if(vibrator == null)
			return;
		
		// Vibrates only when haptic feedback is enabled in the game settings.
		if(game.haptic_feedback)
			vibrator.vibrate(msec);
	}
	
}

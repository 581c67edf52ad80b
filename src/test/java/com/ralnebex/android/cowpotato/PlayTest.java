/*
 * Drives CowPotatoPlay under Robolectric. start launches it with a difficulty extra and a seeded
 * random, gives the renderer a RecordingGL surface, and waits for the logic thread to start the
 * game. Most tests then park the logic thread with hold() and advance the game themselves through
 * step. step calls logic.update and runs the main looper for the same milliseconds, keeping the
 * test clock t in step. Touch, key, aim and fire helpers drive input, while sounds, vibration,
 * dialogs and the result intent are read back through Robolectric shadows.
 */
package com.ralnebex.android.cowpotato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.Localytics.android.LocalyticsSession;
import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Sphere3;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.game.GameLogic;
import com.privelor.android.engine.game.GameLoop;
import com.privelor.android.engine.game.GameRenderer;
import com.privelor.android.engine.gl.GLViewport;
import com.privelor.android.engine.stub.RecordingGL;
import com.ralnebex.android.cowpotato.play.Cow;
import com.ralnebex.android.cowpotato.play.CowLand;
import com.ralnebex.android.cowpotato.play.CowLogic;
import com.ralnebex.android.cowpotato.play.GameState;
import com.ralnebex.android.cowpotato.play.Trajectory;
import com.ralnebex.android.cowpotato.play.WalkingCow;
import com.ralnebex.android.dev.common.init;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final RecordingGL rec = new RecordingGL();
	private ActivityController<CowPotatoPlay> ctl;
	private CowPotatoPlay play;
	private CowLogic logic;
	private GameState game;
	private CowLand world;
	/**
	 * The test's own clock, used as the time of every touch event; step and fling advance it.
	 */
	private long t = 0;

	/**
	 * CowPotatoHome's settings are static and outlive a test, so each test starts from the same
	 * values. The orientation sensor lets the play screen register for tilt.
	 */
	@Before
	public void settings() {
		CowPotatoHome.mEnableAudio = true;
		CowPotatoHome.mEnableVibrate = true;
		CowPotatoHome.mEnableAdvancedControl = false;
		CowPotatoHome.mVolumeLevel = 50;
		shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
	}

	/**
	 * Destroys the activity, if one was started, so its thread and listeners do not carry into the
	 * next test.
	 */
	@After
	public void stop() {
		if (ctl != null)
			ctl.pause().stop().destroy();
	}

	/** Starts CowPotatoPlay as CowPotatoDifficulty does and plays the GL thread until the game starts. */
	private void start(int difficulty, long seed, Bundle saved) throws Exception {
		// Destroying the previous activity first lets a test restart play, as the recreation test
		// does with a saved Bundle.
		if (ctl != null)
			ctl.pause().stop().destroy();
		// Seeding makes cow placement repeat between runs, and the hit test's expected distances
		// depend on it.
		GameLogic.random.setSeed(seed);
		ctl = Robolectric.buildActivity(CowPotatoPlay.class,
				new Intent(ctx, CowPotatoPlay.class).putExtra("difficulty", difficulty));
		if (saved == null)
			ctl.setup();
		else
			ctl.setup(saved);
		play = ctl.get();
		logic = play.logic;
		world = play.world;
		// The renderer needs a created and sized surface before it can draw. The size comes from
		// the play view.
		GameRenderer.theRenderer.onSurfaceCreated(rec.gl(), null);
		GameRenderer.theRenderer.onSurfaceChanged(rec.gl(), play.view.width, play.view.height);
		// Polls for at most 200 x 10 ms = 2 s, until the game has started and the logic queue is
		// empty.
		for (int i = 0; i < 200 && !(logic.game.started && logic.eventsPending() == false); i++)
			Thread.sleep(10);
		// Runs main-looper work already due, such as removing the load screen that the first test
		// checks.
		idle(0);
		game = logic.game;
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Thread.State logicState() {
		// Reads logic's private mThread through reflection.
		return ((Thread) ReflectionHelpers.getField(logic, "mThread")).getState();
	}

	/** Whether the logic thread waits in its pause loop. */
	private boolean parked() throws Exception {
		// Polls for at most 200 x 5 ms = 1 s.
		for (int i = 0; i < 200 && logicState() != Thread.State.WAITING; i++)
			Thread.sleep(5);
		return logicState() == Thread.State.WAITING;
	}

	/** Pauses the loop as the app's pause does, so the test ticks the logic itself. */
	private boolean hold() throws Exception {
		// Once the loop is paused, only the test's own logic.update calls move the game on.
		GameLoop.theInstance.onPause();
		return parked();
	}

	/** Whether the logic thread handles a queued event by itself. */
	private boolean running() throws Exception {
		// Queues a harmless DIRTY event and waits up to 1 s. An empty queue afterwards means the
		// thread is awake and consuming events.
		logic.queueGameEvent(CowLogic.DIRTY);
		for (int i = 0; i < 100 && logic.eventsPending(); i++)
			Thread.sleep(10);
		return !logic.eventsPending();
	}

	private void step(long ms) {
		// Runs on the test thread while the logic thread is parked. Advancing the main looper by
		// the same ms keeps delayed UI work, such as dialogs and animations, level with the game.
		logic.update(ms);
		t += ms;
		idle(ms);
	}

	private void fly() {
		// 30 ms steps until the potato lands, capped at 500 steps (15 s of game time). The two
		// zero-length updates that follow run before the tests read the landing's results.
		for (int i = 0; i < 500 && logic.potato.inFlight; i++)
			step(30);
		step(0);
		step(0);
	}

	private boolean touch(int action, float x, float y) {
		// t serves as both the down time and the event time. The return value tells whether the
		// activity consumed the event.
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		boolean r = play.dispatchTouchEvent(ev);
		ev.recycle();
		return r;
	}

	private void key(int code) {
		// A full press, down then up, as a key handler on either edge would see it.
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private ShadowSoundPool sounds() {
		// The SoundPool sits inside logic's private sounds object, so it is reached through two
		// reflected fields.
		return shadowOf((SoundPool) ReflectionHelpers.getField(ReflectionHelpers.getField(logic, "sounds"), "soundPool"));
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private static float phiDeg(int x, int z) {
		// atan2(x, z) puts 0 degrees on +z, with the angle growing toward +x. For example, (1, 1)
		// gives 45.
		return (float) Math.toDegrees(Math.atan2(x, z));
	}

	/** Aims by touches in the aimer region so the predicted landing point is (x, z). */
	private void aim(int x, int z) {
		// Gets the horizontal aim from the bearing to (x, z) and the elevation by bisection.
		Vec3 gun = world.cannon.position;
		// Bearing relative to the cannon's base angle.
		float da = phiDeg(x - gun.x, z - gun.z) - FP.toFloat(world.cannon.base_angle);
		// Wraps into -180..180. For example, 350 becomes ((350 % 360) + 540) % 360 - 180 = 170 -
		// 180 = -10.
		da = ((da % 360) + 540) % 360 - 180;
		// 50 degrees span half the aimer width, and positive angles lie left of the middle. For
		// -25 degrees on a 96 wide half, tx = mid + 48.
		float tx = play.view.aimer_mid_x - da / 50 * play.view.aimer_width / 2;
		double want = Math.hypot(x - gun.x, z - gun.z), lo = 0, hi = 45;
		// Bisects elevation over 0..45 degrees with 12 touches. Each touch re-aims, step(0)
		// recomputes the trajectory, and a landing short of the wanted distance raises the lower
		// bound. The interval ends 45 / 4096 of a degree wide.
		for (int i = 0; i < 12; i++) {
			double e = (lo + hi) / 2;
			// Elevation 30 maps to aimer_mid_y, and larger elevations lie higher on the screen.
			touch(MotionEvent.ACTION_DOWN, tx, play.view.aimer_mid_y + (float) (1 - e / 30) * play.view.aimer_height / 2);
			step(0);
			Vec3 land = world.cannon.trajectory.final_pos;
			if (Math.hypot(land.x - gun.x, land.z - gun.z) < want)
				lo = e;
			else
				hi = e;
		}
	}

	private void fire() {
		// The point 20 px in from the left and 10 px above the bottom acts as the fire button.
		// Down then up, followed by one update, launches the shot.
		touch(MotionEvent.ACTION_DOWN, 20, play.view.height - 10);
		touch(MotionEvent.ACTION_UP, 20, play.view.height - 10);
		step(0);
	}

	private void spinDone() {
		// At most 200 steps of 33 ms while the camera turns, then one zero-length update.
		for (int i = 0; i < 200 && world.cam.spinning; i++)
			step(33);
		step(0);
	}

	/** A walking cow in front of the gun, turned to face it. */
	private Cow faceCow() {
		// Takes the first cow that is on the ground (y == 0), within 40 degrees of the camera
		// heading, and not a walking cow at or past POOP_PENDING. The cow is turned by 180 degrees
		// from its own bearing from the origin, so it faces back toward the origin. Returns null
		// if no cow qualifies.
		for (int i = 0; i < world.num_cows; i++) {
			Cow cow = world.cows[i];
			if (cow.position.y == 0 && offDeg(cow.position, world.cam.spinCurr.phi) < 40
					&& !(cow instanceof WalkingCow && ((WalkingCow) cow).walk_state >= WalkingCow.POOP_PENDING)) {
				cow.setHeading(FP.rad2deg(new Sphere3(cow.position).phi) + FP.intToFP(180));
				return cow;
			}
		}
		return null;
	}

	/** Degrees between v's direction and phi. */
	private static int offDeg(Vec3 v, int phi) {
		Sphere3 s = new Sphere3(v);
		// Angles here are fixed-point radians, with 411774 about a full turn (2π x 65536) and
		// 205887 a half turn. The difference is wrapped into -half..half and then scaled to whole
		// degrees. For example, a difference of 401774 wraps to -10000, which gives 10000 x 180 /
		// 205887 = 8.
		return Math.abs(((s.phi - phi) % 411774 + 411774 + 205887) % 411774 - 205887) * 180 / 205887;
	}

	/**
	 * Runs each difficulty from a fresh start, checking starting ammo, cow placement, drawing and
	 * the countdown clock.
	 */
	@Test
	public void playsEachDifficultyWithCountdown() throws Exception {
		int[] ammo = { 8, 5, 5 };
		for (int d = 1; d <= 3; d++) {
			start(d, 1, null);
			assertNull(play.loadScreen.getParent());
			assertTrue(game.started);
			assertTrue(sounds().wasResourcePlayed(R.raw.yahoo));
			assertEquals(d, game.difficulty);
			assertEquals(ammo[d - 1], game.ammo);
			assertFalse(world.cam.spinning);
			assertTrue(world.num_cows >= 4);
			for (int i = 0; i < world.num_cows; i++)
				assertTrue(offDeg(world.cows[i].position, world.cam.spinCurr.phi) <= 50);
			// rec.reset at the end of each pass means no triangles are counted until this pass
			// draws a frame.
			assertEquals(0, rec.triangles);
			GameRenderer.theRenderer.onDrawFrame(rec.gl());
			assertTrue(rec.triangles > 0);
			// the logic thread counts the time the test lets pass on the clock
			Thread.sleep(100);
			long countdown = game.countdown;
			assertTrue(countdown > 59900 && countdown <= 60000);
			// Only the looper clock moves here, and the logic thread is polled until its countdown
			// has taken exactly that 1000 ms. Starting just under 60000, this leaves 58 whole
			// seconds.
			idle(1000);
			for (int i = 0; i < 100 && game.countdown != countdown - 1000; i++)
				Thread.sleep(10);
			assertEquals(countdown - 1000, game.countdown);
			assertEquals(58, game.countdown_secs);
			assertFalse(sounds().wasResourcePlayed(R.raw.warn_beep));
			// Another 50.5 s leaves at most 8500 ms on the countdown, by which point the warning
			// beep is expected.
			idle(50500);
			for (int i = 0; i < 100 && !sounds().wasResourcePlayed(R.raw.warn_beep); i++)
				Thread.sleep(10);
			assertEquals(countdown - 51500, game.countdown);
			assertTrue(sounds().wasResourcePlayed(R.raw.warn_beep));
			rec.reset();
		}
	}

	/**
	 * Checks that a touch in the aimer sets angle and elevation, that a shot follows the predicted
	 * trajectory, and that other inputs also fire.
	 */
	@Test
	public void aimsAndFiresAlongTheTrajectory() throws Exception {
		start(2, 1, null);
		assertTrue(hold());
		Trajectory aimed = world.cannon.trajectory;
		Vec3 before = new Vec3(aimed.final_pos);
		assertTrue(touch(MotionEvent.ACTION_DOWN, play.view.aimer_mid_x + 48, play.view.aimer_mid_y - 58.75f));
		step(0);
		// x 48 of a 96 half width: 25 degrees right; y a quarter up: 30 + 15 degrees elevation
		assertEquals(-25f, FP.toFloat(world.cannon.aim_angle), 0.01);
		assertEquals(45f, FP.toFloat(world.cannon.aim_elev), 0.01);
		// Aiming changes the existing Trajectory in place, so the potato fired below carries this
		// same object.
		assertSame(aimed, world.cannon.trajectory);
		assertEquals(world.cannon.aim_elev, aimed.set_elev);
		assertEquals(world.cannon.base_angle + world.cannon.aim_angle, aimed.set_angle);
		assertNotEquals(before.x, aimed.final_pos.x);
		assertSame(world, aimed.guide_node.getParent());
		// The last point of the guide path lies on the predicted landing x and z.
		Vec3 land = aimed.points[aimed.num_points - 1].position;
		assertEquals(aimed.final_pos.x, land.x);
		assertEquals(aimed.final_pos.z, land.z);
		Vec3 predicted = new Vec3(aimed.final_pos);

		fire();
		assertTrue(logic.potato.inFlight);
		assertSame(aimed, logic.potato.trajectory);
		assertEquals(1, game.shots_fired);
		// A long shot is followed by tater_cam and the potato itself is hidden. tater_cam is then
		// the viewport being rendered.
		assertTrue(world.tater_cam.following);
		assertFalse(logic.potato.visible);
		GameRenderer.theRenderer.onDrawFrame(rec.gl());
		assertSame(world.tater_cam, GLViewport.renderingViewport);
		assertTrue(vibrator().isVibrating());
		assertEquals(100, vibrator().getMilliseconds());
		assertTrue(game.fire_button_down);
		// With advanced control off, firing does not register a tilt listener.
		assertFalse(shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE)).hasListener(play.view));
		List<Vec3> path = new ArrayList<Vec3>();
		for (int i = 0; i < 500 && logic.potato.inFlight; i++) {
			step(30);
			path.add(new Vec3(logic.potato.position));
		}
		Vec3 end = path.get(path.size() - 1);
		// The landing is expected within 1.5 units of the prediction made before firing.
		assertEquals(FP.toFloat(predicted.x), FP.toFloat(end.x), 1.5);
		assertEquals(FP.toFloat(predicted.z), FP.toFloat(end.z), 1.5);
		step(0);
		GameRenderer.theRenderer.onDrawFrame(rec.gl());
		// After landing, drawing goes back to the main camera.
		assertSame(world.cam, GLViewport.renderingViewport);
		assertFalse(game.fire_button_down);

		// aim low for short flights; the D-pad centre, a trackball press and a click fire too
		touch(MotionEvent.ACTION_DOWN, play.view.aimer_mid_x, play.view.aimer_max_y - 20);
		step(0);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		step(0);
		// A short shot keeps the main camera and shows the potato.
		assertTrue(logic.potato.inFlight);
		assertTrue(logic.potato.visible);
		GameRenderer.theRenderer.onDrawFrame(rec.gl());
		assertSame(world.cam, GLViewport.renderingViewport);
		fly();
		MotionEvent ball = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0);
		play.dispatchTrackballEvent(ball);
		step(0);
		assertTrue(logic.potato.inFlight);
		fly();
		play.view.performClick();
		step(0);
		assertTrue(logic.potato.inFlight);
		fly();
		// The touch shot plus the D-pad, trackball and click shots make 4.
		assertEquals(4, game.shots_fired);
	}

	/**
	 * Scores five headshots in a row, checks every scoring field, then recreates the activity from
	 * saved state.
	 */
	@Test
	public void hitsScoreAndTheGameSurvivesRecreation() throws Exception {
		start(2, 1, null);
		assertTrue(hold());
		for (int n = 1; n <= 5; n++) {
			spinDone();
			Cow cow = faceCow();
			// The cow's distance from the origin in world units, used by every expected value
			// below.
			float d = FP.toFloat(cow.position.length());
			aim(cow.position.x, cow.position.z);
			int score = game.score, multi = game.bonus_multi, ammo = game.ammo;
			int[] zones = { game.near_cows_hit, game.mid_cows_hit, game.far_cows_hit };
			long countdown = game.countdown, t0 = t;
			List<Cow> old = new ArrayList<Cow>(Arrays.asList(world.cows).subList(0, world.num_cows));
			fire();
			fly();
			// the cow faces the gun, so the potato meets its head first
			float dif = Math.max(1, Math.min(10, d * d / 400f));
			// Each point term is truncated to an int separately. The headshot bonus counts only
			// beyond headshot_bonus_range, and the score grows by the sum rounded down to tens.
			int points = (int) (1000f * dif) + (int) (100f * dif * multi)
					+ (d > game.headshot_bonus_range ? (int) (game.headshot_bonus * dif) : 0);
			assertEquals(n, game.hits);
			assertEquals(score + points / 10 * 10, game.score);
			assertEquals(multi + 1, game.bonus_multi);
			// The time left after the flight gains bonus_time x (1 + dif), capped at 90000 ms.
			assertEquals(Math.min(90000, (long) ((countdown - (t - t0)) + game.bonus_time * (1 + dif))), game.countdown);
			// The zone goes by distance: under 25 is near, under 50 is mid, and the rest is far.
			zones[d < 25 ? 0 : d < 50 ? 1 : 2]++;
			assertEquals(zones[0], game.near_cows_hit);
			assertEquals(zones[1], game.mid_cows_hit);
			assertEquals(zones[2], game.far_cows_hit);
			// The fifth hit in a row adds one shot; the first four leave ammo unchanged.
			assertEquals(n < 5 ? ammo : ammo + 1, game.ammo);
			assertTrue(world.cam.spinning);
			// After a hit the camera turns, and the cows in front of it are not all the ones that
			// stood there before.
			assertFalse(old.containsAll(Arrays.asList(world.cows).subList(0, world.num_cows)));
		}
		// hits at 14, 60, 14, 36 and 60: headshots on either side of medium's 25
		assertEquals(2, game.near_cows_hit);
		assertEquals(1, game.mid_cows_hit);
		assertEquals(1, game.ammo_bonuses);
		assertEquals(0, game.ammo_bonus);

		Bundle saved = new Bundle();
		ctl.saveInstanceState(saved);
		GameState played = game;
		long before = SystemClock.uptimeMillis();
		// A different seed shows that score and ammo come from the Bundle, not from a repeat of
		// the random setup.
		start(2, 2, saved);
		assertNotSame(played, game);
		assertEquals(played.score, game.score);
		// 5 starting shots plus the bonus from the fifth hit.
		assertEquals(6, game.ammo);
		// the restored game runs on, so it has lost at most the time the recreation took
		long lost = played.countdown - game.countdown;
		assertTrue(lost >= 0 && lost <= SystemClock.uptimeMillis() - before);
		assertNull(play.loadScreen.getParent());
		// A restored game starts without the opening sound.
		assertFalse(sounds().wasResourcePlayed(R.raw.yahoo));
	}

	/**
	 * One hit, then five shots at empty ground, each costing ammo. The fifth miss ends the game,
	 * and Back returns the result.
	 */
	@Test
	public void missesCostAmmoAndTheLastEndsTheGame() throws Exception {
		start(2, 1, null);
		assertTrue(hold());
		Cow cow = faceCow();
		aim(cow.position.x, cow.position.z);
		fire();
		fly();
		// After one hit the multiplier and the ammo bonus count stand at 1, and the misses below
		// reset both.
		assertEquals(1, game.bonus_multi);
		assertEquals(1, game.ammo_bonus);
		for (int n = 1; n <= 5; n++) {
			spinDone();
			Sphere3 s = new Sphere3();
			// A point 5 units out along the camera's current heading, used as the miss target.
			s.set(FP.intToFP(5), 102943, world.cam.spinCurr.phi);
			Vec3 empty = new Vec3();
			empty.set(s);
			aim(empty.x, empty.z);
			fire();
			fly();
			assertEquals(n, game.misses);
			assertEquals(5 - n, game.ammo);
			assertEquals(0, game.bonus_multi);
			assertEquals(0, game.ammo_bonus);
			// Each miss spends one shot, so the fifth leaves 0 ammo and the game is over.
			assertEquals(n < 5, !game.over);
		}
		assertTrue(sounds().wasResourcePlayed(R.raw.cowbells2));
		assertEquals(500, vibrator().getMilliseconds());
		assertTrue(sounds().wasResourcePlayed(R.raw.cowbells_game_over));
		key(KeyEvent.KEYCODE_BACK);
		step(0);
		assertTrue(play.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
		// The result intent's extras carry the whole GameState, which GameState.get reads back.
		GameState result = GameState.get(shadowOf(play).getResultIntent().getExtras());
		assertEquals(1, result.hits);
		assertEquals(5, result.misses);
		assertTrue(result.over);
	}

	/**
	 * A horizontal swipe of dx pixels over 40 ms of test time, with a midway move, then one
	 * update.
	 */
	private void fling(float dx) {
		touch(MotionEvent.ACTION_DOWN, 160, 100);
		t += 20;
		touch(MotionEvent.ACTION_MOVE, 160 + dx / 2, 100);
		t += 20;
		touch(MotionEvent.ACTION_UP, 160 + dx, 100);
		step(0);
	}

	/**
	 * A fling turns the camera and brings in new cows. Seed 3 includes a cow that fouls the
	 * screen, and the test wipes the manure away.
	 */
	@Test
	public void flingTurnsAndAManureAttackIsWipedAway() throws Exception {
		start(2, 3, null);
		assertTrue(hold());
		List<Cow> old = new ArrayList<Cow>(Arrays.asList(world.cows).subList(0, world.num_cows));
		fling(120);
		assertTrue(world.cam.spinning);
		assertTrue(world.cam.spinCCW);
		WalkingCow manure = null;
		int added = 0;
		for (int i = 0; i < world.num_cows; i++) {
			Cow cow = world.cows[i];
			// New cows are placed around the heading the camera is turning to, not the one it is
			// leaving.
			assertTrue(offDeg(cow.position, world.cam.spinTo.phi) <= 50);
			if (!old.contains(cow))
				added++;
			if (cow instanceof WalkingCow && ((WalkingCow) cow).walk_state == WalkingCow.POOP_PENDING)
				manure = (WalkingCow) cow;
		}
		assertTrue(added >= 4);
		// Some old cows were removed, since the count is below old plus added.
		assertTrue(world.num_cows < old.size() + added);
		assertNotNull(manure);
		for (int i = 0; i < 200 && world.cam.spinning; i++) {
			step(33);
			// The attack waits at state 20 (POOP_PENDING) for as long as the camera turns.
			assertEquals(20, manure.walk_state);
		}
		assertEquals(world.cam.spinTo.phi, world.cam.spinCurr.phi);
		step(0);
		// One update after the turn ends, the attack moves on to state 21.
		assertEquals(21, manure.walk_state);

		// the tail lifts through its frames, and then the manure covers the screen
		HashSet<Integer> frames = new HashSet<Integer>();
		// Steps until the game marks the screen fouled and the cow stands again. Every tail frame
		// shown along the way is recorded.
		for (int i = 0; i < 200 && !(game.pooped && manure.curr_mesh == Cow.stand_mesh); i++) {
			step(33);
			for (int f = 0; f < Cow.tail_mesh.meshes.length; f++)
				if (manure.curr_mesh == Cow.tail_mesh.meshes[f])
					frames.add(f);
		}
		assertEquals(18, Cow.tail_mesh.meshes.length);
		assertTrue(frames.contains(17));
		assertTrue(game.pooped);
		assertTrue(sounds().wasResourcePlayed(R.raw.fart));
		// The overlay appears only after the main looper has run on, here for 1.5 s.
		idle(1500);
		assertEquals(View.VISIBLE, play.manure.getVisibility());
		assertTrue(play.manure.wiping);
		assertEquals(36, play.manure.num_filled);

		int aimed = world.cannon.aim_angle;
		// With the screen covered, an aimer touch and the D-pad change neither the aim nor fire.
		assertTrue(touch(MotionEvent.ACTION_DOWN, play.view.aimer_min_x + 10, play.view.aimer_mid_y));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		step(0);
		assertEquals(aimed, world.cannon.aim_angle);
		assertFalse(logic.potato.inFlight);
		// Two moves corner to corner wipe the manure away, and it then fades out.
		touch(MotionEvent.ACTION_MOVE, play.view.width - 10, 10);
		touch(MotionEvent.ACTION_MOVE, 10, play.view.height - 10);
		assertFalse(play.manure.wiping);
		assertTrue(play.manure.getAnimation() instanceof AlphaAnimation);
		idle(500);
		// After the 500 ms fade and one update, the game clears pooped and input works again.
		step(0);
		assertFalse(game.pooped);
		touch(MotionEvent.ACTION_DOWN, play.view.aimer_min_x + 10, play.view.aimer_mid_y);
		step(0);
		assertNotEquals(aimed, world.cannon.aim_angle);
		fire();
		assertTrue(logic.potato.inFlight);
	}

	/**
	 * With advanced control on, tilt steers the potato in flight, measured from the tilt held at
	 * firing.
	 */
	@Test
	public void tiltNudgesThePotatoInFlight() throws Exception {
		CowPotatoHome.mEnableAdvancedControl = true;
		start(2, 1, null);
		assertTrue(hold());
		assertTrue(game.accelerometer_control);
		touch(MotionEvent.ACTION_DOWN, play.view.aimer_mid_x, play.view.aimer_mid_y - 58.75f);
		step(0);
		fire();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sm);
		assertTrue(sensors.hasListener(play.view));
		Vec3 predicted = new Vec3(logic.potato.trajectory.final_pos);
		// the tilt the phone is held at when the potato is fired steers nothing
		for (int i = 0; i < 10; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 0, 20, -30 }).build());
			step(33);
		}
		assertEquals(predicted.x, logic.potato.trajectory.final_pos.x);
		assertEquals(predicted.z, logic.potato.trajectory.final_pos.z);
		// A different tilt then moves the predicted landing.
		for (int i = 0; i < 5; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[] { 0, 40, 60 }).build());
			step(33);
		}
		assertNotEquals(predicted.z, logic.potato.trajectory.final_pos.z);
		fly();
		Vec3 landed = logic.potato.position;
		// The landing ends more than 3 units, summed over x and z, from the untilted prediction.
		assertTrue(Math.abs(FP.toFloat(landed.x - predicted.x)) + Math.abs(FP.toFloat(landed.z - predicted.z)) > 3);
		assertFalse(sensors.hasListener(play.view));
	}

	/**
	 * Lets the clock run out, reads the overlay's text, then taps to finish.
	 */
	@Test
	public void timeOutShowsTheStatsAndATapHandsTheGameBack() throws Exception {
		start(1, 1, null);
		assertTrue(hold());
		// Difficulty 1 starts with a 60 s countdown, and one 60000 ms update plus a zero-length
		// one ends the game.
		step(60000);
		step(0);
		assertTrue(game.over);
		final List<String> texts = new ArrayList<String>();
		// A Canvas that records the strings drawn on it instead of drawing them.
		play.overlay.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		assertTrue(texts.contains(play.getString(R.string.strGameOver)));
		assertTrue(texts.contains(play.getString(R.string.strSHOTS_FIRED) + "0"));
		assertTrue(texts.contains(play.getString(R.string.strELAPSED) + "60 " + play.getString(R.string.strSeconds)));
		// After game over, a tap anywhere finishes the activity and returns the result.
		touch(MotionEvent.ACTION_DOWN, 160, 100);
		step(0);
		assertTrue(play.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
		GameState result = GameState.get(shadowOf(play).getResultIntent().getExtras());
		assertEquals(1, result.difficulty);
		assertEquals(game.elapsed, result.elapsed);
	}

	/**
	 * Checks that the pause menu, menu key, settings and Back each park the logic thread, and that
	 * dismissing each resumes it.
	 */
	@Test
	public void menuPausesOpensScreensAndBackAsksToQuit() throws Exception {
		start(2, 1, null);
		LocalyticsSession session = init.localyticsSession;
		assertTrue(session.isOpen);
		// running() is checked before hold(), so the logic thread here still runs by itself.
		assertTrue(running());
		shadowOf(play).clickMenuItem(CowPotatoPlay.PAUSEMENU);
		// The pause menu parks the thread and sets keepPaused. Its negative button resumes play.
		assertTrue(parked() && CowPotatoPlay.keepPaused);
		AlertDialog pause = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(pause.isShowing());
		pause.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(running());

		key(KeyEvent.KEYCODE_MENU);
		assertTrue(parked());
		shadowOf(play).clickMenuItem(CowPotatoPlay.SETTINGSMENU);
		Intent intent = shadowOf(play).getNextStartedActivityForResult().intent;
		assertEquals("com.ralnebex.android.cowpotato.SETTINGS", intent.getAction());
		// The settings screen is built from the intent that play started for a result.
		ActivityController<CowPotatoSettings> settings = Robolectric.buildActivity(CowPotatoSettings.class, new Intent(intent)).setup();
		assertTrue(init.localyticsSession.isOpen);
		settings.get().mCheckBoxPreferenceVibration.setChecked(false);
		settings.pause().stop();
		// The Localytics session is open while settings is in front and closed once settings
		// stops.
		assertFalse(init.localyticsSession.isOpen);
		// Even a cancelled result makes play re-read the settings, so haptic feedback follows the
		// cleared checkbox.
		shadowOf(play).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertFalse(game.haptic_feedback);
		assertTrue(running());

		shadowOf(play).clickMenuItem(CowPotatoPlay.HELPMENU);
		assertEquals(CowPotatoHelp.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());

		key(KeyEvent.KEYCODE_BACK);
		assertTrue(parked());
		// At the quit question, negative keeps playing; positive, below, finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(running());
		assertFalse(play.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(play.isFinishing());
	}

	/**
	 * Fires one shot under each settings row, reapplied through the settings result, and checks
	 * the shot sound and vibration.
	 */
	@Test
	public void soundAndVibrationFollowTheSettings() throws Exception {
		CowPotatoHome.mEnableAudio = false;
		CowPotatoHome.mEnableVibrate = false;
		start(2, 1, null);
		assertTrue(hold());
		// With audio off at start, the opening sound is not played.
		assertFalse(sounds().wasResourcePlayed(R.raw.yahoo));
		int[][] settings = { { 0, 0 }, { 1, 0 }, { 1, 50 } };
		for (int[] s : settings) {
			CowPotatoHome.mEnableAudio = s[0] == 1;
			// Both flags follow s[0], so vibration is on exactly when audio is.
			CowPotatoHome.mEnableVibrate = s[0] == 1;
			CowPotatoHome.mVolumeLevel = s[1];
			shadowOf(play).clickMenuItem(CowPotatoPlay.SETTINGSMENU);
			shadowOf(play).receiveResult(shadowOf(play).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			// The settings result resumes the loop, so it is parked again before stepping by hand.
			assertTrue(hold());
			touch(MotionEvent.ACTION_DOWN, play.view.aimer_mid_x, play.view.aimer_max_y - 20);
			step(0);
			fire();
			assertTrue(logic.potato.inFlight);
			// The shot sound needs a volume above 0 even with audio on, so row { 1, 0 } plays
			// nothing.
			assertEquals(s[1] > 0, sounds().wasResourcePlayed(R.raw.shot6));
			assertEquals(s[0] == 1 ? 100 : 0, vibrator().getMilliseconds());
			fly();
		}
		// Volume 50 plays the shot at left volume 0.5.
		assertEquals(0.5f, sounds().getResourcePlaybacks(R.raw.shot6).get(0).leftVolume, 0.001);
	}
}

/*
 * Checks game models and play helpers against values worked out by hand. Models are loaded from
 * the app's assets through the Robolectric application context, as the game loads them, and a
 * recording GL takes the GL calls. Other tests cover cow placement from a seeded random source,
 * trajectory flight times and the pooling of Trajectory and Trajectory.Point objects, and the
 * potato's per-vertex colours. Several pieces are static (the cow meshes, Potato.face_pts,
 * GameState.currentGame, the pools), so each test's results depend on that shared state.
 */
package com.ralnebex.android.cowpotato.play;

import static com.privelor.android.engine.collada.DAETest.assertVec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Sphere3;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.game.GameLogic;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.stub.RecordingGL;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	/**
	 * Expected fixed-point coordinate for a cow model scaled twelvefold; for example, fp12(0.2f)
	 * is 12 * FP.floatToFP(0.2f).
	 */
	static int fp12(float f) {
		return 12 * FP.floatToFP(f);
	}

	@Test
	public void prepModelsOutputLoadsAsTheGameLoadsIt() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Cow.initGL fills Cow's static meshes and, as the assertions below show, Potato.face_pts
		// as well.
		Cow.initGL(new RecordingGL().gl(), context);

		// models/cow.dae's box, lowest point at y 0 and scaled twelvefold
		GLMesh cow = Cow.stand_mesh;
		// 224 faces; bounds_min.y is 0 because the model is shifted so that its lowest point sits
		// on the ground.
		assertEquals(224, cow.getNumFaces());
		assertVec(fp12(-0.05f), 0, fp12(-0.175f), cow.bounds_min);
		assertVec(fp12(0.05f), fp12(0.2f), fp12(0.225f), cow.bounds_max);
		assertEquals(224, Potato.face_pts.length); // collision data from the standing cow

		// The tail animation has 18 frames of 12 faces each. Each frame shares the standing cow's
		// minimum x and maximum z, starts at y 0, and reaches at least the cow's height but stays
		// below fp12(0.25f).
		assertEquals(18, Cow.tail_mesh.num_meshes);
		assertEquals(83, Cow.tail_mesh.frame_interval);
		for (GLMesh frame : Cow.tail_mesh.meshes) {
			assertEquals(12, frame.getNumFaces());
			assertEquals(0, frame.bounds_min.y);
			assertEquals(cow.bounds_min.x, frame.bounds_min.x);
			assertEquals(cow.bounds_max.z, frame.bounds_max.z);
			assertTrue(frame.bounds_max.y >= cow.bounds_max.y && frame.bounds_max.y < fp12(0.25f));
		}

		// the gun is left as modelled
		GLMesh gun = GLMesh.load("models/tatergun.model", context);
		assertEquals(12, gun.getNumFaces());
		// g is 0.08 in fixed point, so the gun's box is symmetric in x and y and runs from -0.3 to
		// 0.9 along z.
		int g = FP.floatToFP(0.08f);
		assertVec(-g, -g, FP.floatToFP(-0.3f), gun.bounds_min);
		assertVec(g, g, FP.floatToFP(0.9f), gun.bounds_max);
	}

	@Test
	public void cowLandPlacesCowsOnTheEquatorWithinBounds() {
		// Seeding the shared random source makes the placements repeatable.
		GameLogic.random.setSeed(7);
		CowLand land = new CowLand(RuntimeEnvironment.getApplication());
		land.game = new GameState();
		land.addCows(3);
		land.addCows(3); // now away from the first cows
		assertTrue(land.num_cows >= 6);
		Sphere3 si = new Sphere3(), sj = new Sphere3();
		Vec3 d = new Vec3();
		for (int i = 0; i < land.num_cows; i++) {
			Vec3 p = land.cows[i].position;
			// Each cow lies in the plane y = 0, and its distance from the origin falls between
			// MIN_DIST and MAX_DIST.
			assertEquals(0, p.y);
			// 1/256 for fixed-point truncation
			assertTrue(p + "", p.length() > CowPlacement.MIN_DIST - 256 && p.length() <= CowPlacement.MAX_DIST);
			// Each pair of cows is checked twice: it must be at least MIN_SPACING apart in
			// Manhattan distance, and its phi angles (from Sphere3) must differ by at least
			// MIN_ANGLE.
			si.set(p);
			for (int j = 0; j < i; j++) {
				land.cows[j].position.delta(p, d);
				assertTrue(d.manhattan() >= CowPlacement.MIN_SPACING);
				sj.set(land.cows[j].position);
				assertTrue(Math.abs(si.phi - sj.phi) >= CowPlacement.MIN_ANGLE);
			}
		}
	}

	@Test
	public void trajectoryFlightTimeMatchesBallistics() {
		// 20 units/s at 30 degrees: vy = 10, so t = 2 vy / g from the ground
		Trajectory t = Trajectory.obtain();
		// The arguments are start, speed 20 and angle 30 degrees, so vy = 20 sin 30 = 10.
		// remaining_time is in milliseconds: 2 * 10 / 9.8 * 1000 is about 2040.8.
		t.set(Vec3.ORIGIN, FP.intToFP(20), FP.intToFP(30), 0);
		assertEquals(2 * 10 / 9.8 * 1000, t.remaining_time, 3);
		// from 5 up: t = vy / g + sqrt((vy / g)^2 + 2 h / g)
		t.set(new Vec3(0, FP.intToFP(5), 0), FP.intToFP(20), FP.intToFP(30), 0);
		double up = 10 / 9.8;
		// up is about 1.0204 s and sqrt(1.0412 + 1.0204) is about 1.4358 s, so the expected time
		// is about 2456 ms, with a tolerance of 3.
		assertEquals((up + Math.sqrt(up * up + 2 * 5 / 9.8)) * 1000, t.remaining_time, 3);
		// in flight it is solved again from where the potato is
		for (int i = 0; i < 20; i++)
			t.update(25);
		// Twenty steps of 25 take 500 ms off, leaving about 1956 ms. The tolerance is wider
		// because the time is solved again from the stepped position.
		assertEquals((up + Math.sqrt(up * up + 2 * 5 / 9.8)) * 1000 - 500, t.remaining_time, 10);
		t.recycle();
	}

	@Test
	public void trajectoryPointsPoolAndNudgeKeepEveryPoint() {
		// The flag lives on the static current game, so it is set back explicitly before the
		// points are counted.
		GameState.currentGame.trajectory_guide_ground = false; // as by default
		// fewer points on a second set(), then recycled, obtained and set() again
		Trajectory t = Trajectory.obtain();
		t.set(Vec3.ORIGIN, FP.intToFP(30), FP.intToFP(45), 0);
		// The second set() at speed 5 gives fewer points than the first at speed 30, and recycle()
		// then hands the same instance back to the next obtain().
		t.set(Vec3.ORIGIN, FP.intToFP(5), FP.intToFP(45), 0);
		t.recycle();
		assertSame(t, Trajectory.obtain());
		t.set(Vec3.ORIGIN, FP.intToFP(20), FP.intToFP(30), 0);
		HashSet<Trajectory.Point> seen = new HashSet<Trajectory.Point>();
		// points holds num_points + 1 entries (0..num_points inclusive). They must all be distinct
		// objects, and none may turn up among 40 fresh Point.obtain() results, so the shrink and
		// recycle left no live point in the point pool.
		for (int i = 0; i <= t.num_points; i++)
			assertTrue(seen.add(t.points[i]));
		for (int i = 0; i < 40; i++)
			assertTrue(seen.add(Trajectory.Point.obtain()));

		// guide points stay through nudges with ground markers off
		int n = t.num_points;
		// n + 1 zero nudges leave the point count unchanged.
		for (int i = 0; i < n + 1; i++)
			t.nudge(0, 0);
		assertEquals(n, t.num_points);
		// The range is the flight time times vx: 2 * 10 / 9.8 * (20 cos 30, about 17.32), which is
		// about 35.35 units along z.
		assertEquals(2 * 10 / 9.8 * 17.32, FP.toFloat(t.final_pos.z), 0.5);
		t.recycle();
	}

	@Test
	public void potatoColoursComeFromItsHexStrings() throws Exception {
		Potato.initGL(new RecordingGL().gl(), RuntimeEnvironment.getApplication());
		// mesh is a private static field, so it is read through reflection.
		Field f = Potato.class.getDeclaredField("mesh");
		f.setAccessible(true);
		IntBuffer c = ((GLMesh) f.get(null)).getColorBuffer();
		// vertex 0 "#c55f9eb00000", 1 "#7a5e65e211de", 5 "#7893704e4e60"; alpha 1.0
		int[] want = { 0, 0xc55f, 0x9eb0, 0, 1, 0x7a5e, 0x65e2, 0x11de, 5, 0x7893, 0x704e, 0x4e60 };
		for (int i = 0; i < want.length; i += 4) {
			int v = want[i] * 4;
			assertEquals(want[i + 1], c.get(v));
			assertEquals(want[i + 2], c.get(v + 1));
			assertEquals(want[i + 3], c.get(v + 2));
			assertEquals(65536, c.get(v + 3));
		}
	}
}

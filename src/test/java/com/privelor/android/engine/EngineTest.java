/*
 * Robolectric tests that drive the engine's event queue, logic thread, GL state changes, lights
 * and the SpinTriangle sample. Robolectric supplies the application context that GameView needs.
 * GL calls go to a RecordingGL, sometimes behind a dynamic Proxy that logs each method name and
 * its arguments. The tests check the logged calls, the counts RecordingGL keeps and the state of
 * the engine objects.
 */
package com.privelor.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.game.GameEvent;
import com.privelor.android.engine.game.GameLogic;
import com.privelor.android.engine.game.GameLoop;
import com.privelor.android.engine.game.GameRenderer;
import com.privelor.android.engine.game.GameView;
import com.privelor.android.engine.gl.GLColor;
import com.privelor.android.engine.gl.GLLight;
import com.privelor.android.engine.gl.GLTexture;
import com.privelor.android.engine.gl.GLViewport;
import com.privelor.android.engine.sample.entity.SpinTriangle;
import com.privelor.android.engine.stub.RecordingGL;
import com.privelor.android.engine.world.World;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	/** Joins logic, renderer and view into a loop, as ModelViewApp does. */
	static GameRenderer join(World world, GameView view, GameLogic logic) {
		GameRenderer renderer = new GameRenderer(world, view);
		// The GameLoop is not stored. The first test reaches it through GameLoop.theInstance.
		new GameLoop(logic, renderer, view);
		return renderer;
	}

	@Test
	public void gameLogicHandsQueuedEventsOnInOrder() {
		final List<String> seen = new ArrayList<String>();
		World world = new World();
		GameView view = new GameView(RuntimeEnvironment.getApplication());
		GameLogic logic = new GameLogic(world, view) {
			@Override
			public void onGameEvent(GameEvent ev) {
				seen.add(ev.type + "=" + ev.object);
				// Event 4 is queued while dispatch is running, which checks that it waits for the
				// next batch.
				if (ev.type == 1)
					queueGameEvent(4); // goes into the next batch
			}
		};
		join(world, view, logic);

		// Events are queued through the view, the logic and the loop, yet they come out in call
		// order. The int 5 and the float 0.5 are boxed, so they print as "5" and "0.5".
		view.queueGameEvent(1, 5);
		logic.queueGameEvent(2, 0.5f);
		GameLoop.theInstance.queueGameEvent(3, "x");
		logic.dispatchGameEvents();
		assertEquals("[1=5, 2=0.5, 3=x]", seen.toString());
		// Event 4 was not in this batch, but it is still pending.
		assertTrue(logic.eventsPending());

		// the logic thread's tick: events (from the pool now) first, then the world
		seen.clear();
		logic.queueGameEvent(5, true);
		// One tick first dispatches the pending 4, then the newly queued 5.
		logic.update(16);
		assertEquals("[4=null, 5=true]", seen.toString());
		assertFalse(logic.eventsPending());
	}

	@Test
	public void stoppingTheLogicThreadWaitsForItsEnd() throws Exception {
		final AtomicReference<Thread> thread = new AtomicReference<Thread>();
		World world = new World();
		GameView view = new GameView(RuntimeEnvironment.getApplication());
		GameLogic logic = new GameLogic(world, view) {
			@Override
			public void prepareToRun() {
				thread.set(Thread.currentThread());
			}
		};
		join(world, view, logic);
		logic.setRunning(true);
		// This polls up to 200 times, 10 ms apart (about 2 s), until the logic thread has started
		// and is WAITING.
		for (int i = 0; i < 200 && (thread.get() == null || thread.get().getState() != Thread.State.WAITING); i++)
			Thread.sleep(10);
		logic.setRunning(false);
		// isAlive is checked right after setRunning(false) with no wait, so the stop call itself
		// must have waited for the thread to end.
		assertFalse(thread.get().isAlive());
	}

	@Test
	public void glStateFollowsViewportShadeAndTextureRequests() {
		RecordingGL rec = new RecordingGL();
		final GL11 base = rec.gl();
		final List<String> calls = new ArrayList<String>();
		GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
				new Class<?>[] { GL11.class }, (p, m, a) -> {
					// In glFrustumf, a[1] is right and a[3] is top. The ratio is scaled by 100 and
					// rounded, so a 300x200 area gives 150 and 200x400 gives 50.
					if (m.getName().equals("glFrustumf")) // right / top is the aspect
						calls.add("aspect " + Math.round(100 * (Float) a[1] / (Float) a[3]));
					else
						calls.add(m.getName() + Arrays.toString(a));
					// Calls are forwarded to the RecordingGL, which is what fills
					// rec.boundTextures.
					return m.invoke(base, a);
				});

		// the area's offsets and, on a reshape, its new aspect
		GLViewport vp = new GLViewport("test");
		vp.setPerspective(45f, 0f, 1f, 100f);
		vp.setArea(10, 20, 300, 200);
		vp.startRendering(gl);
		vp.reshaped(10, 20, 200, 400);
		vp.startRendering(gl);
		// containsAll checks only that these calls are present, not their order or any other
		// calls.
		assertTrue(calls.containsAll(Arrays.asList("glViewport[10, 20, 300, 200]", "aspect 150",
				"glViewport[10, 20, 200, 400]", "aspect 50")));

		GameRenderer renderer = new GameRenderer(new World(), new GameView(RuntimeEnvironment.getApplication()));
		calls.clear();
		renderer.setRenderMode(gl, GameRenderer.FLAT);
		renderer.setRenderMode(gl, GameRenderer.SMOOTH);
		assertEquals(Arrays.asList("glShadeModel[" + GL10.GL_FLAT + "]", "glShadeModel[" + GL10.GL_SMOOTH + "]"),
				calls);

		// a texture loaded in between is not left bound for the first one
		GLTexture a = new GLTexture(gl), b = new GLTexture(gl);
		a.bind();
		b.load(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		a.bind();
		// Texture names 1, 2, 1 show that a is bound again after b's load, rather than the second
		// bind being skipped.
		assertEquals(Arrays.asList(1, 2, 1), rec.boundTextures);
	}

	@Test
	public void glLightSendsSetParametersAndSwitches() {
		final List<String> calls = new ArrayList<String>();
		// This proxy only records calls and returns null, so each call needs no return value.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (p, m, a) -> {
					calls.add(m.getName() + Arrays.deepToString(a));
					return null;
				});
		final int L2 = GL10.GL_LIGHT2;

		GLLight light = new GLLight(2, null);
		light.hasPosition = true;
		light.position = new int[] { 0, 65536, 0, 0 };
		// The int constructor takes raw fixed-point values, so 1, 2 and 3 pass through unchanged,
		// and alpha 65536 is appended.
		light.setAmbient(new Vec3(1, 2, 3));
		light.setDiffuse(new Vec3(4, 5, 6));
		light.setSpecular(new Vec3(7, 8, 9));
		// Setting specular to null leaves no GL_SPECULAR call in the expected list.
		light.setSpecular(null);
		light.draw(gl);
		light.enable(gl);
		light.disable(gl);
		// setGlobalAmbient enables GL_LIGHTING before it sends the model ambient.
		GLLight.setGlobalAmbient(gl, new GLColor(0.5f, 0f, 1f, 1f));
		assertEquals(Arrays.asList(
				"glLightxv[" + L2 + ", " + GL10.GL_POSITION + ", [0, 65536, 0, 0], 0]",
				"glLightxv[" + L2 + ", " + GL10.GL_AMBIENT + ", [1, 2, 3, 65536], 0]",
				"glLightxv[" + L2 + ", " + GL10.GL_DIFFUSE + ", [4, 5, 6, 65536], 0]",
				"glEnable[" + L2 + "]",
				"glDisable[" + L2 + "]",
				"glEnable[" + GL10.GL_LIGHTING + "]",
				"glLightModelxv[" + GL10.GL_LIGHT_MODEL_AMBIENT + ", [163840, 0, 327680, 327680], 0]"),
				calls);
	}

	@Test
	public void spinTriangleTurnsBouncesAndDraws() {
		// d360 is 360 in fixed point, 23592960.
		final int maxx = 2000, d360 = FP.intToFP(360);
		// dx comes from an unseeded Random and is 0 one time in a hundred
		SpinTriangle t = null;
		// SpinTriangle is rebuilt up to 100 times until update(0) leaves a non-zero x step.
		for (int i = 0; i < 100 && (t == null || t.position.x == 0); i++) {
			t = new SpinTriangle(FP.intToFP(-5), maxx);
			t.update(0);
		}
		int dx = t.position.x;
		assertNotEquals(0, dx);
		assertEquals(0, t.angle);

		World world = new World();
		world.addNode(t);
		assertTrue(world.update(16));
		// The first 16 ms step sets angle to 16 * 65536 / 5, which is 209715.
		assertEquals(16 * 65536 / 5, t.angle);
		int min = 0, max = 0;
		for (int i = 0; i < 10000; i++) {
			world.update(16);
			// Over 10000 steps, angle stays within (0, d360], so it must wrap.
			assertTrue(t.angle > 0 && t.angle <= d360);
			min = Math.min(min, t.position.x);
			max = Math.max(max, t.position.x);
		}
		// both limits passed, by at most one step
		assertTrue(min < -maxx && min >= -maxx - Math.abs(dx));
		assertTrue(max > maxx && max <= maxx + Math.abs(dx));

		GameView view = new GameView(RuntimeEnvironment.getApplication());
		GameRenderer renderer = join(world, view, new GameLogic(world, view));
		GLViewport vp = new GLViewport("test");
		vp.setPerspective(45f, 1f, 1f, 100f);
		renderer.setViewport(vp);
		RecordingGL rec = new RecordingGL();
		GL11 gl = rec.gl();
		// The renderer gets the usual sequence of surface creation, a 320x480 resize and one
		// frame.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 320, 480);
		renderer.onDrawFrame(gl);
		// That frame is one draw call of one triangle, with one color pointer and one rotation.
		assertEquals(1, rec.drawCalls);
		assertEquals(1, rec.triangles);
		assertEquals(1, rec.count("glColorPointer"));
		assertEquals(1, rec.count("glRotatex"));
	}
}

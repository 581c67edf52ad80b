package com.privelor.android.engine.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.privelor.android.engine.game.GameRenderer;
import com.privelor.android.engine.stub.RecordingGL;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/** Waits, a bounded time, for the logic thread. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(done.getAsBoolean());
	}

	private static void touch(ModelViewView view, int action, long down, long at, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(down, at, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void viewerDrawsCowAndAxesAndFollowsGestures() throws Exception {
		ActivityController<ModelViewApp> controller = Robolectric.buildActivity(ModelViewApp.class).setup();
		final ModelViewApp app = controller.get();
		RecordingGL rec = new RecordingGL();
		GL11 gl = rec.gl();
		GameRenderer renderer = GameRenderer.theRenderer;
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 320);
		assertEquals(1, rec.count("glGenTextures"));
		rec.reset();
		renderer.onDrawFrame(gl);
		// the axes' lines and the cow's triangles, with the cow's texture bound
		assertTrue(rec.count("glDrawArrays") >= 1);
		assertTrue(rec.triangles >= 12);
		assertEquals(Integer.valueOf(1), rec.boundTextures.get(0));

		final int home = app.cam.spinCurr.phi;
		// a fling spins the camera by the time that passes
		app.view.onFling(null, null, -2000f, 0f);
		await(() -> app.cam.spinning);
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		app.view.onFling(null, null, -2000f, 0f);
		// (the first tick may already have moved it by time that passed during setup)
		await(() -> Math.abs(app.cam.spinCurr.phi - home) > 100 * 200);

		// a tap stops it, a double tap puts it back
		long t = SystemClock.uptimeMillis();
		touch(app.view, MotionEvent.ACTION_DOWN, t, t, 100, 100);
		touch(app.view, MotionEvent.ACTION_UP, t, t + 50, 100, 100);
		await(() -> !app.cam.spinning);
		assertNotEquals(home, app.cam.spinCurr.phi);
		touch(app.view, MotionEvent.ACTION_DOWN, t + 100, t + 100, 100, 100);
		touch(app.view, MotionEvent.ACTION_UP, t + 100, t + 150, 100, 100);
		await(() -> app.cam.spinCurr.phi == home);

		// a drag turns it by one step and leaves it still
		touch(app.view, MotionEvent.ACTION_DOWN, t + 1000, t + 1000, 100, 100);
		touch(app.view, MotionEvent.ACTION_MOVE, t + 1000, t + 1050, 200, 100);
		await(() -> app.cam.spinCurr.phi != home);
		assertFalse(app.cam.spinning);
		// a drag upward turns it up, as a fling upward (SPIN_UP) does
		final int theta = app.cam.spinCurr.theta;
		touch(app.view, MotionEvent.ACTION_DOWN, t + 2000, t + 2000, 100, 200);
		touch(app.view, MotionEvent.ACTION_MOVE, t + 2000, t + 2050, 100, 100);
		await(() -> app.cam.spinCurr.theta != theta);
		assertTrue(app.cam.spinCurr.theta > theta);
		controller.pause().stop().destroy();
	}
}

/*
 * Launches app screens under Robolectric the way a device's launcher would and prints what they
 * show, asserting nothing. launch() resolves a MAIN/LAUNCHER intent through the package manager
 * and builds the matching Activity. app() then dumps the home screen's view tree, and viewer()
 * drives the shared game renderer through three frames against a recording GL.
 */
package com.ralnebex.android.cowpotato;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privelor.android.engine.game.GameRenderer;
import com.privelor.android.engine.stub.RecordingGL;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start commands (see README): not tests, and left out of `mvn test`. Each starts a launcher
 * Activity from the manifest in Robolectric, as Android would, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static Activity launch(String name) throws Exception {
		// Only the class named in the intent is taken from the caller; the class that is actually
		// built comes from the package manager's resolution. If the manifest does not match it,
		// resolveActivity returns null and reading activityInfo throws.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), name);
		// Resolved through the manifest's launcher entry, as the home screen's launcher would.
		String launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name;
		// setup() runs the create, start and resume steps, so the layout exists before anything is
		// printed.
		return (Activity) Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/**
	 * Depth-first dump: one line per view with its simple class name, plus the quoted text for a
	 * TextView, and each child level indented two more spaces.
	 */
	private static void print(View v, String indent) {
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	@Test
	public void app() throws Exception {
		Activity home = launch(CowPotatoHome.class.getName());
		System.out.println(home.getTitle());
		print(home.findViewById(android.R.id.content), "");
	}

	@Test
	public void viewer() throws Exception {
		// The renderer is read from the static GameRenderer.theRenderer after this launch.
		launch("com.privelor.android.engine.viewer.ModelViewApp");
		RecordingGL rec = new RecordingGL();
		GL11 gl = rec.gl();
		GameRenderer renderer = GameRenderer.theRenderer;
		// Surface callbacks come in the order a GL surface gives them: created, then resized to a
		// 480x320 viewport, then frames drawn.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 320);
		for (int frame = 1; frame <= 3; frame++) {
			// Resetting before each frame makes each printed line report that frame alone.
			rec.reset();
			renderer.onDrawFrame(gl);
			System.out.println("frame " + frame + ": " + rec.drawCalls + " draw calls, " + rec.triangles
					+ " triangles, textures bound " + rec.boundTextures + ", calls " + rec.summary());
		}
	}
}

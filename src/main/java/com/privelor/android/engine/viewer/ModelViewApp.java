/*
 * Activity that sets up a full-screen model viewer and hands its lifecycle to the game loop.
 * onCreate builds the view, world, camera, manager, renderer and loop in dependency order, and the
 * renderer draws through the camera's viewport. onPause and onResume only forward to the loop.
 */
package com.privelor.android.engine.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.privelor.android.engine.game.GameLoop;
import com.privelor.android.engine.game.GameRenderer;

public class ModelViewApp extends Activity {

	private GameRenderer renderer;
	private GameLoop gameloop;
	public ModelViewWorld world;
	public ModelViewManager mgr;
	public ModelViewCamera cam;
	public ModelViewView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		view = new ModelViewView(this);
		setContentView(view);
		world = new ModelViewWorld(this);
		// The camera registers its own update node with the world, so the world must exist first.
		cam = new ModelViewCamera(world);
		mgr = new ModelViewManager(world, view, cam);
		renderer = new GameRenderer(world, view);
		gameloop = new GameLoop(mgr, renderer, view);
		
		renderer.setViewport(cam);
		gameloop.setMaxTickInterval(10000L);
		
		view.requestFocus();
		
	}
	
    @Override
    public void onPause() {
    	super.onPause();
    	gameloop.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	gameloop.onResume();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    }
	
}

/*
 * Runs one game session: onCreate shows a fullscreen load screen, and onStart then builds the
 * stacked game views, the CowLand world, CowLogic, a GameRenderer and a GameLoop that drives them.
 * The game is then restored from the saved-state bundle when it holds a "GameState" entry, or
 * built fresh from the "difficulty" extra and the CowPotatoHome settings. A screen wake lock is
 * held only between onResume and onPause. The static keepPaused flag is shared by the menu
 * handlers and onActivityResult to decide whether the loop resumes when the menu closes or a child
 * activity returns.
 */
package com.ralnebex.android.cowpotato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.privelor.android.engine.game.GameLoop;
import com.privelor.android.engine.game.GameRenderer;
import com.privelor.android.engine.util.Log;
import com.ralnebex.android.cowpotato.play.CowLand;
import com.ralnebex.android.cowpotato.play.CowLogic;
import com.ralnebex.android.cowpotato.play.CowOverlay;
import com.ralnebex.android.cowpotato.play.CowView;
import com.ralnebex.android.cowpotato.play.GameState;
import com.ralnebex.android.cowpotato.play.LoadScreen;
import com.ralnebex.android.cowpotato.play.ManureView;
import com.ralnebex.android.dev.common.init;

public final class CowPotatoPlay extends Activity {
	
	/** Context for non-Activity objects */
	public static CowPotatoPlay theContext = null;
		
	/**
	 * Kept from onCreate so that onStart can restore the game once logic exists.
	 */
	private Bundle startBundle = null;
	
	public static AlertDialog.Builder pausealert;
	public static AlertDialog.Builder helpalert;
	public static AlertDialog.Builder settingsalert;
	
	static LayoutInflater inflater;
	static View layout;
	
	/**
	 * Set by menu items that must leave the game paused, so onOptionsMenuClosed skips its resume;
	 * it is cleared again when the menu closes or a child activity returns.
	 */
	public static Boolean keepPaused = false;
	
	private GameLoop gameloop;
	private GameRenderer renderer;
	
	public FrameLayout frame;
	
	public CowOverlay overlay;
	public ManureView manure;
	public CowView view;
	public CowLand world;
	public CowLogic logic;
	public LoadScreen loadScreen;
	
	public static final int HELPMENU = Menu.FIRST;
	public static final int PAUSEMENU = Menu.FIRST + 1;
	public static final int SETTINGSMENU = Menu.FIRST + 2;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult treats both the same way.
	 */
	static final int HELPDISPLAY = 1;
	static final int SETTINGDISPLAY = 0;
	
	PowerManager pm;
	PowerManager.WakeLock wl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		Log.default_tag = "CowPotato";
		
		super.onCreate(savedInstanceState);
		
		theContext = this;	//Class-level reference to the context.
		
		startBundle = savedInstanceState;
		
		Thread.currentThread().setName("Main/UI");
		
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, so the screen is kept from sleeping only
		// while the game is in the foreground.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CowPotato");
		
		// Window features must be requested before any setContentView call, so this precedes the
		// load screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		loadScreen = new LoadScreen(this);
		setContentView(loadScreen);
		
		loadScreen.requestFocus();
	}
		
	/**
	 * Hands myBundle back to the calling activity with RESULT_OK and closes this one.
	 */
	public void returnIntent(Bundle myBundle)
	{
	     Intent mIntent = new Intent();
	     mIntent.putExtras(myBundle);
	     setResult(RESULT_OK, mIntent);
	     
	     finish();
	}
    
    @Override
    public void onStart() 
    {
		super.onStart();
		
		//Initialise app analytics
		init.analytics_init(this);
		
		// Builds the views, world, logic and renderer once per instance. Order matters: the
		// overlay and manure views wrap view, CowLogic needs world and view, and the renderer's
		// viewport comes from world.cam.
		if (frame == null) {
			frame = new FrameLayout(this);
					
			view = new CowView(this);
			overlay = new CowOverlay(this, view);
			manure = new ManureView(this, view);
			// Add order sets drawing order: view at the bottom, manure above it, overlay on top;
			// showLoadScreen later adds the load screen above all three.
			frame.addView(view);
			frame.addView(manure);
			frame.addView(overlay);
			
			//Model the Landscape
			setContentView(frame);
			world = new CowLand(this);
			logic = new CowLogic(world, view, this);
			renderer = new GameRenderer(world, view);
			renderer.setViewport(world.cam);
			
			setupAlerts(this);
		}
			
		// onStop stops and nulls the loop, so a later onStart gets a fresh one.
		if (gameloop == null) {
			gameloop = new GameLoop(logic, renderer, view);
			gameloop.setContinuous(true);
		}

		showLoadScreen();
        // If decoding fails, logic.game keeps its old value, and when that is null a new game is
        // set up below.
        if (startBundle != null && startBundle.containsKey("GameState"))
    		restoreGame(startBundle);
		
		if (logic.game == null)
			setupGame();
		else
			resumeGame(logic.game);

		return;	
	}

	/**
	 * Pairs with onPause: the loop runs and the wake lock is held only between these two calls.
	 */
	public void onResume() {
		super.onResume();
		gameloop.onResume();
		wl.acquire();
	}
	
	/**
	 * Writes the current GameState into the bundle that restoreGame later reads back through
	 * GameState.get; nothing is written when no game exists.
	 */
	public void onSaveInstanceState(Bundle b)
	{
		if (GameState.currentGame != null)
			GameState.currentGame.put(b);
	}
	
	public void onPause() {
		wl.release();
		gameloop.onPause();
	    super.onPause();
	}
	
	public void onStop() {
		super.onStop();
		gameloop.stop();
		gameloop = null;
		finish();
	}
	
	@Override
	public void onDestroy() {
		// onStop may already have stopped and cleared the loop.
		if (gameloop != null) {
			gameloop.stop();
			gameloop = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Removes the load screen to reveal the game views underneath.
	 */
	public void resumeGame(GameState game) {
		removeLoadScreen();
	}
	
	/**
	 * Any exception while decoding is logged and the method returns without touching logic.
	 */
	public void restoreGame(Bundle b) {
		GameState game;
		try {
			game = GameState.get(b);
		} catch (Exception e) {
			Log.e("CowPotato", "resumeGame: Failed to load");
			return;
		}
		logic.resumeGame(game);
	}
	
	public void setupGame() {
		Intent intent = this.getIntent();
		
		GameState game = new GameState();
		game.countdown = GameState.START_TIME;
		game.sound_enabled = CowPotatoHome.mEnableAudio;
		game.haptic_feedback = CowPotatoHome.mEnableVibrate;
		game.accelerometer_control = CowPotatoHome.mEnableAdvancedControl;
		// Maps the 0–100 setting to 0.0–1.0; for example, 50 becomes 0.5f.
		game.volume = (float)CowPotatoHome.mVolumeLevel / 100.0f;
		// DEBUG (0xdeadbeef) marks a missing difficulty and falls back to medium
		switch (intent.getIntExtra("difficulty", GameState.DEBUG)) {
		case GameState.EASY:
			game.difficulty = GameState.EASY;
			// Compared with medium, easy gives 8 ammo instead of 5, a longer bonus_time, a zero
			// headshot range and less frequent manure attacks.
			game.ammo = 8;
			game.bonus_time = 1500;
			game.headshot_bonus_range = 0.0f;
			game.headshot_bonus = 100;
			game.trajectory_guide_spacing = 250;
			game.trajectory_guide_ground = true;
			game.manure_attack_interval = 30;
			game.next_manure_attack = 20;
			game.manure_attack_time = 1750;
			break;
			
		case GameState.HARD:
			game.difficulty = GameState.HARD;
			game.ammo = 5;
			game.bonus_time = 700;
			game.headshot_bonus_range = 35.0f;
			game.headshot_bonus = 250;
			game.trajectory_guide_spacing = 500;
			game.trajectory_guide_ground = false;
			game.manure_attack_interval = 10;
			game.next_manure_attack = 10;
			game.manure_attack_time = 1250;
			break;
			
		default: // medium
			game.difficulty = GameState.NORMAL;
			game.ammo = 5;
			game.bonus_time = 1200;
			game.headshot_bonus_range = 25;
			game.headshot_bonus = 200;
			game.trajectory_guide_spacing = 400;
			game.trajectory_guide_ground = true;
			game.manure_attack_interval = 20;
			game.next_manure_attack = 15;
			game.manure_attack_time = 1500;
		}
		
		logic.newGame(game);
	}

	public void listThreads(String msg) {
	}
	
	/**
	 * A view can have only one parent, so the load screen is added only when it is not already
	 * attached.
	 */
	public void showLoadScreen() {
		if (loadScreen.getParent() == null) {
			frame.addView(loadScreen);
		}
		loadScreen.requestFocus();
	}

	public void removeLoadScreen() {
		frame.removeView(loadScreen);
		view.requestFocus();
	}
	
	/** Opens the settings screen. */ 
    protected void settings(){ 
       // Opened through an implicit action string, so an activity declaring that action must
       // exist.
       String action = "com.ralnebex.android.cowpotato.SETTINGS"; 
       Intent settings_intent = new Intent(action);
       startActivityForResult(settings_intent, SETTINGDISPLAY);
    }

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Cleared first so that an unhandled item lets the loop resume when the menu closes.
		keepPaused = false;
		switch (item.getItemId()) {
			case HELPMENU:
			{
				keepPaused = true;
		        Intent help_intent = new Intent(this, CowPotatoHelp.class);
				startActivityForResult(help_intent,HELPDISPLAY);
				handled = true;
				break;
			}
			case SETTINGSMENU:
			{
				keepPaused = true;
				settings();
				handled = true;
				break;
			}
			case PAUSEMENU:
			{	
				keepPaused = true;	
				// Pauses through the loop's static instance before showing the dialog; keepPaused
				// stops onOptionsMenuClosed from undoing the pause.
				GameLoop.theInstance.onPause();
				pausealert.show();
				handled = true;
				break;
			}
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		MenuItem item;

		item = menu.add(0, SETTINGSMENU, Menu.NONE, R.string.strSettings);
        item.setAlphabeticShortcut('s');
		item.setIcon(android.R.drawable.ic_menu_preferences);
        item = menu.add(0, PAUSEMENU, Menu.NONE, R.string.strPause);
        item.setAlphabeticShortcut('p');
		item.setIcon(android.R.drawable.ic_media_pause);
		item = menu.add(0, HELPMENU, Menu.NONE, R.string.strHelp);
        item.setAlphabeticShortcut('h');
        item.setIcon(android.R.drawable.ic_menu_help);
        
		return result;
	}

	private void setupAlerts (Context context)
	{
		// pausealert must exist before the pause item is chosen; it is built once in onStart.
		pausealert = CowPotatoAlerts.buildalerts(context, CowPotatoAlerts.PAUSEALERT);
		settingsalert = CowPotatoAlerts.buildalerts(context, CowPotatoAlerts.SETTINGSALERT);
	}
	
	public void onOptionsMenuClosed(Menu menu) {
		if (!keepPaused) {
			GameLoop.theInstance.onResume();
		} else {
			keepPaused = false;
		}
		super.onOptionsMenuClosed(menu);
	}
	
	
    /**
     * Whatever the request or result code, this reloads the sound and haptic settings into the
     * view and resumes the loop.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
       super.onActivityResult(requestCode, resultCode, data);
       keepPaused = false;
       //Update the game's sound/haptic options
       view.updateGameSettings();
       GameLoop.theInstance.onResume();
    }
   
    @Override
    public void onConfigurationChanged(Configuration newConfig) { 
      super.onConfigurationChanged(newConfig);
    }
}

package com.solrotix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnebex.android.cowpotato.CowPotatoDifficulty;
import com.ralnebex.android.cowpotato.CowPotatoScores;
import com.ralnebex.android.cowpotato.R;
import com.ralnebex.android.cowpotato.play.GameState;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This class runs most of the interactions with Score Ninja
public final class SolroTix extends Activity {

	//Defines the preference file that needs to be used
	static final String PREFS_NAME = "SolroTixPrefs";

	//Keys used to parse the JSON feed from the Score Ninja web service.
	private static final String JSON_ALLTIME = "all";
	private static final String JSON_LOCATION = "loc";
	private static final String JSON_COMMENTS = "com";
	private static final String JSON_CREATED = "cre";
	private static final String JSON_NAME = "nam";
	private static final String JSON_SCORE = "scr";
	private static final String JSON_PERCENTILES = "per";
	private static final String JSON_COUNT = "cnt";
	private static final String JSON_LIMIT = "lmt";

	static final String KEY_AMMO = "ammo";  
	static final String KEY_AMMO_BONUSES = "ammo_bonuses";
	static final String KEY_APP_ID = "appid";
	static final String KEY_COMMENTS = "comments";
	static final String KEY_ELAPSED = "elapsed";
	static final String KEY_FAR_COWS_HIT = "far_cows_hit";
	static final String KEY_HITS = "hits";
	static final String KEY_LOCATION = "location";
	static final String KEY_MID_COWS_HIT = "mid_cows_hit";
	static final String KEY_MISSES = "misses";
	static final String KEY_NAME = "name";
	static final String KEY_NEAR_COWS_HIT = "near_cows_hit";
	static final String KEY_NEW_PLACE = "newplace";
	static final String KEY_NEW_SCORE = "newscore";
	static final String KEY_ORIENTATION = "orientation";
	static final String KEY_RESPONSE = "response";
	static final String KEY_SHOTSFIRED = "shots_fired";
	static final String KEY_SHOWED_DIALOG = "showeddialog";
	static final String KEY_SIGNATURE = "signature";
	static final String KEY_SUB_BOARD = "subboard";
	static final String KEY_TITLE = "title";
	/**
	 * newScore, newRank, name, comments and showedDialog are static, so they outlive this activity
	 * instance and are shared by any instance in the same process. A new instance (not one being
	 * recreated) clears name, comments and showedDialog.
	 */
	static private int newScore = 0;
	static private int newRank = 0;
	public static String name;
	public static String comments;
	public static boolean showedDialog = false;
	public Intent i;

	// Stands in for quotation marks when the response is cached in the preferences.
	static final String MY_SILLY_ESCAPE_STRING = "&&q;;";
	private String appId;
	private String titleText;
	private String subBoard;
	private String scoreSignature;
	private int newPlace = 0;
	private int orientation = -1; // -1 leaves the orientation free
	private volatile String response;
	private volatile JSONArray scores;
	private volatile JSONArray percentiles;
	private Geocoder geocoder;
	private LocationManager locator;
	private DateFormat systemDateFormat;
	private Resources resources;

	// Variables used for tracking Shots Fired, etc.
	private int shotsfired = 0;
	private int hits = 0;
	private int misses = 0;
	private int near_cows_hit = 0;
	private int mid_cows_hit = 0;
	private int far_cows_hit = 0;
	private int ammo = 0;
	private int ammo_bonuses = 0;
	private int elapsed = 0;

	Intent savescore_intent;
	PowerManager pm;
	PowerManager.WakeLock wl;
	private boolean pausedWithLock; // wl was released by onPause while the prompt was shown
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restore the state saved before the activity was recreated
		if (savedInstanceState != null) {
			appId = savedInstanceState.getString(KEY_APP_ID);
			newScore = savedInstanceState.getInt(KEY_NEW_SCORE);
			newPlace = savedInstanceState.getInt(KEY_NEW_PLACE);
			showedDialog = savedInstanceState.getBoolean(KEY_SHOWED_DIALOG);
			scoreSignature = savedInstanceState.getString(KEY_SIGNATURE);
			name = savedInstanceState.getString(KEY_NAME);
			comments = savedInstanceState.getString(KEY_COMMENTS);
			subBoard = savedInstanceState.getString(KEY_SUB_BOARD);
			titleText = savedInstanceState.getString(KEY_TITLE);
			orientation = savedInstanceState.getInt(KEY_ORIENTATION);
			shotsfired = savedInstanceState.getInt(KEY_SHOTSFIRED);
			hits = savedInstanceState.getInt(KEY_HITS);
			misses = savedInstanceState.getInt(KEY_MISSES);
			near_cows_hit = savedInstanceState.getInt(KEY_NEAR_COWS_HIT);
			mid_cows_hit = savedInstanceState.getInt(KEY_MID_COWS_HIT);
			far_cows_hit = savedInstanceState.getInt(KEY_FAR_COWS_HIT);
			ammo = savedInstanceState.getInt(KEY_AMMO);
			ammo_bonuses = savedInstanceState.getInt(KEY_AMMO_BONUSES);
			elapsed = savedInstanceState.getInt(KEY_ELAPSED);
			
		} else { // a new board screen prompts afresh
			showedDialog = false;
			name = null;
			comments = null;
		}
		
		Log.d("CTP","C."+ elapsed);
		// Fetch the values sent in the Intent including the shot statistics
		Intent intent = getIntent();
		savescore_intent = new Intent(this, CowPotatoScores.class);
		if (intent.hasExtra(KEY_APP_ID)) {
			appId = intent.getStringExtra(KEY_APP_ID);
		}
		// The statistics are only read together with a new score. Without KEY_NEW_SCORE they keep
		// their restored or default values.
		if (intent.hasExtra(KEY_NEW_SCORE)) {
			newScore = intent.getIntExtra(KEY_NEW_SCORE, 0);
			scoreSignature = intent.getStringExtra(KEY_SIGNATURE);
			// statistics
 			shotsfired = intent.getIntExtra("shots_fired",0);
 			hits = intent.getIntExtra("hits",0);
 			misses = intent.getIntExtra("misses",0);
 			near_cows_hit = intent.getIntExtra("near_cows_hit",0);
 			mid_cows_hit = intent.getIntExtra("mid_cows_hit",0);
 			far_cows_hit = intent.getIntExtra("far_cows_hit",0);
 			ammo = intent.getIntExtra("ammo", 0);
 			ammo_bonuses = intent.getIntExtra("ammo_bonuses",0);
 			elapsed = intent.getIntExtra("elapsed",0);
 			Log.d("CTP","D."+ elapsed);
		}
 		
		if (intent.hasExtra(KEY_SUB_BOARD)) {
			subBoard = intent.getStringExtra(KEY_SUB_BOARD);
		}
		if (intent.hasExtra(KEY_TITLE)) {
			titleText = intent.getStringExtra(KEY_TITLE);
		}
		if (intent.hasExtra(KEY_ORIENTATION)) {
			orientation = intent.getIntExtra(KEY_ORIENTATION, -1);
		}
		// Without an app id there is no board to fetch, so the activity closes before any layout
		// is set.
		if (appId == null) {
			finish();
		} else {
			if (orientation != -1) { // lock orientation if called from app.
				setRequestedOrientation(orientation);
			}
			// The window feature must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.solrotix_layout);
			systemDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			resources = getResources();
			findViewById(R.id.subwindow_close).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			if (titleText != null) {
				TextView title = (TextView) findViewById(R.id.title);
				title.setText(titleText);
			}
			locator = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			geocoder = new Geocoder(this);

			// Responses are tried in order: the saved instance state, then the preferences cache,
			// then the web service. The network is hit only when neither earlier source parses.
			if (savedInstanceState != null &&
					setResponse(savedInstanceState.getString(KEY_RESPONSE), false)) {
				// We already have a response in memory from a saved instance
			} else {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				if (settings.contains(getResponsePrefKey(appId, subBoard)) &&
						setResponse(getResponseFromPrefs(appId, subBoard, settings), false)) {
					// We already had a response stored in saved prefs from a prior call
				} else {
					setProgressBarVisibility(true);
					// Go get the online feed from the webservice
					SolroTixService.requestBoard(appId, subBoard, newScore, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							String response = msg.getData().getString(KEY_RESPONSE);
							if (setResponse(response, true)) { // Use the new response and store it
								commitResponseToPrefs(appId, subBoard, getSharedPreferences(
										PREFS_NAME, MODE_PRIVATE), response);
							}
						}
					});
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Unlike onCreate, every extra is read unconditionally here, so a missing extra resets its
		// field to null, 0 or -1. The shot statistics are left as they were.
		appId = intent.getStringExtra(KEY_APP_ID);
		if (appId == null) {
			finish();
		} else {
			newScore = intent.getIntExtra(KEY_NEW_SCORE, 0);
			scoreSignature = intent.getStringExtra(KEY_SIGNATURE);
			subBoard = intent.getStringExtra(KEY_SUB_BOARD);
			titleText = intent.getStringExtra(KEY_TITLE);
			orientation = intent.getIntExtra(KEY_ORIENTATION, -1);
			if (orientation != -1) { // can lock orientation if called from app.
				setRequestedOrientation(orientation);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putString(KEY_APP_ID, appId);
			// Saving the raw response lets a recreated activity rebuild the table without a
			// network call.
			outState.putString(KEY_RESPONSE, response);
			outState.putString(KEY_SIGNATURE, scoreSignature);
			outState.putString(KEY_NAME, name);
			outState.putString(KEY_COMMENTS, comments);
			outState.putString(KEY_TITLE, titleText);
			outState.putString(KEY_SUB_BOARD, subBoard);
			outState.putInt(KEY_NEW_SCORE, newScore);
			outState.putInt(KEY_NEW_PLACE, newPlace);
			outState.putInt(KEY_ORIENTATION, orientation);
			outState.putBoolean(KEY_SHOWED_DIALOG, showedDialog);
 			outState.putInt(KEY_SHOTSFIRED, shotsfired);
 			outState.putInt(KEY_HITS, hits);
 			outState.putInt(KEY_MISSES, misses);
 			outState.putInt(KEY_NEAR_COWS_HIT, near_cows_hit);
 			outState.putInt(KEY_MID_COWS_HIT, mid_cows_hit);
 			outState.putInt(KEY_FAR_COWS_HIT, far_cows_hit);
 			outState.putInt(KEY_AMMO, ammo);
 			outState.putInt(KEY_AMMO_BONUSES, ammo_bonuses);
 			outState.putInt(KEY_ELAPSED, elapsed);
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			appId = savedInstanceState.getString(KEY_APP_ID);
			newScore = savedInstanceState.getInt(KEY_NEW_SCORE);
			newPlace = savedInstanceState.getInt(KEY_NEW_PLACE);
			showedDialog = savedInstanceState.getBoolean(KEY_SHOWED_DIALOG);
			scoreSignature = savedInstanceState.getString(KEY_SIGNATURE);
			name = savedInstanceState.getString(KEY_NAME);
			comments = savedInstanceState.getString(KEY_COMMENTS);
			subBoard = savedInstanceState.getString(KEY_SUB_BOARD);
			titleText = savedInstanceState.getString(KEY_TITLE);
			orientation = savedInstanceState.getInt(KEY_ORIENTATION);
			shotsfired = savedInstanceState.getInt(KEY_SHOTSFIRED);
			hits = savedInstanceState.getInt(KEY_HITS);
			misses = savedInstanceState.getInt(KEY_MISSES);
			near_cows_hit = savedInstanceState.getInt(KEY_NEAR_COWS_HIT);
			mid_cows_hit = savedInstanceState.getInt(KEY_MID_COWS_HIT);
			far_cows_hit = savedInstanceState.getInt(KEY_FAR_COWS_HIT);
			ammo = savedInstanceState.getInt(KEY_AMMO);
			ammo_bonuses = savedInstanceState.getInt(KEY_AMMO_BONUSES);
			elapsed = savedInstanceState.getInt(KEY_ELAPSED);
		}
	}


	// This takes in the raw JSON response from SolroTix and starts to parse it
	private boolean setResponse(String response, boolean isNew) {
		if (response == null) {
			return false;
		}
		boolean success = true;
		// An identical response is neither parsed nor rendered again. This keeps an already built
		// table and avoids a second prompt.
		if (!response.equals(this.response)) { // update request
			try {
				JSONObject jsonObj = new JSONObject(response);
				scores = jsonObj.getJSONArray(JSON_ALLTIME);
				percentiles = jsonObj.getJSONArray(JSON_PERCENTILES);
				newRank = (int)getPercentile(newScore);
				this.response = response;
			} catch (JSONException e) {
				// A cached response that fails to parse returns false without touching the table,
				// so onCreate falls through to the next source. A fresh response that fails still
				// rebuilds the table from whatever scores were held before.
				if (!isNew) {
					return false;
				}
				success = false;
			}
			updateTable();
			setScoreResult();
		}
		return success;
	}
	

	// Returns the upper limit of the first percentile entry
	private double getPercentile(int score) {
		// Returns 0 when the array is empty or a key is missing, because getJSONObject(0) and
		// getInt then throw.
		double ret = 0;
		try {
			int p = 0;
			percentiles.getJSONObject(0).getInt(JSON_COUNT);
			if (p < percentiles.length()) {
				JSONObject curnode = percentiles.getJSONObject(p);
				int upper = curnode.getInt(JSON_LIMIT);
				int count = curnode.getInt(JSON_COUNT);
				Log.d("CTP","upper:"+ String.valueOf(upper) + "/ count:"+ String.valueOf(count));
				ret = (double) upper;
			}
		} catch (JSONException e) {
		}
		return ret;
	}

	static void commitResponseToPrefs(String appId, String subBoard,
			SharedPreferences prefs, String response) {
		SharedPreferences.Editor editor = prefs.edit();
		//use MY_SILLY_ESCAPE_STRING to write quotation mark (")
		response = response.replaceAll("\"", MY_SILLY_ESCAPE_STRING);
		editor.putString(getResponsePrefKey(appId, subBoard), response);
		editor.commit();
	}

	static String getResponseFromPrefs(String appId, String subBoard,
			SharedPreferences settings) {
		String response = settings.getString(
				getResponsePrefKey(appId, subBoard), null);
		if (response != null) {
			//if the response contains MY_SILLY_ESCAPE_STRING, replace them back to "
			response = response.replaceAll(MY_SILLY_ESCAPE_STRING, "\"");
		}
		return response;
	}

	static String getResponsePrefKey(String appId, String subBoard) {
		StringBuilder builder = new StringBuilder();
		// The cache key is per app and per sub-board. appId "abc" with subBoard "easy" gives
		// "response_abc_easy", and a null subBoard gives "response_abc".
		builder.append(KEY_RESPONSE).append("_").append(appId).append(
		subBoard != null ? "_" + subBoard : "");
		return builder.toString();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// This builds the dialog screen, which will be shown when invoking dialog.

		/* The main XML declaration for the prompt include */
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.solrotix_prompt, null);

		// Keep the screen on while the dialog is shown; the buttons release the lock
		pm = (PowerManager) getSystemService(POWER_SERVICE); 
		// The lock is taken each time a dialog is built. Every button releases it, and
		// setCancelable(false) means only a button can close the dialog. onPause releases it too,
		// and onResume takes it again.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CowPotato"); 
		wl.acquire();
		
		// Dialog 0 offers Submit. Dialog 1 is shown when the scoreboard failed to load and has no
		// Submit button.
		return id == 0 ? new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.btn_star_big_off)
		.setView(textEntryView)
		.setTitle(getString(R.string.strScore) +" "+ newScore +" " )
		.setCancelable(false)
		.setPositiveButton(resources.getString(R.string.submit_button), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int whichButton) {

				wl.release(); // Release the wake lock

				/* User name & comments EditText View */
				EditText username = (EditText) textEntryView.findViewById(
				R.id.username_edit);

				name = username.getText().toString();

				EditText commentsView = (EditText) textEntryView.findViewById(
				R.id.comments_edit);

				comments = commentsView.getText().toString();

				Date datesaved = new Date();
				String DATE_FORMAT = "MM/dd/yy";
				SimpleDateFormat sdf = new SimpleDateFormat (DATE_FORMAT);
				// Falls back to the medium table when subBoard matches none of the three
				// difficulty names.
				String myDBTABLE = "cowPotMedium";

				if (subBoard != null && subBoard.equals(CowPotatoDifficulty.stringDifficulty(GameState.EASY))) {
						myDBTABLE = "cowPotEasy";
				}
				if (subBoard != null && subBoard.equals(CowPotatoDifficulty.stringDifficulty(GameState.NORMAL))) {
					myDBTABLE = "cowPotMedium";
				}
				if (subBoard != null && subBoard.equals(CowPotatoDifficulty.stringDifficulty(GameState.HARD))) {
						myDBTABLE = "cowPotHard";
				}
				savescore_intent.putExtra("tablename", myDBTABLE);
				savescore_intent.putExtra("command", CowPotatoScores.COMMAND_ADD);
				savescore_intent.putExtra("username", name);
				savescore_intent.putExtra("score", newScore);	
				savescore_intent.putExtra("date", sdf.format(datesaved));
				savescore_intent.putExtra("localglobal", CowPotatoScores.GLOBALSCORE);
				// Added the shot statistics
	 			savescore_intent.putExtra("shots_fired", shotsfired);
	 			savescore_intent.putExtra("hits", hits);
	 			savescore_intent.putExtra("misses", misses);
	 			savescore_intent.putExtra("near_cows_hit", near_cows_hit);
	 			savescore_intent.putExtra("mid_cows_hit", mid_cows_hit);
	 			savescore_intent.putExtra("far_cows_hit", far_cows_hit);
	 			savescore_intent.putExtra("ammo", ammo);
	 			savescore_intent.putExtra("ammo_bonuses", ammo_bonuses);	
	 			savescore_intent.putExtra("elapsed", elapsed);
	 				
				// Set the outgoing result
				setScoreResult();
				// Submit keeps this activity open and fills in the highlighted row. The other
				// buttons finish it.
				updateTableWithNewHighScore();
				startActivityForResult(savescore_intent, 2); // execute this command
			} // end of onClick
		})  
		.setNeutralButton(R.string.skip_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				wl.release(); // Release the wake lock
				setResult(RESULT_CANCELED); // the score is not sent
				finish(); //not going to save and share
			}
		})    
		.setNegativeButton(resources.getString(R.string.cancel_button), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int whichButton) {

				wl.release(); // Release the wake lock

				/* User name & comments EditText View */
				EditText username = (EditText) textEntryView.findViewById(
				R.id.username_edit);

				name = username.getText().toString();

				EditText commentsView = (EditText) textEntryView.findViewById(
				R.id.comments_edit);

				comments = commentsView.getText().toString();

				Date datesaved = new Date();
				String DATE_FORMAT = "MM/dd/yy";
				SimpleDateFormat sdf = new SimpleDateFormat (DATE_FORMAT);

				String myDBTABLE = "cowPotMedium";
				if (subBoard != null && subBoard.equals(CowPotatoDifficulty.stringDifficulty(GameState.EASY))) {
						myDBTABLE = "cowPotEasy";
				}
				if (subBoard != null && subBoard.equals(CowPotatoDifficulty.stringDifficulty(GameState.NORMAL))) {
						myDBTABLE = "cowPotMedium";
				}
				if (subBoard != null && subBoard.equals(CowPotatoDifficulty.stringDifficulty(GameState.HARD))) {
						myDBTABLE = "cowPotHard";
				}
				savescore_intent.putExtra("tablename", myDBTABLE);
				savescore_intent.putExtra("command", CowPotatoScores.COMMAND_ADD);
				savescore_intent.putExtra("username", name);
				savescore_intent.putExtra("date", sdf.format(datesaved));
				savescore_intent.putExtra("score", newScore);
				savescore_intent.putExtra("localglobal", CowPotatoScores.LOCALSCORE);
				// Put in the shot statistics
	 			savescore_intent.putExtra("shots_fired", shotsfired);
	 			savescore_intent.putExtra("hits", hits);
	 			savescore_intent.putExtra("misses", misses);
	 			savescore_intent.putExtra("near_cows_hit", near_cows_hit);
	 			savescore_intent.putExtra("mid_cows_hit", mid_cows_hit);
	 			savescore_intent.putExtra("far_cows_hit", far_cows_hit);
	 			savescore_intent.putExtra("ammo", ammo);
	 			savescore_intent.putExtra("ammo_bonuses", ammo_bonuses);
	 			savescore_intent.putExtra("elapsed", elapsed);
				startActivityForResult(savescore_intent, 2); // execute this command
				setResult(RESULT_CANCELED); // saved locally only, not sent
				finish();

			} // end of onClick
		})   
		.create() // end of setNegativeButton
		   : new AlertDialog.Builder(this)
		   .setIcon(android.R.drawable.btn_star_big_off) // id == 1
		   .setView(textEntryView)
		   .setTitle(getString(R.string.strScore) +" "+ newScore)
		   .setCancelable(false)
		   .setNeutralButton(R.string.skip_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {

				wl.release(); // Release the wake lock
				
				setResult(RESULT_CANCELED); // the score is not sent
				finish(); //not going to save and share
			}
		})   
		.setNegativeButton(resources.getString(R.string.cancel_button),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, 
					int whichButton) {

				wl.release(); // Release the wake lock

				/* User name & comments EditText View */
				EditText username = (EditText) textEntryView.findViewById(
				R.id.username_edit);

				name = username.getText().toString();

				EditText commentsView = (EditText) textEntryView.findViewById(
				R.id.comments_edit);

				comments = commentsView.getText().toString();

				Date datesaved = new Date();
				String DATE_FORMAT = "MM/dd/yy";
				SimpleDateFormat sdf = new SimpleDateFormat (DATE_FORMAT);
				String myDBTABLE = "cowPotMedium";
				if (subBoard != null && subBoard.equals(CowPotatoDifficulty.stringDifficulty(GameState.EASY))) {
						myDBTABLE = "cowPotEasy";
				}
				if (subBoard != null && subBoard.equals(CowPotatoDifficulty.stringDifficulty(GameState.NORMAL))) {
					myDBTABLE = "cowPotMedium";
				}
				if (subBoard != null && subBoard.equals(CowPotatoDifficulty.stringDifficulty(GameState.HARD))) {
						myDBTABLE = "cowPotHard";
				}

				savescore_intent.putExtra("tablename", myDBTABLE);
				savescore_intent.putExtra("command", CowPotatoScores.COMMAND_ADD);
				savescore_intent.putExtra("username", name);
				savescore_intent.putExtra("date", sdf.format(datesaved));
				savescore_intent.putExtra("score", newScore);
				savescore_intent.putExtra("localglobal", CowPotatoScores.LOCALSCORE);
				// Added the shot statistics 
	 			savescore_intent.putExtra("shots_fired", shotsfired);
	 			savescore_intent.putExtra("hits", hits);
	 			savescore_intent.putExtra("misses", misses);
	 			savescore_intent.putExtra("near_cows_hit", near_cows_hit);
	 			savescore_intent.putExtra("mid_cows_hit", mid_cows_hit);
	 			savescore_intent.putExtra("far_cows_hit", far_cows_hit);
	 			savescore_intent.putExtra("ammo", ammo);
	 			savescore_intent.putExtra("ammo_bonuses", ammo_bonuses);
	 			savescore_intent.putExtra("elapsed", elapsed);
				startActivityForResult(savescore_intent, 2); // execute this command
				setResult(RESULT_CANCELED); // saved locally only, not sent
				finish();

			} // end of onClick
		})   
		.create() // end of setNegativeButton
				   ;
	}

	// Sets the result returned to the calling activity
	private void setScoreResult() {
		// A score below 1 is never returned as a result.
		if (newScore < 1) { // can't submit bad scores.
			setResult(RESULT_CANCELED);
		} else {
			i = new Intent();
			i.putExtra(KEY_NEW_SCORE, newScore);
			i.putExtra(KEY_SUB_BOARD, subBoard);
			i.putExtra(KEY_SIGNATURE, scoreSignature);
			
			// Player details are added only when both name and comments are set, that is, after
			// the prompt has been shown.
			if (name != null && comments != null) { // if user submitted name and comments
				i.putExtra(KEY_NAME, name);
				i.putExtra(KEY_COMMENTS, comments);
				i.putExtra(KEY_LOCATION, getLocation()); 
				
				// Added the score statistics
				i.putExtra(KEY_SHOTSFIRED, shotsfired);
				i.putExtra(KEY_HITS, hits);
				i.putExtra(KEY_MISSES, misses);
				i.putExtra(KEY_NEAR_COWS_HIT, near_cows_hit);
				i.putExtra(KEY_MID_COWS_HIT, mid_cows_hit);
				i.putExtra(KEY_FAR_COWS_HIT, far_cows_hit);
				i.putExtra(KEY_AMMO, ammo);
				i.putExtra(KEY_AMMO_BONUSES, ammo_bonuses);
				i.putExtra(KEY_ELAPSED, elapsed);
			}
			setResult(RESULT_OK, i);
		}
	}
	
	private String getLocation() {
		Location loc = locator.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
		String location;
		// "~" means no last known network location. "!" means a location exists but gave no admin
		// area, or the geocoder threw.
		if (loc == null) {
			location = "~";
		} else {
			location = "!";
			try {
				List<Address> addresses = geocoder.getFromLocation(
						loc.getLatitude(), loc.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					if (address != null && address.getAdminArea() != null) {
						location = address.getAdminArea();
					}
				}
			} catch (IOException e) {
			}
		}
		return location;
	}

	private void updateTableWithNewHighScore() {
		// Displays a new high score entry immediately after, without having to refresh
		TableLayout table = (TableLayout) findViewById(R.id.scoreboard);
		if (table != null) {
			// The highlighted row is found by its tag. Child 1 is the description view built in
			// appendRow.
			TableRow row = (TableRow) table.findViewWithTag(resources.getString(R.string.you));
			if (row != null) {
				setNameDateLocationComments((TextView) row.getChildAt(1), name, systemDateFormat.format(
						new Date()).toString(), getLocation(), comments);
				// Clearing the tag stops a later call from overwriting the row again.
				row.setTag(null);
			} 
		}
	}
	
	private void updateTable() {
		
		// Updates the table after the scores are downloaded.
				
		TableLayout table = (TableLayout) findViewById(R.id.scoreboard);
		if (table != null) {
			// The table is rebuilt from scratch on every call, so rows are never duplicated.
			table.removeAllViews();
			if (scores != null) {
				int newrank = (int)getPercentile(newScore);
				
				newPlace = 0;
				// At most ten ranked rows are shown, however many scores the feed returns.
				for (int x = 0; x < 10; ++x) {
					int entry = newPlace > 0 ? x - 1 : x; // rows after the player's show one entry back
					int score = 0;
					String name = getString(R.string.strEmpty);
					String comments = "";
					String created = "";
					String location = "";
					if (entry < scores.length()) {
						try {
							JSONObject jsonObj = scores.getJSONObject(entry);
							score = jsonObj.getInt(JSON_SCORE);
							name = jsonObj.getString(JSON_NAME);
							comments = jsonObj.getString(JSON_COMMENTS);
							location = jsonObj.optString(JSON_LOCATION);
							created = systemDateFormat.format(1000L * jsonObj.getLong(JSON_CREATED))
							.toString();

						} catch (JSONException e) {
							// An entry that fails to parse takes its slot as an error row and is
							// skipped, so a bad entry never receives the player's score.
							appendRow(table, x, resources.getString(R.string.score_error),
									"", "", "", false);
							continue;
						}
					}
					// Insert the player's new score at its place in the sorted scoreboard
					if (newPlace == 0 && newScore >= score) {    // Put in >= to allow ties
							appendRow(table, x, resources.getString(R.string.you),
									systemDateFormat.format(new Date()).toString(), getLocation(),
									"", newScore, true);
							
							// Record the place of the new score
							newPlace = x + 1;
							// Moving x to newPlace gives the displaced entry the next number, and
							// because newPlace is now nonzero the player's row is inserted only
							// once per rebuild.
							x = newPlace;
					}
					if (entry < scores.length()) {
						   appendRow(table, x, name, created, location, comments, score, false);
					} 
				}
				if (newPlace > 0) { 
					// name and comments are static and become "" once the prompt is first shown,
					// so the dialog does not reappear when the table is rebuilt or the activity is
					// recreated.
					if (!showedDialog && name == null && comments == null) {
						showedDialog = true; 
						name = ""; 
						comments = "";
						if (newScore > 0) {
							showDialog(0);
						}
					}
				} else { // newPlace not set so new score is being appended to bottom of list
					// No place was found in the top ten, so the row is appended with number 10.
					// appendRow prints no rank label for it, and the rank text goes in the
					// comments column instead.
					if (newScore > 0) {
						appendRow(table, 10,
								resources.getString(R.string.you),
								systemDateFormat.format(new Date()).toString(),
								getLocation(), getString(R.string.strRank)+" "+ getPercentile(newScore),								
								newScore, true);
						showDialog(0);
					}
				}
			} else { // Scores didn't load for any reason
				TableRow row = new TableRow(this);
				TextView text = new TextView(this);
				text.setText(resources.getString(R.string.scoreboard_error));
				text.setPadding(15, 3, 15, 3);
				text.setGravity(Gravity.CENTER);
				TableRow.LayoutParams params = new TableRow.LayoutParams(1);
				row.addView(text, params);
				table.addView(row, new TableLayout.LayoutParams());
				// The prompt is offered once even when the scoreboard fails, using dialog 1
				// because there is nothing to submit to.
				if (!showedDialog) {
					showedDialog = true; 
					name = ""; 
					comments = "";
					if (newScore > 0) {
						showDialog(1);
					}
				} 
			}
		}
	}
	
	private void appendRow(TableLayout table, int number, String name,
			String created, String location, String comments, 
			boolean highlight) {
		// A score of 0 leaves the score column blank.
		appendRow(table, number, name, created, location, comments, 0, highlight);
	}
	
	private void appendRow(TableLayout table, int number, String name,
			String created, String location, String comments, int score,
			boolean highlight) {
		// Any row added means loading is over, so the progress bar is hidden here.
		setProgressBarVisibility(false);
		
		// Add a row to the scoreboard table
		TableRow row = new TableRow(this);
		
		if (highlight) {
			// this is the score that the person got
			// make it it a hilighted row at the right location
			row.setBackgroundColor(Color.argb(153, 0xff, 0x00, 0x00));
			// The tag lets updateTableWithNewHighScore find this row after the player submits.
			row.setTag(resources.getString(R.string.you));
		} else if (number % 2 == 1) {
			row.setBackgroundColor(Color.argb(51, 153, 153, 153));
		}
		TextView text = new TextView(this);
		if (number < 10) {
			// A leading space pads ranks 1 to 9 to line up with 10. Number 0 gives " 1. " and
			// number 9 gives "10. ".
			text.setText(((number < 9) ? " " :"") + (number + 1) +". ");
		}
		text.setTextSize((int)(1.2 * text.getTextSize()));
		text.setPadding(5, 3, 0, 3);
		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		row.addView(text, params);
		TextView description = new TextView(this);
		setNameDateLocationComments(description, name, created, location, comments);
		row.addView(description, new TableRow.LayoutParams());
		TextView scoreText = new TextView(this);
		// Zero or negative scores show as blank.
		scoreText.setText(score > 0 ? score + "" : "");
		scoreText.setTypeface(scoreText.getTypeface(), Typeface.BOLD);
		scoreText.setPadding(0, 3, 15, 3);
		scoreText.setGravity(Gravity.TOP | Gravity.RIGHT);
		params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 
				TableRow.LayoutParams.WRAP_CONTENT);
		row.addView(scoreText, params);
		table.addView(row, new TableLayout.LayoutParams());

		// Focus the highlighted row
		if (highlight) {
			// The row must be focusable in touch mode, or requestFocus would not scroll it into
			// view.
			row.setFocusableInTouchMode(true);
			row.requestFocus();
		}
	}
	
	private void setNameDateLocationComments(TextView text, String name,
			String created, String location, String comments) {
		// The offsets follow the appended text. For name "Ann", created "1/2/10" and location
		// "Ohio", the text is "Ann   1/2/10 - Ohio". Bold covers 0..3 and gray covers 6..19.
		// Comments after the newline stay unstyled.
		int createdStart = name.length() + 3;
		int createdLocationLength = created.length();
		StringBuffer value = new StringBuffer(name);
		value.append("   ");
		value.append(created);
		if (location != null && location.length() > 0) {
			value.append(" - ");
			value.append(location);
			// The 3 extra characters are the " - " separator. Without it the gray span would stop
			// before the end of the location.
			createdLocationLength += location.length() + 3;
		}
		// name and comments must be non-null here, because length() is called on both. location
		// may be null.
		if (comments.length() > 0) {
			value.append("\n");
			value.append(comments);
		}
		text.setText(value.toString(), TextView.BufferType.SPANNABLE);
		Spannable str = (Spannable) text.getText();
		str.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new ForegroundColorSpan(Color.GRAY), createdStart, createdStart 
				+ createdLocationLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setPadding(0, 3, 0, 3);
		text.setGravity(Gravity.TOP | Gravity.LEFT);
	}

	@Override
	public void onResume() {
      super.onResume();  // Always call the superclass method first
      if (pausedWithLock) { // the prompt is still up: keep the screen on again
          pausedWithLock = false;
          wl.acquire();
      }
  }

	
	@Override
	public void onPause() {
      super.onPause();  // Always call the superclass method first
      // The screen is not kept on while this activity is away, or after it is gone.
      pausedWithLock = wl != null && wl.isHeld();
      if (pausedWithLock) {
          wl.release();
      }
  }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
}

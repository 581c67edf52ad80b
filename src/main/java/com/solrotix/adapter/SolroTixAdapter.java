/*
 * Builds a signed intent carrying a game's score, optional title and sub-board, and shot and ammo
 * statistics, and starts the SolroTix activity with it for a result. When that result comes back,
 * onActivityResult recomputes the signature over the app id, score and sub-board. If it matches
 * and the score is at least 1, the data goes out in a new intent aimed at SolroTixService,
 * re-signed to cover any name, comments and location. The hosting activity must route its results
 * here. Static helpers read a never-ask preference and test whether the package is present.
 */
package com.solrotix.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solrotix.SolroTix;
import com.solrotix.SolroTixService;

public final class SolroTixAdapter {
	private static final String ACTIVITY_CLASS = "com.solrotix.SolroTix";	
	private static final String SERVICE_CLASS = "com.solrotix.SolroTixService";
	private final Activity parent;
	private final String appId;
	/**
	 * Built from the private key given to the constructor. The same signer signs the launch intent
	 * and re-checks the returned one, so both computations agree only under one key.
	 */
	private final RequestSigner signer;
	
	public static final String PACKAGE = "com.solrotix";
	
	// STRING KEYS FOR THE INTENT BUNDLE
	
	private static final String KEY_APP_ID       = "appid";
	private static final String KEY_SUB_BOARD    = "subboard";
	private static final String KEY_NAME         = "name";
	private static final String KEY_COMMENTS     = "comments";
	private static final String KEY_LOCATION     = "location";
	private static final String KEY_NEW_SCORE    = "newscore";
	private static final String KEY_SIGNATURE    = "signature";
	private static final String KEY_ORIENTATION  = "orientation";
	private static final String KEY_TITLE        = "title";
	private static final String KEY_SHOTSFIRED   = "shots_fired"; // num shots fired
	private static final String KEY_HITS         = "hits"; // num hits
	private static final String KEY_MISSES       = "misses"; // num misses
	private static final String KEY_NEAR_COWS_HIT = "near_cows_hit"; // num near cows hit
 	private static final String KEY_MID_COWS_HIT = "mid_cows_hit"; // num mid cows hit
 	private static final String KEY_FAR_COWS_HIT = "far_cows_hit"; // num far cows hit
	private static final String KEY_AMMO = "ammo";
	private static final String KEY_AMMO_BONUSES = "ammo_bonuses";
	private static final String KEY_ELAPSED = "elapsed";
	
	/**
	 * Results arriving with any other request code are ignored by onActivityResult.
	 */
	public static final int REQUEST_CODE = 987656789;
	
	static final String PREFS_NAME = "SolroTixPrefs";
	static final String NEVER_ASK_PREF = "neverask";
	
	/**
	 * While left unspecified, show adds no orientation extra at all.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	
	public SolroTixAdapter(Context context, String appId, String privateKey) {
		// The context must really be an Activity; any other Context makes this cast throw
		// ClassCastException.
		parent = (Activity)context;
		this.appId = appId;
		signer = new RequestSigner(privateKey);
	}
	
	/**
	 * @param orientation the orientation
	 */
	public void setRequestedOrientation(int orientation)
	{
		// Read only when an intent is built, so it must be set before calling show.
		this.orientation = orientation;
	}
	
	/**
	 * Shows the score ninja box.
	 */
	public void show()
	{
		show(0);
	}
	
	public void show(int newScore) {
		// The null title and sub-board are left out of the intent rather than sent as nulls, and
		// every statistic is sent as 0.
		show(newScore, null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	public void show(int newScore, String titleText, String subBoard, int shots_fired, int hits, int misses, int near_cows_hit, int mid_cows_hit, int far_cows_hit, int ammo , int ammo_bonuses, int elapsed) {
		Intent intent = new Intent();		
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setClass(parent, SolroTix.class);

		intent.putExtra(KEY_APP_ID   , appId);
		intent.putExtra(KEY_SHOTSFIRED     , shots_fired);
		intent.putExtra(KEY_HITS     , hits);
		intent.putExtra(KEY_MISSES     , misses);
		intent.putExtra(KEY_NEAR_COWS_HIT     , near_cows_hit);
		intent.putExtra(KEY_MID_COWS_HIT     , mid_cows_hit);
		intent.putExtra(KEY_FAR_COWS_HIT     , far_cows_hit);
		intent.putExtra(KEY_AMMO     , ammo);
		intent.putExtra(KEY_AMMO_BONUSES, ammo_bonuses);
		intent.putExtra(KEY_ELAPSED, elapsed);
		Log.d("CTP", "B."+elapsed);
		// Absent title or sub-board keys stay absent, so the receiver sees no key instead of a
		// null value.
		if ( titleText != null )
			intent.putExtra(KEY_TITLE, titleText);
		
		intent.putExtra(KEY_NEW_SCORE, newScore);
		
		if (subBoard != null) {
			intent.putExtra(KEY_SUB_BOARD, subBoard);
		}
		
		if ( orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ) {
			intent.putExtra(KEY_ORIENTATION, orientation);
		}
		
		// The signed text is plain concatenation: app id "abc", score 42 and sub-board "easy" give
		// "abc42easy", or "abc42" with no sub-board. onActivityResult must rebuild exactly this
		// string for verification to pass.
		intent.putExtra(KEY_SIGNATURE, signer.getSignature(appId + newScore + (subBoard != null ? subBoard : "")));			
	    
        try {
            // If the activity cannot be found the error is only logged, and no result will ever
            // reach onActivityResult.
            parent.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e("StartActivityVailed", e.getMessage());
        }
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// A cancelled result, a foreign request code or missing data all drop out silently.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE && data != null) {
			int newScore           = data.getIntExtra(KEY_NEW_SCORE, 0);
			String signature       = data.getStringExtra(KEY_SIGNATURE);
			String subBoard        = data.getStringExtra(KEY_SUB_BOARD);
			int shotsfired         = data.getIntExtra(KEY_SHOTSFIRED, 0);
			int hits               = data.getIntExtra(KEY_HITS, 0);
			int misses             = data.getIntExtra(KEY_MISSES, 0);
			int near_cows_hit      = data.getIntExtra(KEY_NEAR_COWS_HIT, 0);
			int mid_cows_hit       = data.getIntExtra(KEY_MID_COWS_HIT, 0);
			int far_cows_hit       = data.getIntExtra(KEY_FAR_COWS_HIT, 0);
			int ammo               = data.getIntExtra(KEY_AMMO, 0);
			int bonuses            = data.getIntExtra(KEY_AMMO_BONUSES,0);
			int elapsed            = data.getIntExtra(KEY_ELAPSED,0);
			Log.d("CTP", "F."+elapsed);
			String verify = signer.getSignature(appId + newScore + (subBoard != null ? subBoard : ""));			
			// Scores of 0 or below are dropped. A missing returned signature also fails, since
			// equals on null returns false.
			if ( newScore >= 1 && verify.equals(signature) ) { // if the verification succeeds
				// hand the verified score on to the SolroTix service
				Intent sendToSolroTix = new Intent();
				sendToSolroTix.setClass(parent, SolroTixService.class);
				sendToSolroTix.setAction(Intent.ACTION_SEND);
				sendToSolroTix.putExtra(KEY_APP_ID, appId);
				sendToSolroTix.putExtra(KEY_NEW_SCORE, newScore);
				if (subBoard != null)
					sendToSolroTix.putExtra(KEY_SUB_BOARD, subBoard);
				
				// Identity fields are forwarded only when both name and comments are present.
				// Location may still be null and is then put as a null extra.
				if (data.hasExtra(KEY_NAME) && data.hasExtra(KEY_COMMENTS) ) {
					String name = data.getStringExtra(KEY_NAME);
					String comments = data.getStringExtra(KEY_COMMENTS);
					String location = data.getStringExtra(KEY_LOCATION);
					
					// Empty strings become "." before signing, so the signed text and the
					// forwarded extras hold the same values.
					if ( "".equals(name))
						name = ".";
					if ( "".equals(comments))
						comments = ".";
					
					sendToSolroTix.putExtra(KEY_NAME, name);
					sendToSolroTix.putExtra(KEY_COMMENTS, comments);
					sendToSolroTix.putExtra(KEY_LOCATION, location);
					// Extends the earlier string: "abc42easy" with name "n", comments "." and no
					// location gives "abc42easyn.".
					String newSig = signer.getSignature(appId + newScore + (subBoard != null ? subBoard : "") + name + comments + (location !=null ? location : ""));
					sendToSolroTix.putExtra(KEY_SIGNATURE, newSig);
				} else {
					// Without identity fields the already verified signature is reused unchanged.
					sendToSolroTix.putExtra(KEY_SIGNATURE, verify);
				}
				
				// These statistics are copied through as returned and are covered by neither
				// signature.
				sendToSolroTix.putExtra(KEY_SHOTSFIRED, shotsfired);
				sendToSolroTix.putExtra(KEY_HITS, hits);
				sendToSolroTix.putExtra(KEY_MISSES, misses);
				sendToSolroTix.putExtra(KEY_NEAR_COWS_HIT, near_cows_hit);
				sendToSolroTix.putExtra(KEY_MID_COWS_HIT, mid_cows_hit);
				sendToSolroTix.putExtra(KEY_FAR_COWS_HIT, far_cows_hit);
				sendToSolroTix.putExtra(KEY_AMMO, ammo);
				sendToSolroTix.putExtra(KEY_AMMO_BONUSES, bonuses);
				sendToSolroTix.putExtra(KEY_ELAPSED,elapsed);
				parent.startActivity(sendToSolroTix);
				
			} // else punt
		}
	}
	
	public static boolean neverAskAgain(Context ctx) {
		// Mode 0 is private mode. The flag reads false until something stores it as true.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		return prefs.getBoolean(NEVER_ASK_PREF, false);
	}
	
	public static boolean isInstalled(Context ctx)
	{
		boolean installed = false;
		try {
			// Only whether this call throws NameNotFoundException matters; the returned context is
			// discarded.
			ctx.createPackageContext(PACKAGE, 0);
			
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}		
		return installed;
	}
		
}

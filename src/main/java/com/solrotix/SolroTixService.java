/*
 * Submits a game score to a remote leaderboard from an Activity that shows no UI. onCreate reads
 * the score, a signature and shot statistics from the launching Intent, chooses a named or
 * anonymous submission, starts an asynchronous GET and finishes at once. The submission's Handler
 * later reads the reply from the bundle key "response" and passes it, with the app id and
 * sub-board, to SolroTix.commitResponseToPrefs along with the private "SolroTixPrefs" preferences.
 * requestBoard is a static helper that sends its reply to a Handler the caller supplies.
 */
package com.solrotix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class SolroTixService extends Activity {

    private static final String SUBMIT_SCORE_URL =
        "http://scores.example/submit.asp?";
    private static final String SERVICE_URL =
        "http://scores.example/";
    private static final String SHOW_BOARD_URL =
        "http://scores.example/show.asp?";

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* we won't be having a UI, we'll only submit a score */
        
        final Intent intent = getIntent();
        final String appId = intent.getStringExtra("appid");
        // Integer extras that are missing read as 0, so omitted statistics are sent as zero rather
        // than left out of the URL.
        final int newScore = intent.getIntExtra("newscore", 0);
        final String subBoard = intent.getStringExtra("subboard");
        final String scoreSignature = intent.getStringExtra("signature");
        final int shotsfired = intent.getIntExtra("shots_fired", 0);
        final int hits = intent.getIntExtra("hits", 0);
        final int misses = intent.getIntExtra("misses", 0);
        final int near_cows_hit = intent.getIntExtra("near_cows_hit", 0);
        final int mid_cows_hit = intent.getIntExtra("mid_cows_hit", 0);
        final int far_cows_hit = intent.getIntExtra("far_cows_hit", 0);
        final int ammo = intent.getIntExtra("ammo", 0);
        final int ammo_bonuses = intent.getIntExtra("ammo_bonuses", 0);
        final int elapsed = intent.getIntExtra("elapsed", 0);
        Log.d("CTP","G."+elapsed);
        
        // A named submission needs both the name and comments extras. Location is optional because
        // submitScore turns null into an empty string.
        if (intent.hasExtra("name") && intent.hasExtra("comments")) {
            submitScore(appId, subBoard, newScore,
                        intent.getStringExtra("name"),
                        intent.getStringExtra("comments"),
                        intent.getStringExtra("location"),
                        scoreSignature,
                    	shotsfired,
                    	hits,
                    	misses,
                    	near_cows_hit,
                    	mid_cows_hit,
                    	far_cows_hit,
                    	ammo,
                    	ammo_bonuses,
                    	elapsed
            			
                        );
        } else {
            submitAnonymousScore(appId, subBoard, newScore, scoreSignature,
            					shotsfired,
            					hits,
            					misses,
            					near_cows_hit,
            					mid_cows_hit,
            					far_cows_hit,
            					ammo,
            	            	ammo_bonuses,
            	            	elapsed);
        }

        // Runs right after the request starts, so the activity closes without waiting for the
        // server's reply.
        finish();
    }
    private static final String KEY_SHOTSFIRED = "shots_fired";
    private static final String KEY_HITS = "hits";
    private static final String KEY_MISSES = "misses";
    private static final String KEY_NEAR_COWS_HIT = "near_cows_hit";
    private static final String KEY_MID_COWS_HIT = "mid_cows_hit";
    private static final String KEY_FAR_COWS_HIT = "far_cows_hit";
    private static final String KEY_AMMO = "ammo";
    private static final String KEY_AMMO_BONUSES = "ammo_bonuses";
    private static final String KEY_ELAPSED= "elapsed";
    
    private void submitAnonymousScore(final String appId, final String subBoard, int newScore, String scoreSignature,
    	int shotsfired,
    	int hits,
    	int misses,
    	int near_cows_hit,
    	int mid_cows_hit,
    	int far_cows_hit,
    	int ammo,
    	int ammo_bonuses,
    	int elapsed) {
	
    
        // String values go through Uri.encode, numbers are appended as they are, and sub appears
        // only when subBoard is non-null. With appId "x", no sub-board and score 50, the query
        // begins "id=x&score=50&signature=", followed by the encoded signature and the statistics.
        new AsyncHttpRequest(
                SUBMIT_SCORE_URL +
                    "id=" + Uri.encode(appId) +
                    (subBoard != null ?
                         ("&sub=" + Uri.encode(subBoard)) : "") +
                    "&score=" + newScore + "&signature=" + Uri.encode(scoreSignature)
                    
                    + "&shotsfired=" + shotsfired 
                    
                    + "&hits=" + hits
                    + "&misses=" + misses
                    + "&nearcowshit=" + near_cows_hit
                    + "&midcowshit=" + mid_cows_hit
                    + "&farcowshit=" + far_cows_hit
                    + "&ammoleft=" + ammo
                    + "&ammobonuses=" + ammo_bonuses
                    + "&elapsedtime="+elapsed
                    ,
                new Handler() {
                    // The no-argument Handler binds to the Looper of the thread that created it,
                    // here the one running onCreate, so this callback runs on that thread.
                    @Override public void handleMessage(final Message msg) {
                        final String response =
                            msg.getData().getString("response");
                        SharedPreferences settings =
                            getSharedPreferences("SolroTixPrefs",
                                                 MODE_PRIVATE);
                        SolroTix.commitResponseToPrefs(
                            appId, subBoard, settings, response);
                    }
                });
    }

    /**
     * Does nothing when appId is null; otherwise the reply goes directly to the caller's reportTo
     * handler and is not stored in the preferences.
     */
    static void requestBoard(final String appId, final String subBoard,
                             final int score, final Handler reportTo) {
        if (appId != null)
            new AsyncHttpRequest(
                SHOW_BOARD_URL +
                    "id=" + Uri.encode(appId) +
                    (subBoard != null ?
                         ("&sub=" + Uri.encode(subBoard)) : "") +
                    "&score=" + score,
                reportTo);
    }

    public void submitScore(final String appId, final String subBoard,
                            int newScore, String name, String comments,
                            String location, String signature,
                        	int shotsfired,
                        	int hits,
                        	int misses,
                        	int near_cows_hit,
                        	int mid_cows_hit,
                        	int far_cows_hit,
                        	int ammo,
                        	int ammo_bonuses,
                        	int elapsed
                        ) {
        // The same storage step as the anonymous path: the server's reply is saved for this appId
        // and subBoard.
        final Handler updatePrefsMsgHandler = new Handler() {
            @Override public void handleMessage(Message msg) {
                final String response =
                    msg.getData().getString("response");
                SharedPreferences settings =
                    getSharedPreferences("SolroTixPrefs",
                                         MODE_PRIVATE);
                SolroTix.commitResponseToPrefs(
                    appId, subBoard, settings, response);
            } 
        };
        // Built like the anonymous URL with encoded name, comments and location added. Location
        // becomes an empty parameter when null, while name, comments and signature are passed to
        // Uri.encode unchanged.
        String requestUrl=
                SUBMIT_SCORE_URL +
               			"id=" + Uri.encode(appId) +
               			(subBoard != null ?
               				("&sub=" + Uri.encode(subBoard)) : "") +
               				"&score=" + newScore +
               				"&name=" + Uri.encode(name) +
               				"&comments=" + Uri.encode(comments) +
               				"&location=" + Uri.encode(location != null ? location : "") +
               				"&signature=" + Uri.encode(signature) 
               			   	+ "&shotsfired=" + shotsfired 
               				+ "&hits=" + hits
               				+ "&misses=" + misses
               				+ "&nearcowshit=" + near_cows_hit
               				+ "&midcowshit=" + mid_cows_hit
               				+ "&farcowshit=" + far_cows_hit
               				+ "&ammoleft=" + ammo
               				+ "&ammobonuses=" + ammo_bonuses
               				+ "&elapsedtime="+elapsed;
        
        Log.d("CTP",requestUrl);
        new AsyncHttpRequest(requestUrl,
            updatePrefsMsgHandler);
    }
}

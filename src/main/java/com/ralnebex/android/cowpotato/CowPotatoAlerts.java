/*
 * Makes alert dialog builders by alert id. Only PAUSEALERT yields a builder, and every other id
 * returns null, so callers must check the result before showing it.
 */
package com.ralnebex.android.cowpotato;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.privelor.android.engine.game.GameLoop;

public class CowPotatoAlerts {
	public static final int INFOALERT = 1;
	public static final int PAUSEALERT = 2;
	public static final int SETTINGSALERT = 3;
	public static final int FEEDBACKALERT = 4;
	public static final int FROOGLOIDALERT = 5;
	
	public static AlertDialog.Builder buildalerts(Context c, int whichalert) {
		AlertDialog.Builder b;
		switch (whichalert) {
			
		case PAUSEALERT:
			b = new AlertDialog.Builder(c)
	        .setTitle(R.string.strPause)
	        .setIcon(R.drawable.cowpoticon)
	        .setMessage(R.string.strPauseDesc)
	        .setNegativeButton(R.string.strResume, new DialogInterface.OnClickListener() {
               // Resume is the dialog's only button; clicking it calls onResume on the shared
               // GameLoop instance.
               public void onClick(DialogInterface dialog, int whichButton) {
            	   GameLoop.theInstance.onResume();
               }
	        });
			break;
			
		// INFOALERT, SETTINGSALERT, FEEDBACKALERT and FROOGLOIDALERT all land here and return
		// null.
		default:
			b = null;
			break;
		}
		
		return b;
	}
	
}

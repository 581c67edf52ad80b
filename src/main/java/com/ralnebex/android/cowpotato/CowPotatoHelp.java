/*
 * Shows the cowpotatohelp layout and nothing else; this screen keeps no state.
 */
package com.ralnebex.android.cowpotato;

import android.app.Activity;
import android.os.Bundle;

/** Shows how to play. */
public class CowPotatoHelp extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cowpotatohelp);
	}
}

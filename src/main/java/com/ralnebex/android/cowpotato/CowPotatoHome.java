package com.ralnebex.android.cowpotato;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * The launcher screen. It loads the saved settings into the static fields that CowPotatoSettings
 * updates and CowPotatoPlay reads, and opens the difficulty, help and settings screens.
 */
public class CowPotatoHome extends Activity {

	/** init picks the production analytics key when this is 1, the demo key otherwise. */
	public static final int PRODUCTION = 0;

	public static boolean mEnableAudio = true;
	public static boolean mEnableVibrate = true;
	public static boolean mEnableAdvancedControl = false;
	/** 0 to 100. */
	public static int mVolumeLevel = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keys and defaults are those of CowPotatoSettings.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mEnableAudio = prefs.getBoolean(CowPotatoSettings.KEY_CHECKBOX_SOUND, true);
		mEnableVibrate = prefs.getBoolean(CowPotatoSettings.KEY_CHECKBOX_VIBRATION, true);
		mEnableAdvancedControl = prefs.getBoolean(CowPotatoSettings.KEY_CHECKBOX_SHOOTING, false);
		mVolumeLevel = prefs.getInt(CowPotatoSettings.KEY_VOLUME_LEVEL_PREF, 50);

		setContentView(R.layout.cowpotatohome);
		findViewById(R.id.PlayButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CowPotatoHome.this, CowPotatoDifficulty.class));
			}
		});
		findViewById(R.id.GuideButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(CowPotatoHome.this, CowPotatoHelp.class));
			}
		});
		findViewById(R.id.SettingsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent("com.ralnebex.android.cowpotato.SETTINGS"));
			}
		});
	}
}

package com.ralnebex.android.cowpotato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void homeLoadsSavedSettingsAndOpensScreens() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(CowPotatoSettings.KEY_CHECKBOX_SOUND, false)
				.putBoolean(CowPotatoSettings.KEY_CHECKBOX_SHOOTING, true)
				.putInt(CowPotatoSettings.KEY_VOLUME_LEVEL_PREF, 20).commit();
		CowPotatoHome home = Robolectric.setupActivity(CowPotatoHome.class);
		assertFalse(CowPotatoHome.mEnableAudio);
		assertTrue(CowPotatoHome.mEnableVibrate);
		assertTrue(CowPotatoHome.mEnableAdvancedControl);
		assertEquals(20, CowPotatoHome.mVolumeLevel);

		home.findViewById(R.id.GuideButton).performClick();
		Intent help = shadowOf(home).getNextStartedActivity();
		assertEquals(CowPotatoHelp.class.getName(), help.getComponent().getClassName());
		Robolectric.buildActivity(CowPotatoHelp.class, help).setup();
	}
}

/*
 * Robolectric tests of the home and settings screens. Values stored in the default
 * SharedPreferences are read into CowPotatoHome's static fields when the home activity starts.
 * Home's buttons start the help and settings activities. Clicking settings items updates those
 * static fields and stores the values, so a later start of home reads them back.
 */
package com.ralnebex.android.cowpotato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void homeLoadsSavedSettingsAndOpensHelp() {
		// commit writes synchronously, so the values are in place before the home activity is
		// created below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(CowPotatoSettings.KEY_CHECKBOX_SOUND, false)
				.putBoolean(CowPotatoSettings.KEY_CHECKBOX_SHOOTING, true)
				.putInt(CowPotatoSettings.KEY_VOLUME_LEVEL_PREF, 20).commit();
		CowPotatoHome home = Robolectric.setupActivity(CowPotatoHome.class);
		// Sound was stored as false and shooting as true, and shooting maps to
		// mEnableAdvancedControl.
		assertFalse(CowPotatoHome.mEnableAudio);
		assertTrue(CowPotatoHome.mEnableVibrate);
		assertTrue(CowPotatoHome.mEnableAdvancedControl);
		assertEquals(20, CowPotatoHome.mVolumeLevel);

		home.findViewById(R.id.GuideButton).performClick();
		// The click only records the started intent, so the test builds the help activity from
		// that intent itself.
		Intent help = shadowOf(home).getNextStartedActivity();
		assertEquals(CowPotatoHelp.class.getName(), help.getComponent().getClassName());
		CowPotatoHelp screen = Robolectric.buildActivity(CowPotatoHelp.class, help).setup().get();
		assertTrue(screen.findViewById(android.R.id.content).isShown());
	}

	@Test
	public void settingsChangesReachTheGame() {
		CowPotatoHome home = Robolectric.setupActivity(CowPotatoHome.class);
		home.findViewById(R.id.SettingsButton).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The action resolves to the settings screen through the manifest.
		assertEquals(CowPotatoSettings.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// The settings activity is built from the very intent the button started.
		ActivityController<CowPotatoSettings> controller = Robolectric.buildActivity(CowPotatoSettings.class, intent).setup();
		CowPotatoSettings settings = controller.get();
		ListView list = settings.getListView();
		// The items are sound, volume, vibration and shooting, and volume is the SeekBarPreference
		// at index 1.
		assertEquals(4, list.getAdapter().getCount());
		assertTrue(list.getAdapter().getItem(1) instanceof SeekBarPreference);

		// sound, volume, vibration, shooting
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(2);
		shadowOf(list).performItemClick(3);
		// One click on each checkbox is expected to leave sound and vibration off and shooting on.
		assertFalse(CowPotatoHome.mEnableAudio);
		assertFalse(CowPotatoHome.mEnableVibrate);
		assertTrue(CowPotatoHome.mEnableAdvancedControl);
		assertEquals(settings.getString(R.string.strShootingSettingAccelerometer),
				((CheckBoxPreference) list.getAdapter().getItem(3)).getSummary());

		shadowOf(list).performItemClick(1);
		// The volume item opens an AlertDialog whose view is a SeekBar, starting here at 50.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = (SeekBar) shadowOf(dialog).getView();
		assertEquals(50, bar.getProgress());
		bar.setProgress(80);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work before the stored volume is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(80, CowPotatoHome.mVolumeLevel);
		controller.pause().stop().destroy();

		// A new start of the app reads the stored values back.
		CowPotatoHome.mVolumeLevel = 0;
		// mVolumeLevel was set to 0 just before this line, so the 80 read below must come from
		// storage.
		Robolectric.setupActivity(CowPotatoHome.class);
		assertEquals(80, CowPotatoHome.mVolumeLevel);
		assertFalse(CowPotatoHome.mEnableAudio);
	}
}

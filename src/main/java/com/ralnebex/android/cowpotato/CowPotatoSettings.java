/*
 * Shows the game's preference screen and mirrors every change into the static CowPotatoHome fields
 * that CowPotatoPlay.setupGame reads when it starts a new game. onCreate loads two XML resources
 * and places a volume SeekBarPreference between them. onResume copies the stored values into the
 * checkbox summaries and states, then registers for changes. onPause unregisters, so
 * onSharedPreferenceChanged runs only while the screen is in the foreground. Analytics start in
 * onStart and close in onStop.
 */
package com.ralnebex.android.cowpotato;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.ralnebex.android.dev.common.init;

public class CowPotatoSettings extends PreferenceActivity implements
   SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Three of these keys must match entries in the preference XML, because findPreference looks
	 * them up by key; the volume key is assigned in code.
	 */
	public static final String KEY_CHECKBOX_SOUND = "soundsetting";
	public static final String KEY_CHECKBOX_VIBRATION = "vibrationsetting";
    public static final String KEY_CHECKBOX_SHOOTING = "shootingsetting";
    public static final String KEY_VOLUME_LEVEL_PREF = "volumelevelpref";

	public CheckBoxPreference mCheckBoxPreferenceSound;
	public CheckBoxPreference mCheckBoxPreferenceVibration;
	public CheckBoxPreference mCheckBoxPreferenceShooting;
	public SeekBarPreference mSeekBarPreference;
	   

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);        
 
      addPreferencesFromResource(R.xml.preferences);

	   // Added after the first resource and before the second, so the volume slider appears
	   // between their items; it is persisted under KEY_VOLUME_LEVEL_PREF with a default of 50.
	   SeekBarPreference seekBarPreference = new SeekBarPreference(this, null);
	   seekBarPreference.setTitle(R.string.strVolumeSetting);
	   seekBarPreference.setSummary(R.string.strVolumeSettingDesc);
	   seekBarPreference.setPersistent(true);
	   seekBarPreference.setSelectable(true);
	   seekBarPreference.setDefaultValue(50);
	   seekBarPreference.setKey(KEY_VOLUME_LEVEL_PREF);
	   seekBarPreference.getSharedPreferences();
	   getPreferenceScreen().addItemFromInflater(seekBarPreference);     
      
      addPreferencesFromResource(R.xml.preferencespt2);
      
	  // Looked up only after both resources are loaded; each cast assumes the XML entry is a
	  // CheckBoxPreference.
	  mCheckBoxPreferenceSound = (CheckBoxPreference) getPreferenceScreen()
  			.findPreference(KEY_CHECKBOX_SOUND);
	  mCheckBoxPreferenceVibration = (CheckBoxPreference) getPreferenceScreen()
		  	.findPreference(KEY_CHECKBOX_VIBRATION);
	  mCheckBoxPreferenceShooting  = (CheckBoxPreference) getPreferenceScreen()
		  	.findPreference(KEY_CHECKBOX_SHOOTING);
  }   

   /* Refresh the displayed preferences from the stored values. */
   @Override
   protected void onResume(){
      super.onResume();
      
      SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
      // The defaults here (sound and vibration on, shooting off, meaning screen touch) must match
      // those in onSharedPreferenceChanged, or the summary and CowPotatoHome can disagree.
      mCheckBoxPreferenceSound.setSummary(sharedPreferences.getBoolean(KEY_CHECKBOX_SOUND, true) ? R.string.strSoundSettingOn : R.string.strSoundSettingOff);
      mCheckBoxPreferenceSound.setChecked(sharedPreferences.getBoolean(KEY_CHECKBOX_SOUND, true));
      mCheckBoxPreferenceVibration.setSummary(sharedPreferences.getBoolean(KEY_CHECKBOX_VIBRATION, true) ? R.string.strVibrateSettingOn : R.string.strVibrateSettingOff);
      mCheckBoxPreferenceVibration.setChecked(sharedPreferences.getBoolean(KEY_CHECKBOX_VIBRATION, true));
      mCheckBoxPreferenceShooting.setSummary(sharedPreferences.getBoolean(KEY_CHECKBOX_SHOOTING, false) ? R.string.strShootingSettingAccelerometer : R.string.strShootingSettingScreenTouch);
      mCheckBoxPreferenceShooting.setChecked(sharedPreferences.getBoolean(KEY_CHECKBOX_SHOOTING, false));
      
      // Set up a listener whenever a key changes
      getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
   }   
   

   @Override
   protected void onPause() {
       super.onPause();
       getPreferenceScreen().getSharedPreferences()
               .unregisterOnSharedPreferenceChangeListener(this);
   } 
   
   
   /**
    * Each branch updates the matching summary and copies the new value into CowPotatoHome, so only
    * games created after the change use it.
    */
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	      if (key.equals(KEY_CHECKBOX_SOUND)) {
	         mCheckBoxPreferenceSound.setSummary(sharedPreferences.getBoolean(key, true) ? R.string.strSoundSettingOn : R.string.strSoundSettingOff);
	         CowPotatoHome.mEnableAudio = sharedPreferences.getBoolean(key, true);
	      }
	      if (key.equals(KEY_CHECKBOX_VIBRATION)) {
		       mCheckBoxPreferenceVibration.setSummary(sharedPreferences.getBoolean(key, true) ? R.string.strVibrateSettingOn : R.string.strVibrateSettingOff);
		       CowPotatoHome.mEnableVibrate = sharedPreferences.getBoolean(key, true);
		  }
	      if (key.equals(KEY_CHECKBOX_SHOOTING)) {
	          mCheckBoxPreferenceShooting.setSummary(sharedPreferences.getBoolean(key, false) ? R.string.strShootingSettingAccelerometer : R.string.strShootingSettingScreenTouch);
	          CowPotatoHome.mEnableAdvancedControl = sharedPreferences.getBoolean(key, false);
	      }
	      if (key.equals(KEY_VOLUME_LEVEL_PREF)) {
			  // Stored as 0–100 with a default of 50; setupGame divides it by 100 to get the game
			  // volume. It has no summary to update.
			  CowPotatoHome.mVolumeLevel = sharedPreferences.getInt(KEY_VOLUME_LEVEL_PREF, 50);
	      }
	      
	     	 
   }
   
   
   // Enable Analytics for application
   @Override
   public void onStart() {
         // Paired with analytics_close in onStop.
         super.onStart();
         // Start the analytics tracking
         init.analytics_init(this);
   }
   // Stop Analytics for application
   @Override
   public void onStop() { 
         super.onStop();
         // Stop the analytics tracking
         init.analytics_close(this);
   }
}

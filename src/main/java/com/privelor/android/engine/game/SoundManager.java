package com.privelor.android.engine.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Maps caller IDs to SoundPool samples. Every method locks on this, and playSound(id) re-enters
 * the lock through the volume overload.
 */
public class SoundManager
{
    private Context   context;
    private SoundPool soundPool;
    private SparseIntArray soundMap;
	private AudioManager mgr;

	public SoundManager(Context act)
	{
        this.context = act;		// hold onto context for accessing resources...

        // At most 4 sounds play at once on the music stream.
        soundPool   = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundMap 	= new SparseIntArray();
        
		// find out what the current sound volume is:
		mgr = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
	}

	
	// load a sound and associate it with an ID
	public void loadSound(int id, int resid)
	{
		// lock first
		synchronized(this)
		{
			// Loading the same id again replaces the mapping. The earlier sample stays in the
			// pool.
			soundMap.put(id, soundPool.load(context, resid, 1));
		}
	}

	
	// play the associated sound
	public void playSound(int id)
	{
		// lock first
		synchronized(this)
		{
			// this should be the volume setting!
			float curVol = (float)mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVol = (float)mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Current music volume as a fraction of its maximum. For example, 7 of 15 gives about
			// 0.47.
			float volume = curVol / maxVol;
			
			playSound(id, volume);
		}
	}

	// normalized 0 to 1
	public void playSound(int id, float volume)
	{
		// lock first
		synchronized(this)
		{
			final int PRIORITY = 1;
			final float RATE = 1.0f;
			
			// An id that was never loaded maps to 0.
			int snd_id = soundMap.get(id);
	
			// Values above 1 are clamped. Zero or negative volume skips playback. The same volume
			// is used for both channels, with no looping.
			if(volume > 1.0f) volume = 1.0f;
			if(volume > 0.0f)
				soundPool.play(snd_id, volume, volume, PRIORITY, 0, RATE);
		}
	}
}

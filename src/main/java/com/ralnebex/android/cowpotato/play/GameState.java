/*
 * Holds the settings and counters of one game in a single Serializable object, with a shared
 * static instance in currentGame. put writes the whole object through Java serialization as a byte
 * array under the Bundle key "GameState", and get reads it back as a new instance. A failed put is
 * only logged, while a failed get is logged and rethrown to the caller.
 */
package com.ralnebex.android.cowpotato.play;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class GameState implements Serializable {
	
	public static final int EASY = 1,
							NORMAL = 2,
							HARD = 3;
							
	public static final int DEBUG = 0xdeadbeef;
					
	public static final int NEAR_SPLIT = 35,
							FAR_SPLIT = 75;
	
	public static final long START_TIME = 60000,
							 MAX_TIME = 90000;
	
	/**
	 * Shared instance, starting at the defaults below; assigning a new object here, such as the
	 * result of get, swaps the whole game state at once.
	 */
	public static GameState currentGame = new GameState();
		
	public int difficulty = NORMAL;
		
	public boolean started = false,
				   over = false,
				   pooped = false; // Did you get smeared with manure?
				   
	public int score = 0,
			   bonus_multi = 0, // Bonus multiplier
			   ammo = 0,
			   ammo_bonus = 0,
			   ammo_bonuses = 0;
			   
	public boolean fire_button_down = false;
	
	public int shots_fired = 0,
			   hits = 0,
			   misses = 0,
			   near_cows_hit = 0,
			   mid_cows_hit = 0,
			   far_cows_hit = 0;
	
	/**
	 * Per-game copies of NEAR_SPLIT and FAR_SPLIT, so one game can change them without touching
	 * the constants.
	 */
	public int near_split = NEAR_SPLIT,
			   far_split = FAR_SPLIT;
			   
	public long bonus_time = 1500;
	
	public long start_time = 0,
				elapsed = 0,
				countdown = 0;
	
	public int countdown_secs = 0;
	
	public float headshot_bonus_range = 25.0f;
	
	public int headshot_bonus = 200;
	
	public int manure_attack_interval = 30,
	           next_manure_attack = 30,
	           manure_attack_time = 1500;
	
	public boolean haptic_feedback = true,
				   sound_enabled = true,
				   accelerometer_control = true;
	
	public float volume = 0.8f;
	
	public int trajectory_guide_spacing = 400;
	
	public boolean trajectory_guide_ground = false;
	
	public GameState() {
	}
	
	public void put(Bundle b) {
		
		try {
			
			ByteArrayOutputStream bstream = new ByteArrayOutputStream(512);
			ObjectOutputStream ostream = new ObjectOutputStream(bstream);
			// Writes this object as a fresh entry, and the stream holds nothing else, so the bytes
			// carry one complete copy of every non-transient field.
			ostream.writeUnshared(this);						
			b.putByteArray("GameState", bstream.toByteArray());
			
		} catch (IOException e) {
						
			Log.e("CowPotato", "Failed to save GameState bundle");
			
		}
		
	}
	
	public static GameState get(final Bundle b) throws Exception {
		
		try {
			
			// A missing key gives null here, and the stream constructor then throws a
			// NullPointerException, which skips the IOException handler and reaches the caller
			// unlogged, as does a ClassNotFoundException from readUnshared.
			final byte[] bytes = b.getByteArray("GameState");
						
			final ByteArrayInputStream bstream = new ByteArrayInputStream(bytes);
			final ObjectInputStream ostream = new ObjectInputStream(bstream);
			return (GameState)ostream.readUnshared();
			
		} catch (IOException e) {
			
			Log.e("CowPotato", "Failed to load GameState bundle");
			
			throw e;
			
		} 
		
	}
	
}

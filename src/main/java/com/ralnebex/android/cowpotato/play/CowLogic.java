/*
 * Turns queued GameEvents into changes to the shared GameState, the CowLand world, the cannon and
 * the potato. GameLogic hands each event to onGameEvent, which calls one handler per event type;
 * handlers may queue further events, such as SCORED, AMMO_BONUS or EMPTY. Work for the view and
 * the activity is posted as Message codes to a Handler made on the constructing thread, and
 * handleMessage runs it there. update counts down the game clock and queues TIMER_TICK and
 * TIMEOUT. newGame or resumeGame must supply a GameState before events arrive, since most handlers
 * and every playSound call read game.
 */
package com.ralnebex.android.cowpotato.play;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.game.GameEvent;
import com.privelor.android.engine.game.GameLogic;
import com.privelor.android.engine.game.SoundManager;
import com.ralnebex.android.cowpotato.CowPotatoPlay;
import com.ralnebex.android.cowpotato.R;

public final class CowLogic extends GameLogic implements Handler.Callback {
	/**
	 * Queued by onHitGround when ammo reaches zero, and handled as game over.
	 */
	public static final int EMPTY = 0;

	// GLView motion events received from view, and other special events
	public static final int AIM = 1;
	public static final int FIRE = 2;
	public static final int FIRE_UP = 3;
	public static final int HIT_GROUND = 4;
	public static final int HIT_COW = 5;
	public static final int HEADSHOT = 6;
	public static final int THUD = 20;
	public static final int MOO1 = 21;
	public static final int MOO2 = 22;
	public static final int MOO3 = 23;
	public static final int MOO4 = 24;
	public static final int MOO5 = 25;
	public static final int MOO6 = 26;

	/**
	 * Posted after every event so the overlay redraws on the handler's thread.
	 */
	public static final int DIRTY = 100;
	public static final int FRAMERATE = 101;

	// bonus events
	public static final int SCORED = 50;
	public static final int AMMO_BONUS = 51;
	
	// CowLand motion events
	public static final int TURN_LEFT = 10;
	public static final int TURN_RIGHT = 11;
	public static final int TURN_STOP = 12;
	public static final int NUDGE = 15;

	public static final int POOP_WAIT = 30;
	public static final int POOP_NOW = 31;
	public static final int POOP_COVERED = 32;
	public static final int POOP_WIPED = 33;

	// UI / game flow
	public static final int READY = 60;
	public static final int START = 61;
	public static final int STOP = 62;
	public static final int RETURN = 63;

	public static final int TIMEOUT = 70;
	public static final int TIMER_TICK = 71;

	/**
	 * Message code for a delayed sound, whose id travels in arg1.
	 */
	public static final int PLAY = 72;
	
	public GameState game;
	public CowLand world;
	public Potato potato;
	public PotatoGun cannon;
	public CowView view;
	
	private SoundManager sounds;
	private CowPotatoPlay playActivity = null;
	private long lastFired = 0L;

	/**
	 * Set by each constructor call; handleMessage reads the world camera through it for POOP_NOW.
	 */
	public static CowLogic theLogic = null;
	
	public Handler handler;
	
	/**
	 * The world must already hold its cannon and potato, and the activity its manure view. Sounds
	 * are loaded under their event codes, so MOO1 + n and PLAY's arg1 can name a sound directly.
	 */
	public CowLogic( CowLand world, CowView view, CowPotatoPlay a ) {
		super( world, view );
		theLogic = this;
		this.handler = new Handler( this );
		this.world = world;
		cannon = world.cannon;
		potato = world.potato;
		this.view = view;
		this.view.cannon = world.cannon;
		this.view.potato = world.potato;
		playActivity = a;
		this.poop_view = playActivity.manure;
		
		sounds = new SoundManager( a );
		sounds.loadSound( START, R.raw.yahoo );
		sounds.loadSound( STOP, R.raw.cowbells_game_over );
		sounds.loadSound( FIRE, R.raw.shot6 );
		sounds.loadSound( THUD, R.raw.thud );
		sounds.loadSound( MOO1, R.raw.moo1 );
		sounds.loadSound( MOO2, R.raw.moo2 );
		sounds.loadSound( MOO3, R.raw.moo3 );
		sounds.loadSound( MOO4, R.raw.moo4 );
		sounds.loadSound( MOO5, R.raw.moo2 );
		sounds.loadSound( MOO6, R.raw.moo2 );
		sounds.loadSound( HEADSHOT, R.raw.headshot );
		sounds.loadSound( HIT_GROUND, R.raw.cowbells2 );
		sounds.loadSound( TIMER_TICK, R.raw.warn_beep );
		
		sounds.loadSound( AMMO_BONUS, R.raw.woohoo );

		sounds.loadSound( POOP_NOW, R.raw.fart );
	}	
	
	/**
	 * Stamps a fresh start time and zero elapsed time, then shares the setup in resumeGame.
	 */
	public void newGame( GameState g ) {
		this.game = g;
		GameState.currentGame = game;
		game.start_time = SystemClock.uptimeMillis();
		game.elapsed = 0;
		resumeGame( g );
	}
	
	/**
	 * world.game is assigned before addCowsAndSpin because adding cows reads GameState for manure
	 * attacks and distance splits. All old cows are cleared first, so the new set has at least
	 * four cows.
	 */
	public void resumeGame( GameState g ) {
		this.game = g;
		GameState.currentGame = game;
		world.pruneAllCows();
		world.game = g;
		world.addCowsAndSpin( 4, true );
		this.view.game = g;
		view.overlay.game = g;
	}

	/**
	 * START is queued only for a game not yet started, so a resumed game does not replay the start
	 * sound. The READY message removes the load screen on the handler's thread.
	 */
	public void gameReady() {
		if( !game.started )
			queueGameEvent( START );
		handler.sendEmptyMessage( CowLogic.READY );
		resetUpdateTimer();
	}
	
	public void gameStarted() {
		if( !game.started ) {
			game.started = true;
			playSound( START );
		}
	}

	public void onGameOver() {
		playSound( STOP );
		game.over = true;
		handler.sendEmptyMessage( STOP );
	}

	/**
	 * countdown is in milliseconds. A tick is queued each time its whole-second value changes: at
	 * 10999 the value is 10, and after a 1000 ms step the countdown is 9999, giving 9 and queueing
	 * TIMER_TICK.
	 */
	public boolean update( long millis ) {
		boolean requeue = super.update(millis);

		if( game != null && game.started && !game.over ) {
			game.elapsed += millis;
			game.countdown -= millis;
			if( game.countdown <= 0 ) {
				queueGameEvent( TIMEOUT );
			} else {
				int sec = (int) (game.countdown) / 1000;
				if( game.countdown_secs != sec ) {
					game.countdown_secs = sec;
					queueGameEvent( TIMER_TICK );
				}
			}
		}
		
		return requeue;
	}
	
	/**
	 * Unknown types are only logged, and DIRTY is still posted after every event, known or not.
	 */
	public void onGameEvent( GameEvent gev ) {
		switch( gev.type ) {
			case EMPTY:
				onGameOver();
				break;
			case AIM:
				onAim( (Aim) gev.object );
				break;
			case FIRE:
				onFire();
				break;
			case TURN_LEFT:
			case TURN_RIGHT:
				onTurn( gev.type );
				break;
			case TURN_STOP:
				onStopTurn();
				break;
			case HIT_GROUND:
				onHitGround();
				break;
			case HIT_COW:
				onHitCow( (Hit) gev.object );
				break;			
			case SCORED:
				onScored();
				break;
			case AMMO_BONUS:
				onAmmoBonus();
				break;
			case NUDGE:
				onNudge( (Nudge) gev.object );
				break;
			case POOP_NOW:
				onPoop( (WalkingCow) gev.object );
				break;
			case POOP_WIPED:
				onWiped();
				break;
			case STOP:
			case TIMEOUT:
				onGameOver();
				break;
			case RETURN:
				// hand the game state back to the activity
				Bundle myBundle = new Bundle();
				this.game.put( myBundle );
				playActivity.returnIntent( myBundle );
				break;
			case TIMER_TICK:
				onTick();
				break;
			case DIRTY:
				break; // force overlay update below
			case READY:
				gameReady();
				break;
			case START:
				gameStarted();
				break;
			case FRAMERATE:
				// Starts the FRAMERATE message chain, which handleMessage then repeats every 3000
				// ms.
				handler.sendEmptyMessageDelayed( CowLogic.FRAMERATE, 1 );
				break;
			default:
				Log.w( "CowPotato", "Unknown GameEvent " + gev.type );
		}
		
		handler.sendEmptyMessageDelayed( CowLogic.DIRTY, 1 );
	}

	/**
	 * Beeps only for the last ten seconds, 9 down to 0.
	 */
	public void onTick() {
		if( game.countdown_secs < 10)
			playSound( TIMER_TICK );
	}

	public void onAim( Aim aim ) {
		if( game.pooped == false ) {
			if( aim.delta )
				cannon.aimDelta( aim.px, aim.py );
			else
				cannon.aimAt( aim.px, aim.py );
		}
	}

	/**
	 * Firing needs an aimed cannon, a stopped camera spin, ammo, a running game and a clean
	 * screen. Ammo is not spent here: onHitGround takes it for a miss.
	 */
	public void onFire() {
		if( cannon.aiming && !world.cam.spinning && game.ammo != 0 && !game.over && !game.pooped ) {
			playSound( FIRE );
			handler.sendEmptyMessage( FIRE );
			game.shots_fired++;
			world.addNode( potato );
			cannon.launch( potato );
			view.startSensing();
			potato.getTargetCows( world );
			potato.visible = true;
			// on long flights, follow the potato with the tater cam
			// and hide it
			if( potato.trajectory.remaining_time > 1400 ) {
				world.tater_cam.follow( potato );
				world.tater_cam.activate();
				potato.visible = false;
			}
			// release the fire button after a moment
			handler.sendEmptyMessageDelayed( FIRE_UP, 500 );
			cannon.aiming = false;
		}
	}
	
	/**
	 * Thud and moo play even after game over, but scoring only while the game runs.
	 */
	public void onHitCow( Hit hit) {
		playSound( THUD );
		playSound( MOO1 + random.nextInt( 6 ), 1.0f, 200 );

		if( this.game.over == false ) {
			// remove the potato
			Cow cow = hit.cow;
			world.removeNode( potato );
			cow.fadeOut();
			
			// do the scoring
			float distance = FP.toFloat( cow.position.length() );
			// Difficulty grows with the square of the distance, clamped to 1..10. At distance 40:
			// 1600 / 400 = 4, so 4000 points plus a time bonus of 400 * bonus_multi.
			float difficulty = (distance * distance) / 400.0f;
			if( difficulty < 1 )
				difficulty = 1.0f;
			if( difficulty > 10.0f )
				difficulty = 10.0f;
		
			int points = (int) (1000.0f * difficulty);
			int time_bonus = (int) (100f * difficulty * game.bonus_multi);
			int headshot_bonus = 0;
			
			// Only HIT_HEAD can earn the headshot bonus, and only beyond headshot_bonus_range.
			switch( hit.where ) {
				case Cow.HIT_HEAD:
					if( distance > game.headshot_bonus_range ) {
						playSound( HEADSHOT, 1.0f, 250 );
						headshot_bonus = (int) (game.headshot_bonus * difficulty);
					}
			}
			// Returns the Hit to its pool, so it must not be read after this line.
			hit.recycle();
			
			// Integer division drops the last digit. With difficulty 4, bonus_multi 2 and no
			// headshot: 4000 + 800 + 0 = 4800 points.
			game.score += (points + time_bonus + headshot_bonus) / 10 * 10;
			queueGameEvent( SCORED );
			game.hits++;
			// These three bands feed CowLand's distance splits, which make the more-hit bands less
			// likely on later placements.
			if( distance < 25 )
				game.near_cows_hit++;
			else if( distance < 50 )
				game.mid_cows_hit++;
			else
				game.far_cows_hit++;

			game.ammo_bonus++;
			// Five hits in a row earn ammo; a miss or the bonus itself resets the streak.
			if( game.ammo_bonus >= 5 )
				queueGameEvent( AMMO_BONUS );
			
			// Each hit adds bonus_time times (1 + difficulty), capped at MAX_TIME.
			game.countdown += game.bonus_time * (1 + difficulty);
			if( game.countdown > GameState.MAX_TIME )
				game.countdown = GameState.MAX_TIME;
			// Resyncs the second count so that the next update does not queue a tick for this
			// jump.
			game.countdown_secs = (int) game.countdown / 1000;
			
			// re-activate the aiming cannon view
			resumeAiming();
		}
	}

	public void onScored() {
		// Spins to new cows in a random direction; the multiplier grows per score up to 10, and a
		// miss resets it.
		world.addCowsAndSpin( 4, random.nextBoolean() );
		if( game.bonus_multi < 10 )
			game.bonus_multi++;
	}
	
	public void onAmmoBonus() {
		playSound( AMMO_BONUS, 1.0f, 500 );
		game.ammo++;
		game.ammo_bonus = 0;
		game.ammo_bonuses++;
	}

	/**
	 * Sound, vibration and potato removal happen even after game over; the penalties only while
	 * the game runs.
	 */
	public void onHitGround() {
		playSound( HIT_GROUND );
		handler.sendEmptyMessage( HIT_GROUND );
		world.removeNode( potato );
		
		if( !game.over ) {
			game.bonus_multi = 0;
			game.ammo_bonus = 0;
			game.misses++;
			game.ammo--;
			if( game.ammo <= 0 ) {
				game.ammo = 0;
				queueGameEvent( EMPTY );
			}
			
			// re-activate the aiming cannon view
			resumeAiming();
			System.gc();
		}
	}
	
	public void onTurn( int dir ) {
		// TURN_LEFT spins counterclockwise, any other turn clockwise.
		if( !game.over && !game.pooped && !potato.inFlight ) {
			// add new cows and spin towards them
			world.addCowsAndSpin( 4, dir == TURN_LEFT );
		}
	}

	public void onStopTurn() {
		for( int i = 0; i < world.num_cows; i++ ) {
			WalkingCow cow = (WalkingCow)world.cows[i];
			if( cow.walk_state == WalkingCow.POOP_PENDING ) {
				// addWalkingCow puts manure-attack cows in POOP_PENDING, and they move to POOP_WAIT
				// only when a turn stops.
				cow.newWalkState( WalkingCow.POOP_WAIT, game.manure_attack_time );
			}
		}
	}
	
	/**
	 * Stops the sensing that onFire started and switches back from the tater cam to the world
	 * camera.
	 */
	public void resumeAiming() {
		view.stopSensing();
		world.cam.activate();
		cannon.resumeAiming();
	}

	public ManureView poop_view;
	
	/**
	 * Nudges are only returned to their pool.
	 */
	public void onNudge( Nudge nudge ) {
		nudge.recycle();
	}

	public void onPoop( WalkingCow cow ) {
		playSound( POOP_NOW );
		Message poop = new Message();
		poop.what = POOP_NOW;
		poop.obj =  cow;
		this.handler.sendMessage( poop );
		// Blocks aiming, firing and turning until POOP_WIPED clears it.
		game.pooped = true;
	}

	public void onWiped() {
		if( !game.over ) {
			game.pooped = false;
			resumeAiming();
		}
	}
	
	public void playSound( int snd_id ) {
		playSound( snd_id, 1.0f, 0 );
	}
	
	public void playSound( int snd_id, long delay ) {
		playSound( snd_id, 1.0f, delay );
	}

	/**
	 * Plays a sound either immediately or, optionally, scheduled
	 * to be played some milliseconds in the future. Note that the
	 * volume adjustment is applied to the user-set overall sound
	 * volume.
	 */
	public void playSound( int snd_id, float vol, long delay ) { 
		// The per-call volume scales the user's volume. A delayed sound is replayed through the
		// one-argument overload, so it plays at the user's volume alone.
		if( game.sound_enabled && game.volume > 0f ) {
			if( delay > 0 ) {
				Message msg = Message.obtain();
				msg.what = PLAY;
				msg.arg1 = snd_id;
				handler.sendMessageDelayed( msg, delay );
			} else {
				sounds.playSound( snd_id, (game.volume * vol) );
			}
		}
	}
	
	@Override
	public boolean handleMessage( Message msg ) {
		switch( msg.what ) {
			case PLAY: {
				playSound( msg.arg1 );
				return true;
			}
			case READY: {
				playActivity.removeLoadScreen();
				return true;
			}
			case FRAMERATE:
				view.overlay.dirty();
				handler.sendEmptyMessageDelayed( CowLogic.FRAMERATE, 3000 );
				return true;
			case FIRE:
				view.vibrate( 100 );
				game.fire_button_down = true;
				return true;
			case FIRE_UP:
				game.fire_button_down = false;
				return true;
			case STOP:
				view.vibrate( 500 );
				if( game.pooped )
					playActivity.manure.fadeOut();
				return true;
			case HIT_GROUND:
				view.vibrate( 250 );
				return true;
			case DIRTY:
				view.overlay.dirty();
				return true;
			case POOP_NOW:
				poop_view.fill( (WalkingCow)msg.obj, theLogic.world.cam );
				return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Pools Hit objects in a singly linked free list. obtain pops the head of the list or
	 * allocates a new Hit, and recycle pushes the Hit back on.
	 */
	public static class Hit {
		private static Hit first_avail = null;
		
		private Hit next_avail = null;
		
		public Potato potato;
		public Cow cow;
		public int where;
		
		private Hit() {}
		
		public static Hit obtain( Potato potato, Cow cow, int where ) {
			Hit hit;
			if( first_avail == null )
				hit = new Hit();
			else
				hit = first_avail;
			// For a newly made Hit, next_avail is null, so the empty list stays empty.
			first_avail = hit.next_avail;
			hit.next_avail = null;
			hit.potato = potato;
			hit.cow = cow;
			hit.where = where;
			
			return hit;
		}
		
		public void recycle() {
			next_avail = first_avail;
			first_avail = this;
		}
	}
	
	/**
	 * Pools aim requests with the same free-list scheme as Hit; delta picks between aimDelta and
	 * aimAt in onAim.
	 */
	public static class Aim {
		private static Aim first_avail = null;
		
		private Aim next_avail = null;
		
		public float px;
		public float py;
		public boolean delta;

		private Aim() {}

		public static Aim obtain( float px, float py, boolean delta ) {
			Aim aim;
			if( first_avail == null )
				aim = new Aim();
			else
				aim = first_avail;
			first_avail = aim.next_avail;
			aim.next_avail = null;
			aim.px = px;
			aim.py = py;
			aim.delta = delta;
			
			return aim;
		}
		
		public void recycle() {
			next_avail = first_avail;
			first_avail = this;
		}
	}

	/**
	 * Same pooling scheme as Hit, for pitch and roll readings.
	 */
	public static class Nudge {
		private static Nudge first_avail = null;
		
		private Nudge next_avail = null;
		
		public float pitch;
		public float roll;

		private Nudge() {}

		public static Nudge obtain( float pitch, float roll ) {
			Nudge nudge;
			if( first_avail == null )
				nudge = new Nudge();
			else
				nudge = first_avail;
			first_avail = nudge.next_avail;
			nudge.next_avail = null;
			nudge.pitch = pitch;
			nudge.roll = roll;
			
			return nudge;
		}
		
		public void recycle() {
			next_avail = first_avail;
			first_avail = this;
		}
	}
}

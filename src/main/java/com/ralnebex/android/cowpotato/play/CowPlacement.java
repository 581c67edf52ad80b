package com.ralnebex.android.cowpotato.play;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec3;

/**
 * A cow position in fixed point, plus the heading the cow faces and whether it brings a manure
 * attack.
 */
public class CowPlacement extends Vec3 {

	// No two cows should be any closer than this...
	public static final int MIN_SPACING = FP.floatToFP(6.0f);
	
	// And no two same-spots should have any closer angle than this...
	public static final int MIN_ANGLE = FP.floatToFP(0.12f);
	
	// And minimum distance from the potato:
	public static final int MIN_DIST = FP.intToFP(10);
	
	// And maximum distance from the potato:
	public static final int MAX_DIST = FP.intToFP(60);
	
	// Jitter placements so no tell-tale vanishing point
	// and/or relative rainbow effects
	public static final float EMPTY_JITTER = 0.2f;
	/**
	 * Half of EMPTY_JITTER: 0.2 gives 0.1.
	 */
	public static final float EMPTY_JITTER_OFFSET = EMPTY_JITTER / 2.0f;
	
	// Should this placement incur a manure attack?
	public boolean manure_attack;
	
	// Heading for cow to face:
	public int heading;

	public CowPlacement(Vec3 v, int heading) {
		super(v);
		this.heading = heading;
	}
	
	public CowPlacement() {
		this.heading = 0;
	}

	
	public String toString() {
		// Prints the vector, then "@" and the integer part of the heading.
		return super.toString() + "@" + FP.toInt(heading);
	}
}

package com.ralnebex.android.cowpotato.play;

import android.content.Context;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Sphere3;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.game.GameLogic;
import com.privelor.android.engine.game.GameLoop;
import com.privelor.android.engine.gl.GLColor;
import com.privelor.android.engine.world.Node;
import com.privelor.android.engine.world.World;

import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the live cows packed in cows[0..num_cows) and also as children of cows_node; addCow and
 * removeCow keep the two in step.
 */
public class CowLand extends World {
	/** A global ambient light setting */
	public static float ambient[] = new float[4];
	
	private Context context;
	
    /**
     * addCow also clears the slot after the last cow, so num_cows must stay below the array length
     * of 20.
     */
    public Cow cows[] = new Cow[20];
    public Cow prune_cows[] = new Cow[20];
    
    private static final int prune_fov = FP.deg2rad( FP.intToFP( 50 ) );
	
	public GameState game;
    public Camera cam;
    public TaterCam tater_cam;
    public Skybox skybox;
    public Pasture pasture;
    public PotatoGun cannon;
    public Potato potato;
    
    private CowPlacement cowplace = new CowPlacement();

	private Vec3 delta = new Vec3();
	private Vec3 vec3 = new Vec3();
	private Sphere3 sphere3 = new Sphere3();

	public int num_cows = 0;
	private Node cows_node = null;

    public CowLand( Context c ) {
    	this.context = c;
    	cam = new Camera( this );
    	tater_cam = new TaterCam( this );
    	setBackground( new GLColor( "#349c11" ) );

    	skybox = new Skybox();
    	pasture = new Pasture();
    	cannon = new PotatoGun();
    	
    	addNode( skybox );
    	addNode( pasture );
    	addNode( cows_node = new Node() );
    	addNode( cannon );
    	
    	potato = new Potato();
    	potato.tater_cam = tater_cam;
    }
    
	@Override
    public void initGL( GL10 gl ) {
		// The game loop is paused while each class loads its GL resources, and resumes only after
		// READY is queued.
		GameLoop.theInstance.onPause();

		Skybox.initGL( gl, context );
		Pasture.initGL( gl, context );
		Potato.initGL( gl, context );
		PotatoGun.initGL( gl, context );
		Cow.initGL( gl, context );
		TrajectoryGuide.initGL( gl, context );
		
		super.initGL( gl );
		
		this.queueGameEvent( CowLogic.READY );
		GameLoop.theInstance.onResume();
    }

	@Override
    public void cleanupGL( GL10 gl ) {
		super.cleanupGL( gl );
    }
    
    public void addCowsAndSpin( int min_cows, boolean ccw ) {
    	int dir = addCows( min_cows );
    	cam.startSpinTo( dir, ccw );
    	pruneCows( dir );
    }
    
    /**
     * Adds between min_cows and 5 random cows near a direction
     * pointing into empty space, and returns that direction.
     */
    public int addCows( int min_cows ) {
    	int num_to_add = 0;
    	// Draws again until the count reaches min_cows. A min_cows above 5 never ends, and a
    	// min_cows of 0 or less adds no cows.
    	while( num_to_add < min_cows )
    		num_to_add = GameLogic.random.nextInt( 6 ); // pick a count between min_cows and 5
    	
    	int dir = pointToEmptySpace();
    	adjustDistanceSplits();
    	
    	// get a potential placement for a cow and check against other cows
    	while( num_to_add-- > 0 ) {
    		// get a cow placement close to 'dir'
    		boolean dupe = true;
    		CowPlacement place = null;
    		// Retries without limit until a placement passes both the spacing and angle checks.
    		while( dupe ) {
        		// Returns the shared cowplace object, so each call overwrites the previous
        		// placement.
        		place = chooseCowPlacementNear( dir );
        		dupe = !checkCowPlacement( place );
    		}
    		
    		if( place.y > 0 )
    			addFlyingCow( place );
    		else
    			addWalkingCow( place );
    	}
    	
    	return dir;
    }
    
    /**
     * Find a direction pointing away from the centre of the
     * cows, with a little random jitter, or 0 if no cows are
     * in the world.
     */
    public int pointToEmptySpace() {
    	int dir = 0;
    	
    	if( num_cows != 0 ) {
	    	// The sum is never divided by num_cows. Only its direction is used, and that matches
	    	// the centroid's.
	    	vec3.set( cows[0].position );
	    	// get centre of cows
	    	for( int i = 1; i < num_cows; i++ ) {
	    		Cow cow = cows[i];
	    		vec3.x += cow.position.x;
	    		vec3.y += cow.position.y;
	    		vec3.z += cow.position.z;
	    	}
	    	sphere3.set( vec3 );
	    	
	    	// turn around by pi (fixed point), give or take a little
	    	int delta = 205887 - FP.floatToFP( GameLogic.random.nextFloat() * CowPlacement.EMPTY_JITTER - CowPlacement.EMPTY_JITTER_OFFSET );
	    	sphere3.addRotation( delta );
			dir = sphere3.phi;			
		}

    	return dir;
    }
    
    public CowPlacement chooseCowPlacementNear( int dir ) {
		// put it on the equator (pi/2 in fixed point)
		sphere3.theta = 102943;
		
		// +- 40 degrees off desired view
		float rand = GameLogic.random.nextFloat();
		// Truncation toward zero gives whole degrees from -39 to 39, and -40 only when rand is
		// exactly 0.
		int rotate = (int) (-40.0f + rand * 80.0f);
		sphere3.phi = dir;
		sphere3.addRotation( FP.deg2rad( FP.intToFP( rotate ) ) );
		
		// pick a distance
		if( (cowplace.manure_attack = manureAttack()) ) {
			// Manure-attack cows always sit 6 units out, with a heading taken from their own
			// angle.
			sphere3.r = FP.intToFP( 6 );
			cowplace.heading = FP.rad2deg( sphere3.phi );
		}
		else {
			sphere3.r = chooseCowDistance();
			cowplace.heading = FP.intToFP( GameLogic.random.nextInt( 360 ) );
		}

		cowplace.set( sphere3 );
		return cowplace;
    }
    
    private boolean manureAttack() {
    	// Counts down on every placement. Once it is at or below zero, each placement has a 20%
    	// chance to trigger, and a trigger re-arms it to 1..manure_attack_interval, which must be
    	// positive.
    	game.next_manure_attack--;
    	if( game.next_manure_attack <= 0 ) {
	    	if( GameLogic.random.nextFloat() >= 0.8f ) {
				game.next_manure_attack = GameLogic.random.nextInt( game.manure_attack_interval ) + 1;
				return true;
	    	}
    	}
    	
    	return false;
    }
    
    private void adjustDistanceSplits() {
    	// On EASY the splits keep whatever values they already hold.
    	if( game.difficulty == GameState.EASY )
    		return;
    	
    	// Example: 4 near, 1 mid and 2 far hits give weight 2 and near_split 25. near_split stays
    	// within 10..45 and far_split within 55..90.
    	int near_weight = game.near_cows_hit - (game.mid_cows_hit > game.far_cows_hit ? game.mid_cows_hit : game.far_cows_hit);
    	if( near_weight > 5 )
    		near_weight = 5;
    	if( near_weight < -2 )
    		near_weight = -2;
    	game.near_split = GameState.NEAR_SPLIT - (near_weight * 5);

    	int far_weight = game.far_cows_hit - (game.mid_cows_hit > game.near_cows_hit ? game.mid_cows_hit : game.near_cows_hit);
    	if( far_weight > 3 )
    		far_weight = 3;
    	if( far_weight < -4 )
    		far_weight = -4;
    	game.far_split = GameState.FAR_SPLIT + (far_weight * 5);
    }
    
    private int chooseCowDistance() {
    	int which = 1;
    	int rand = GameLogic.random.nextInt( 100 );
    	// A roll below near_split picks near and one above far_split picks far. Anything else is
    	// mid, and the base distances are 20, 39 and 58.
    	if( rand < game.near_split )
    		which = 0;
    	else if( rand > game.far_split )
    		which = 2;
		
    	// distance for the chosen region, jittered by +-10 and clamped
		int dist = FP.intToFP( which * 19 + 20 );
		dist += FP.floatToFP( -10.0f + 20.0f * GameLogic.random.nextFloat() );
		if( dist < CowPlacement.MIN_DIST )
			dist = CowPlacement.MIN_DIST;
		if( dist > CowPlacement.MAX_DIST )
			dist = CowPlacement.MAX_DIST;
		
		return dist;
    }
    
    private boolean checkCowPlacement( CowPlacement check ) {
    	sphere3.set( check );
    	int check_phi = sphere3.phi;

    	for( int i = 0; i < num_cows; i++ ) {
    		Cow cow = cows[i];
    		cow.position.delta( check, delta );
    		
    		// if too close to another cow, no good
    		if( delta.manhattan() < CowPlacement.MIN_SPACING )
    			return false;

			// Manure-attack placements only have to meet the spacing rule.
			if( !check.manure_attack ) {
	    		// or, if in the same general angle from cannon, no good
	    		sphere3.set( cow.position );
	    		int cow_phi = sphere3.phi;
	    		// The added full turns cancel, leaving the plain phi difference, which is then
	    		// wrapped into half a turn either way.
	    		int ang = 411774 + cow_phi - (411774 + check_phi);
	    		if( Math.abs( ang ) > 205887 )
	    			ang = 411774 - Math.abs( ang );
	    		if( Math.abs( ang ) < CowPlacement.MIN_ANGLE )
	    			return false;
			}
    	}
    	
    	return true;
    }
    
    public Cow addCow( Cow cow ) {
    	cows[num_cows++] = cow;
    	// Keeps the slot after the last cow null.
    	cows[num_cows] = null;
    	cows_node.addNode( cow );
		cow.game = game;
    	return cow;
    }

    public WalkingCow addWalkingCow( CowPlacement place ) {
    	WalkingCow cow = new WalkingCow( context );
    	cow.setPosition( place );
    	cow.setHeading( place.heading );
    	addCow( cow );
    	if( place.manure_attack )
    		cow.newWalkState( WalkingCow.POOP_PENDING, 0 );
    	return cow;
    }
    
    public FlyingCow addFlyingCow( CowPlacement place ) {
    	FlyingCow cow = new FlyingCow( context );
    	cow.setPosition( place );
    	cow.setHeading( place.heading );
    	addCow( cow );
    	return cow;
    }

    public void pruneCows( int direction ) {
    	// angles in fixed point, 411774 is a full turn (2 pi)
    	int min_angle = direction - prune_fov;
    	int max_angle = direction + prune_fov;
    	if( min_angle < 0 )
    		min_angle += 411774;
    	if( max_angle > 411774 )
    		max_angle -= 411774;

    	int offset = 0;
    	// When the window straddles zero, max_angle and any cow angle below min_angle are lifted
    	// by a full turn, so a single range test works.
    	if( max_angle < min_angle )
    		offset = 411774;
    	max_angle += offset;
    	
    	int num_to_prune = 0;
    	
    	// make a list of all the cows outside of view
    	for( int i = 0; i < num_cows; i++ ) {
    		Cow cow = cows[i];
        	sphere3.set( cow.position );
        	int dir = sphere3.phi;
        	if( dir < min_angle )
        		dir += offset;
        	if( dir < min_angle || dir > max_angle )
        		prune_cows[num_to_prune++] = cow;
    	}

    	// kill em
    	for( int i = 0; i < num_to_prune; i++ ) {
    		// Removal waits until after the scan because removeCow shifts the array.
    		removeCow( prune_cows[i] );
    	}
    }
    
    public void pruneAllCows() {
    	// Removing from the end means nothing has to shift.
    	while( num_cows > 0 )
    		removeCow( cows[num_cows - 1] );
    }
    
    public void removeCow( Cow cow ) {
    	for( int i = 0; i < num_cows; i++ ) {
    		// Shifts later cows down by one and clears the freed last slot. The node is removed
    		// even if the cow was not in the array.
    		if( cows[i].equals( cow ) ) {
    			for( int j = i + 1; j < num_cows; j++ )
    				cows[i++] = cows[j];
    			cows[--num_cows] = null;
    			break;
    		}
    	}
    	cows_node.removeNode( cow );
    }
}

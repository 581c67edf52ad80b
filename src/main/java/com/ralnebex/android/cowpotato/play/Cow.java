package com.ralnebex.android.cowpotato.play;

import android.content.Context;

import com.privelor.android.engine.fp.FP;
import com.privelor.android.engine.fp.Vec3;
import com.privelor.android.engine.game.GameLogic;
import com.privelor.android.engine.gl.GLAnimMesh;
import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.gl.GLTexture;
import com.privelor.android.engine.world.Animator;
import com.privelor.android.engine.world.Entity;
import com.ralnebex.android.cowpotato.R;


import javax.microedition.khronos.opengles.GL10;

/**
 * Meshes and textures are static and shared by all cows. Each cow keeps only its own mesh choice,
 * texture index and animators.
 */
public class Cow extends Entity {
  static public final int HIT_NADA = 0;
  static public final int HIT_BODY = 1;
  static public final int HIT_REAR = 2;
  static public final int HIT_HEAD = 3;
  private Context context = null;

  // Cow behavior states
  static public final int NORMAL = 0;
  static public final int FADING = 1;
  static public final int DEAD = 2;

  static public GLMesh      stand_mesh = null;
  static public GLAnimMesh   walk_mesh = null;
  static public GLAnimMesh  graze_mesh = null;
  static public GLAnimMesh   tail_mesh = null;
  static private GLTexture   textures = null;

  // Limits for hit checking using cylindrical coordinates
  // REAR_Z and HEAD_Z are cylindrical Z extents of hit areas.
  // REAR_Y is a summing adjustment for the cylindrical y axis.
  static public final int REAR_Z = FP.floatToFP(-1.2f);
  static public final int REAR_Y = FP.floatToFP(1.5f);
  static public final int HEAD_Z = FP.floatToFP(2.0f);

  // Generic game behavior state
  public int      state;
  public Animator anim;
  public Animator next_anim;
	public boolean animated = false;

  // Hit prediction
  public boolean in_collision_test = false;
  public Vec3    last_potato_pos = new Vec3();

  public     GameState game;
  
  // Appearance
  public GLMesh curr_mesh;
  public int tex_num;

  
  /***** PUBLIC METHODS *****/

  // Constructor
  Cow(Context context){
		this.context = context;
		setRotation(new Vec3(0.0f, 1.0f, 0.0f), 0);
		// nextInt(3) gives 0..2, which matches the three texture slots loaded in initGL.
		tex_num = GameLogic.random.nextInt(3);
	  // This is null until the static initGL has loaded the meshes. The instance initGL sets it
	  // again.
	  curr_mesh = stand_mesh;
  }


  // Set the heading angle directly.
	public void setHeading(float heading){
	  angle = FP.floatToFP(heading);
	}
	public void setHeading(int heading) {
	  angle = heading;
	}


  // Getter for caller allocated center point.
  public void getCenter(Vec3 vec){
    // The result is written into the caller's vector. It needs the static initGL to have run.
    position.add(Cow.stand_mesh.center, vec);
  }


	// Does nothing.
	public void fadeOut(){
	}

  // This is used for loading all resources associated with cows.
  // The models are loaded only once, guarded by a check on the
  // first mesh.
	public static void initGL(GL10 gl, Context context) {
		if(stand_mesh == null) {
      try{
        stand_mesh = GLMesh.load("models/cow.model", context);
		  }
		  catch(Exception e){
		    throw new RuntimeException("Can't load cow.model", e);
		  }
      try{
        tail_mesh = (GLAnimMesh) GLMesh.load("models/cow_taillift.model", context);
		  }
		  catch(Exception e){
		    throw new RuntimeException("Can't load cow_taillift.model", e);
		  }

	    textures = new GLTexture(gl, GL10.GL_TEXTURE_2D, 3);
	    stand_mesh.setTexture(textures);
	    tail_mesh.setTexture(textures);
			// Collision data is prepared once, from the standing mesh only.
			Potato.prepCollisions(stand_mesh);
		}

		// Textures and GL state are installed on every call, since the GL
		// context may have been lost since the last run; the check on the
		// meshes above keeps the model data from being reloaded.
	  textures.load(0, R.drawable.cow_texture1, context);
	  textures.load(1, R.drawable.cow_texture2, context);
	  textures.load(2, R.drawable.cow_texture3, context);
    stand_mesh.initGL(gl);
    tail_mesh.initGL(gl);
	}
  
  @Override
  public void initGL(GL10 gl)
  {
    // This is half the length of the size vector. For example, a size of (2, 2, 1) has length 3,
    // giving a radius of 1.5.
    radius = stand_mesh.size.length() >> 1;
    curr_mesh = stand_mesh;
  }


	/***** ANIMATION CALLBACKS *****/

	// Show the current frame of the tail animation.
	@Override
  public void onNextFrame(Animator animator, int frame) {
	  // The frame must be a valid index into tail_mesh.meshes.
	  curr_mesh = tail_mesh.meshes[frame];
  }

	// Finished one iteration of the animation! Next action depends on
	// whether the next animation is already queued or not.
	@Override
  public void onLastFrame(Animator animator){
		// With nothing queued, the current animation is left alone.
		if(next_anim != null){
			if(anim != null){
			  anim.recycle();
	  	  // The queued animation carries on with the frame count of the one it replaces.
	  	  next_anim.frame_counter = anim.frame_counter;
			}
			anim = next_anim;
			next_anim = null;
		  anim.addTarget(this);
		  anim.start();
		}
  }
	
	// Animation stopped: drop it and go back to the standing mesh.
	@Override
	public void onStopFrame(Animator animator){
		if(anim != null){
		  anim.recycle();
		  anim = null;
		}
	  curr_mesh = stand_mesh;
	}

	/***** GENERIC RENDERABLE METHODS *****/

  // Make like a cow...
  @Override
  public void draw(GL10 gl)
  {
    // The mesh is shared by all cows, so each cow sets its texture index right before drawing.
    curr_mesh.texture_num = tex_num;
    curr_mesh.draw(gl);
  }


	/***** COLLISION DETECTION METHODS *****/

	public void resetCollisionData(){
	  // Only the flag is cleared; last_potato_pos keeps its value.
	  in_collision_test = false;
	}
}

package com.privelor.android.engine.game;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.privelor.android.engine.gl.GLMesh;
import com.privelor.android.engine.gl.GLViewport;
import com.privelor.android.engine.world.World;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Renderer that draws the World under a lock shared with the game loop and, in continuous mode,
 * paces frames to the loop's tick interval.
 */
public class GameRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Bit flags for setRenderMode. The low two bits choose the shade model and the next four
	 * choose client state, so combine at most one of SMOOTH or FLAT with any of the others.
	 */
	public static final int SMOOTH         = 1;
	public static final int FLAT           = 2;
	public static final int NORMALS        = 4;
	public static final int COLORS         = 8;
	public static final int TEXTURES       = 16;
	public static final int VBOS           = 32;

	private static final int SHADE_MASK    = 3;
	/**
	 * 60 = NORMALS | COLORS | TEXTURES | VBOS. Bits outside both masks are ignored.
	 */
	private static final int CSTATE_MASK   = 60;
	private static final int CLEAR_BITS    = GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT;
	/**
	 * Compared with Build.MODEL. On this model VBOs stay off by default even when GL11 is
	 * available.
	 */
	private static String droidModel = "Droid";
	
	private int       mWidth;
	private int       mHeight;

	private World     world;
	private GameView  mGameView;
	private Object    mRenderLock		= null;
	private GameLoop  mGameLoop 		= null;
	private GLViewport viewport         = null;
	private boolean   viewportChanged	= true;
	
	/**
	 * Kept so the no-argument onSurfaceDestroyed() can release GL resources without being handed a
	 * GL object.
	 */
	private GL10      last_gl          = null;
	/**
	 * Cached GL state, so setRenderMode only issues calls for bits that change. Starting at 0
	 * means the first non-zero request is always applied.
	 */
	private int       shade_model      = 0;
	private int       enabled_cstate   = 0;
	private int       enabled_lstate   = 0;

	private long      last_time        = 0;
	private long      total_time       = 0;
	private int       total_frames     = 0;
	private long	  total_active	   = 0;
	private long	  total_sleep	   = 0;
	
	/**
	 * Points at the most recently constructed renderer.
	 */
	public static GameRenderer theRenderer = null;
	
	private long  	  log_framerate_interval = 5000; // msecs
	private String	  log_framerate_tag		= null;


	public GameRenderer(World world, GameView view)
	{
		this.world = world;		// reference to world so I can render it
		this.mGameView = view;			// reference to view so I can set my renderer
		view.setRenderer(this);	// set me as the GL rendering source
		
    	// Seeds the pacing clock, so the first frame's delta is measured from construction.
    	last_time     = SystemClock.uptimeMillis();
    	theRenderer   = this;
	}

	// if game loop is running, this allows us to correctly synchronize
	// with it.
	public void setGameLoop(GameLoop gameLoop, Object rLock)
	{
		this.mGameLoop = gameLoop;
		this.mRenderLock = rLock;
	}
	
	public GameLoop getGameLoop()
	{
		return mGameLoop;
	}

	
	public GameLogic getGameLogic()
	{
		if(mGameLoop == null)
			return null;
		
		return mGameLoop.getGameLogic();
	}

	// called on initialization AND on re-init after losing all surfaces
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		Log.d("CHE", "GameRenderer.onSurfaceCreated()");
		last_gl = gl;
		setPerformanceOptions(gl);
		world.initGL(gl);
    }


	// called whenever the surface is resized
    public void onSurfaceChanged(GL10 gl, int w, int h) {
		Log.d("CHE", "GameRenderer.onSurfaceChanged() w=" + w + " h=" + h);
    	mWidth  = w;
    	mHeight = h;

		setPerformanceOptions(gl);
    	viewportChanged = true;
    }
    
    // releases the world's GL resources
    public void onSurfaceDestroyed(GL10 gl)
    {
    	Log.d("CHE", "GameRenderer.onSurfaceDestroyed()");
    	world.cleanupGL(gl);
    }
    
    public void onSurfaceDestroyed()
    {
    	if(last_gl != null)
    		onSurfaceDestroyed(last_gl);
    }

	// main GL Render() command
	public void onDrawFrame(GL10 gl)
	{
		// setGameLoop must have supplied both the lock and the loop before the first frame, or
		// this throws. The world is drawn while holding the lock so the loop cannot change it
		// mid-draw.
		synchronized(mRenderLock)
		{
			renderScene(gl);
		}

		if(mGameLoop.continuous)
			throttleFrameRate();
		
		// Wakes a game loop waiting on the lock once this frame, including its pacing, is
		// finished.
		synchronized(mRenderLock)
		{
			// just in case we're waiting...
			mRenderLock.notify();
		}
	}


	/**
	 * If a frame arrives early, waits out the rest of maxTickInterval. For example, with an
	 * interval of 33 and a delta of 10, it waits up to 23 ms. A notify on the lock can end the
	 * wait sooner, so delta is measured again afterwards.
	 */
	private final void throttleFrameRate()
	{
		long now = SystemClock.uptimeMillis();
		long delta = now - last_time;

		if(delta < mGameLoop.maxTickInterval)
		{
			synchronized (mRenderLock)
			{
				try
				{
					mRenderLock.wait(mGameLoop.maxTickInterval - delta);
				}
				catch(InterruptedException e) {}
			}
			
			now = SystemClock.uptimeMillis();
			delta = now - last_time;
		}

		// remember total time and frames
		total_time += delta;
		total_frames += 1;

		// Once the window fills, the totals collapse to one average frame. For example, 5000 ms
		// over 250 frames leaves total_time 20 and total_frames 1, so getFrameRate gives 50. That
		// average then carries into the next window.
		if(total_time >= log_framerate_interval)
		{
			// get avg time
			total_time = (long)(1.0*total_time/total_frames);

			total_frames = 1;

			if(log_framerate_tag != null)
			{
				Log.d(log_framerate_tag, "framerate = " + getFrameRate());
			}
		}

		// remember for next time
		last_time = now;
	}
	
	// set msecs interval
	public void setLogFramerate(String tag, long msecs)
	{
		log_framerate_tag = tag;
		log_framerate_interval = msecs;
	}

	
	public void setViewport(GLViewport vp)
	{
		viewport = vp;
	}
	
	/**
	 * Needs a viewport from setViewport(GLViewport) and the size from onSurfaceChanged.
	 */
	private final void setViewport(GL10 gl)
	{
		viewport.reshaped(0, 0, mWidth, mHeight);
		viewport.activate(gl);
	}

	
	// check and perform any necessary tuning of opengl rendering params
	void setPerformanceOptions(GL10 gl)
	{
		String phonemodel=Build.MODEL;

		// put performance-oriented gl calls here:
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glCullFace(GL10.GL_BACK);

		gl.glEnable(GL10.GL_DEPTH_TEST);

		gl.glClearDepthf(1.0f);

    	// Enable the arrays for use
    	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    	
    	// VBOs need GL11, so a GL10-only context always turns them off.
    	if(gl instanceof GL11)
    	{
    		Log.d("KR", "PhoneModel:"+phonemodel);
    		if(phonemodel.equals(droidModel))
    		{
    			GLMesh.useVBODefault = false;
    		}
    		else
    		{
    			GLMesh.useVBODefault = true;
    		}
    	}
    	else
    	{
    		GLMesh.useVBODefault = false;
    	}
    	
		Log.d("CHE", "GLMesh.useVBODefault = " + GLMesh.useVBODefault);

		setRenderMode(gl, SMOOTH);
	}



	// specify render mode
	// any combination of enumerated values
	public void setRenderMode(GL10 gl, int mode)
	{
		int new_shade   = mode & GameRenderer.SHADE_MASK;
		int new_cstate  = mode & GameRenderer.CSTATE_MASK;

		// verify and set shade model
		if(shade_model != new_shade)
		{
			gl.glShadeModel (new_shade == FLAT ? GL10.GL_FLAT : GL10.GL_SMOOTH);
			shade_model = new_shade;
		}

		// verify and set client state
		if(enabled_cstate != new_cstate)
		{
			int dmask;
			int emask;

			// Every masked bit not requested is switched off, even ones that were never on.
			dmask = (~new_cstate) & GameRenderer.CSTATE_MASK;

			// turn off existing states not in new bits
			if((dmask & GameRenderer.NORMALS)  == GameRenderer.NORMALS)
				gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

			if((dmask & GameRenderer.COLORS)   == GameRenderer.COLORS)
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

			if((dmask & GameRenderer.TEXTURES) == GameRenderer.TEXTURES)
			{
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			}

			if((dmask & GameRenderer.VBOS) == GameRenderer.VBOS)
			{
				// unbind both VBO targets
				GL11 gl11 = (GL11) gl;
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
				gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			}
			
			// turn on new bits
			emask = new_cstate & ~enabled_cstate;

			if((emask & GameRenderer.NORMALS)  == GameRenderer.NORMALS)
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

			if((emask & GameRenderer.COLORS)   == GameRenderer.COLORS)
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

			if((emask & GameRenderer.TEXTURES) == GameRenderer.TEXTURES)
			{
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			}

			enabled_cstate = new_cstate;
		}		
	}


	private final void renderScene(GL10 gl)
	{
		gl.glClear(CLEAR_BITS);			// clear whole buffer

		if(viewportChanged)
			setViewport(gl);				// set camera parameters

		viewport.startRendering(gl);	// setup camera for this frame
		world.render(gl);				// render the world objects
	}
	
	/**
	 * Returns 0 until time has accumulated. Otherwise the result is frames per second over the
	 * current window.
	 */
	public final float getFrameRate()
	{
		if(total_time <= 0)
			return 0.0f;
		
		return (float)(1000.0*total_frames/total_time);
	}
}

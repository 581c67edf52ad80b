/*
 * Wraps GLSurfaceView so the game can install a GameRenderer and route input events to a
 * GameLogic. Each constructor stores its context in the static theContext for resource access.
 * setRenderer starts the view in render-on-demand mode, and setContinuous switches modes. Every
 * queueGameEvent overload forwards to the GameLogic, so setGameLogic must be called before any
 * event is queued.
 */
package com.privelor.android.engine.game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GameView extends GLSurfaceView
{
    private GameRenderer mGameRenderer;
    private GameLogic mGameLogic;

    /**
     * Static and overwritten by each constructor, so it holds the context of the most recently
     * built view.
     */
    public static Context theContext=null;
    
	public GameView(Context context)
    {
        super(context);

        // hold onto context for accessing resources...
        theContext = context;
    }

	public GameView(Context ctxt, AttributeSet inflattr)
    {
        super(ctxt, inflattr);

        // hold onto context for accessing resources...
        theContext = ctxt;
    }
	
	// set game logic instance
	public void setGameLogic(GameLogic logic)
	{
		mGameLogic = logic;
	}

	public void setRenderer(GameRenderer renderer)
	{
		super.setRenderer(renderer);
		mGameRenderer = renderer;
		// setContinuous relies on the render thread that super.setRenderer starts, so it must run
		// after that call.
		setContinuous(false);	// start off not-continuous
	}
	
	public void setContinuous(boolean cont)
	{
		// When not continuous, frames are drawn only on requestRender or surface changes.
		setRenderMode(cont ? GLSurfaceView.RENDERMODE_CONTINUOUSLY
							: GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void queueGameEvent(GameEvent gev)
	{
		// A null mGameLogic here throws NullPointerException.
		mGameLogic.queueGameEvent(gev);
	}

	// make and enqueue event
	// convenience methods
	public void queueGameEvent(int type)
	{
		mGameLogic.queueGameEvent(type);
	}

	public void queueGameEvent(int type, Object obj)
	{
		mGameLogic.queueGameEvent(type, obj);
	}

	public void queueGameEvent(int type, int val)
	{
		mGameLogic.queueGameEvent(type, val);
	}

	public void queueGameEvent(int type, float val)
	{
		mGameLogic.queueGameEvent(type, val);
	}

	public void queueGameEvent(int type, boolean val)
	{
		mGameLogic.queueGameEvent(type, val);
	}
}

package com.privelor.android.engine.game;

import android.os.SystemClock;
import android.util.Log;

/**
 * Coordinate the logic, rendering and view threads.
 * 
 */
public class GameLoop {
    /**
     * Holds the most recently constructed loop.
     */
    public static GameLoop theInstance = null;
    
    private GameLogic mGameLogic;
    private GameRenderer mGameRenderer;
    private GameView mGameView;
    
    /**
     * 33 ms gives about 30 ticks per second.
     */
    long maxTickInterval = 33;
    boolean continuous = false;

    /**
     * A single lock is shared by the logic and the renderer, and it is handed to both in the
     * constructor.
     */
    private Object mEventLock = new Object();
    
    private boolean started = false;
    
    public GameLoop(GameLogic gl, GameRenderer gr, GameView gv) {
        theInstance = this;
        mGameView = gv;
        mGameLogic = gl;
        mGameRenderer = gr;
        // The lock is handed over here, and GameLogic synchronizes on it in every state change.
        gl.setGameLoop(this, mEventLock);
        gr.setGameLoop(this, mEventLock);
    }

    public GameLogic getGameLogic() {
        return mGameLogic;
    }

    public GameRenderer getGameRenderer() {
        return mGameRenderer;
    }

    public GameView getGameView() {
        return mGameView;
    }
    
    public void setContinuous(boolean b) {
        continuous = b;
        mGameView.setContinuous(b);
    }
    
    public boolean isContinuous() {
        return continuous;
    }
    
    /**
     * Set the maximum interval between ticks if no messages are being received.
     * Only relevant in continuous mode.
     * 
     * @param interval Interval in milliseconds
     */
    public void setMaxTickInterval(long interval) {
        maxTickInterval = interval;
    }

    /**
     * Get the maximum interval between ticks if no messages are being received.
     * 
     * @return Interval in milliseconds
     */
    public long getMaxTickInterval() {
        return maxTickInterval;
    }
    
    /**
     * Start update thread and tell the GLSurfaceView to render.
     */
    public void start() {
        Log.d("CHE", "GameLoop.start()");
        mGameLogic.setRunning(true);
        mGameView.onResume();
        started = true;
    }

    /**
     * Stop update thread and rendering.
     */
    public void stop() {
        Log.d("CHE", "GameLoop.stop()");
        mGameLogic.setRunning(false);
        mGameView.onPause();
        // The renderer surface is torn down only after the logic thread has been told to stop and
        // the view is paused.
        mGameRenderer.onSurfaceDestroyed();
    }

    public void onPause() {
        Log.d("CHE", "GameLoop.onPause()");
        mGameLogic.onPause();
        mGameView.onPause();
    }

    public void onResume() {
        // The first resume starts the threads. Later calls only unpause them.
        if (!started) {
            start();
        } else {
            Log.d("CHE", "GameLoop.onResume()");
            mGameLogic.onResume();
            mGameView.onResume();
        }
    }
    
    /**
     * Block the logic thread until an event is queued or, in continuous mode,
     * until the maximum tick interval has passed.
     */
    public void waitForUpdate() {
        synchronized (mEventLock) {
            SystemClock.uptimeMillis();

            try {
                if (continuous) {
                    // queueGameEvent does not notify in continuous mode, so a queued event waits
                    // for this timeout, at most maxTickInterval ms.
                    mEventLock.wait(maxTickInterval);
                } else {
                    // Wakes only on a queued event, onResume, or an interrupt.
                    mEventLock.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * Request a render after the logic has updated the world.
     */
    public void updated() {
        mGameView.requestRender();
    }

    public void queueGameEvent(GameEvent ev) {
        mGameLogic.queueGameEvent(ev);
    }
    
    public void queueGameEvent(int type) {
        mGameLogic.queueGameEvent(type);
    }
    
    public void queueGameEvent(int type, Object obj) {
        mGameLogic.queueGameEvent(type, obj);
    }
}

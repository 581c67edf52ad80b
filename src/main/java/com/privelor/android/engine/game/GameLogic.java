package com.privelor.android.engine.game;

import android.os.SystemClock;

import com.privelor.android.engine.util.Log;
import com.privelor.android.engine.world.World;

import java.util.Random;

/**
 * Updates the world and dispatches game events on its own thread.
 * 
 */
public class GameLogic implements Runnable {

    /**
     * Event type codes start from this base, and READY is the first of them.
     */
    public static final int _BASE = 0x00010000;
    public static final int READY = _BASE;
    
    /**
     * One shared generator for all threads, seeded from uptime, so each run gets a different
     * sequence.
     */
    public static final Random random = new Random(SystemClock.uptimeMillis());    

    private Object mEventLock = null;

    private GameLoop mGameLoop = null;
    
    private GameView mGameView = null;
    
    private World mWorld;
    
    private Thread mThread = null;

    private long mLastTime = 0;
    private boolean mDoRun = true;
    private boolean mPaused = false;

    private GameEvent first_event = null;
    private GameEvent  last_event = null;

    public GameLogic(World world, GameView gv) {
        mWorld = world;
        mGameView = gv;
        // A Thread can be started only once. This one starts in setRunning(true), and once it has
        // ended it cannot be started again.
        mThread = new Thread(this);
        mThread.setName("GameLogic");
    }

    /**
     * This must be called before any method that synchronizes on mEventLock, since synchronizing
     * on null throws NullPointerException.
     */
    public void setGameLoop(GameLoop gl, Object el) {
        mGameLoop = gl;
        mEventLock = el;
        mGameView.setGameLogic(this);
    }
    
    /**
     * Tell the logic thread to start or stop.
     * 
     * @param running True to make the logic thread run.
     */
    public void setRunning(boolean running) {
        synchronized (mEventLock) {
            mDoRun = running;
            if (running) {
                if (!mThread.isAlive()) {
                    // A second start of an ended thread throws IllegalThreadStateException, which
                    // is only logged here.
                    try {
                        mThread.start();
                    } catch (IllegalThreadStateException e) {
                        Log.w("CHE", "Illegal thread state for GameLogic thread, trying to setRunning=true");                        
                    }
                }
            } else {
                // Clears the pause so the run loop is not left waiting in the pause loop.
                mPaused = false;
            }
        }
        // Joined outside the lock, which the logic thread needs to end its tick.
        boolean retry = !running;
        while (retry) {
            mThread.interrupt();
            try {
                // Waits at most 100 ms. The loop repeats only if the calling thread is
                // interrupted while joining.
                mThread.join(100);
                retry = false;
            } catch (InterruptedException e) {
                mThread.interrupt();
            }
        }
    }

    public void onPause() {
        synchronized (mEventLock) {
            mPaused = true;
            Log.d("CHE", "onPause() at " + SystemClock.uptimeMillis()/1000);
        }
    }
    
    public void onResume() {
        setRunning(true);
        synchronized (mEventLock) {
            // The timer is reset before unpausing, so time spent paused does not count toward the
            // next elapsed value.
            resetUpdateTimer();
            mPaused = false;
            mEventLock.notifyAll();
        }
    }
    
    /**
     * Reset the update timer to current time, the next call to update will have an elapsed time of about 0.
     */
    public void resetUpdateTimer() {
        synchronized (mEventLock) {
            Log.d("CHE", "resetUpdateTimer()");
            mLastTime = SystemClock.uptimeMillis();
        }
    }
    
    @Override
    public void run() {
        resetUpdateTimer();
        prepareToRun();
        long now, elapsed;
        while (mDoRun) {
            // The thread blocks only when the queue is empty. Pending events get a tick right
            // away.
            if (first_event == null) {
                mGameLoop.waitForUpdate();                                
            }
            
            now = SystemClock.uptimeMillis();
            // Elapsed time includes the wait, e.g. a 33 ms continuous timeout gives elapsed of
            // about 33.
            elapsed = (now - mLastTime);
            mLastTime = now;
            if (update(elapsed)) {
                mGameLoop.updated();
            }
            // A pause takes effect only after the current tick finishes. The loop guards against
            // wakeups that happen while still paused.
            while (mPaused) {
                synchronized (mEventLock) {
                    try {
                        mEventLock.wait();
                    } catch (InterruptedException e) {
                    }
                }                
            }
        }
    }

    /**
     * Called at thread start.
     */
    public void prepareToRun() {
    }
    
    /**
     * Update all game objects based on the elapsed time since the last run.
     * 
     * @param elapsed_millis Elapsed time since the last update.
     * @return True if the world changed and should be rendered.
     */
    public boolean update(long elapsed_millis) {
        // Events are handled before the world update, so their effects show in the same tick.
        dispatchGameEvents();
        return mWorld.update(elapsed_millis);
    }
    
    public void updated() {
        mGameLoop.updated();
    }

    /**
     * An event instance must not be queued again until it has been dispatched, because re-queuing
     * relinks it and clears its next link.
     */
    public void queueGameEvent(GameEvent ev) {
        synchronized (mEventLock) {
            if (last_event != null) {
                last_event.next_event = ev;
                last_event = ev;
            } else {
                last_event = ev;
                first_event = ev;
            }
            ev.next_event = null;
            // In continuous mode the logic thread wakes on its own timeout, so only the blocking
            // wait needs a notify.
            if (!mGameLoop.continuous) {
                mEventLock.notifyAll();
            }
        }
    }
    
    public void queueGameEvent(int type) {
        queueGameEvent(GameEvent.obtain(type));
    }
    
    public void queueGameEvent(int type, Object obj) {
        queueGameEvent(GameEvent.obtain(type, obj));
    }

    public void queueGameEvent(int type, int v) {
        queueGameEvent(GameEvent.obtain(type, v));
    }

    public void queueGameEvent(int type, float v) {
        queueGameEvent(GameEvent.obtain(type, v));
    }

    public void queueGameEvent(int type, boolean v) {
        queueGameEvent(GameEvent.obtain(type, v));
    }

    /**
     * Empty the event queue and call onGameEvent on all events in it.
     */
    public void dispatchGameEvents() {
        GameEvent ev;
        synchronized (mEventLock) {
            ev = first_event;
            // The whole list is detached under the lock and handled outside it. Events queued by
            // handlers go into the next batch.
            last_event = first_event = null;
        }
        while (ev != null) {
            GameEvent tmp = ev;
            // The next link is read before the event is handed on and recycled.
            ev = ev.next_event;
            onGameEvent(tmp);
            tmp.recycle();
        }
    }
    
    /**
     * Check if there are events waiting to be processed.
     * 
     * @return True if there are events waiting, false otherwise.
     */
    public boolean eventsPending() {
        // This is read without the lock, so the answer may already be stale.
        return first_event != null;
    }

    /**
     * Override this to handle game events in your Game Logic thread.
     * 
     * @param ev The event to handle.
     */
    public void onGameEvent(GameEvent ev) {
    }
 
}

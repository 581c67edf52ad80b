package com.privelor.android.engine.game;

/**
 * An event for the GameLogic thread: a type code and an optional object. Events come from a pool
 * shared by the UI and logic threads; GameLogic recycles each one after dispatching it, so a
 * handler must not keep the event.
 */
public class GameEvent {

    public int type;

    public Object object;

    /**
     * Link to the next event in GameLogic's queue, and in the free pool while recycled.
     */
    public GameEvent next_event;

    private static final Object pool_lock = new Object();
    private static GameEvent first_avail = null;

    public GameEvent(int type) {
        this.type = type;
    }

    public GameEvent(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static GameEvent obtain(int type) {
        return obtain(type, (Object) null);
    }

    /**
     * Takes an event from the pool, or creates one when the pool is empty.
     */
    public static GameEvent obtain(int type, Object object) {
        GameEvent ev;
        synchronized (pool_lock) {
            ev = first_avail;
            if (ev != null) {
                first_avail = ev.next_event;
            }
        }
        if (ev == null) {
            return new GameEvent(type, object);
        }
        ev.next_event = null;
        ev.type = type;
        ev.object = object;
        return ev;
    }

    /** The value is boxed into object as an Integer. */
    public static GameEvent obtain(int type, int value) {
        return obtain(type, Integer.valueOf(value));
    }

    /** The value is boxed into object as a Float. */
    public static GameEvent obtain(int type, float value) {
        return obtain(type, Float.valueOf(value));
    }

    /** The value is boxed into object as a Boolean. */
    public static GameEvent obtain(int type, boolean value) {
        return obtain(type, Boolean.valueOf(value));
    }

    /**
     * Returns this event to the pool. It must not be used, or recycled again, afterwards.
     */
    public void recycle() {
        object = null;
        synchronized (pool_lock) {
            next_event = first_avail;
            first_avail = this;
        }
    }
}

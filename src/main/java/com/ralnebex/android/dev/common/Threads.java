/*
 * Lists the threads of the whole process by climbing from the current thread's group to the root
 * group and enumerating that group recursively. getActiveThreads then keeps only the threads in
 * the NEW or RUNNABLE state.
 */
package com.ralnebex.android.dev.common;


public class Threads {
	
	private static ThreadGroup rootThreadGroup = null;
	
	public static ThreadGroup getRootThreadGroup( ) {
	    if ( rootThreadGroup != null )
	        return rootThreadGroup;
	    ThreadGroup tg = Thread.currentThread( ).getThreadGroup( );
	    ThreadGroup ptg;
	    while ( (ptg = tg.getParent( )) != null )
	        tg = ptg;
	    return tg;
	}
	
	public static Thread[] getAllThreads( ) {
	    final ThreadGroup root = getRootThreadGroup( );
	    
	    int nAlloc = 30;
	    // grow the array until enumerate() no longer fills it completely
	    Thread[] threads = new Thread[nAlloc *= 2];
	    int n = root.enumerate( threads, true );
	    while ( n == threads.length ) {
	        threads = new Thread[ nAlloc *= 2 ];
	        n = root.enumerate( threads, true );
	    }
	    
	    return threads;
	}
	
	public static Thread[] getActiveThreads() {
	    final Thread [] allThreads = getAllThreads();
	    final Thread [] activeThreads = new Thread[ allThreads.length ];
	    int num_active = 0;
	    
	    for(int i = 0; i < allThreads.length; i++) {
	    // Entries are filled from the front, so the first null marks the end of the list.
	    if(allThreads[i] == null)
	        break;
	
	        boolean is_active = false;
	        switch(allThreads[i].getState()) {
	            case NEW:
	            case RUNNABLE:
	                is_active = true;
	                break;
	            default:
	                break;
	        }
	
	        if(is_active)
	            activeThreads[num_active++] = allThreads[i];
	    }
	
	    // Same length as the full list, with active threads packed at the front and nulls after
	    // them.
	    return activeThreads;
	}
}

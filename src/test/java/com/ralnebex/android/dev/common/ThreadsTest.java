/*
 * Checks that Threads.getAllThreads includes a thread blocked on a latch, while getActiveThreads
 * leaves it out. The helper thread is started, the test polls until it reports WAITING, then
 * checks both lists, and it always releases and joins the helper at the end.
 */
package com.ralnebex.android.dev.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class ThreadsTest {

	@Test
	public void listsAllThreadsAndOnlyRunnableOnesAsActive() throws InterruptedException {
		final CountDownLatch release = new CountDownLatch(1);
		Thread waiting = new Thread() {
			@Override
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		};
		waiting.start();
		// Polls at most 250 times, 20 ms apart (about 5 s); if the thread never reaches WAITING,
		// the assertions run anyway.
		for (int n = 0; n < 250 && waiting.getState() != Thread.State.WAITING; n++) {
			Thread.sleep(20);
		}
		try {
			List<Thread> all = Arrays.asList(Threads.getAllThreads());
			List<Thread> active = Arrays.asList(Threads.getActiveThreads());
			assertTrue(all.contains(Thread.currentThread()));
			assertTrue(all.contains(waiting));
			assertTrue(active.contains(Thread.currentThread()));
			assertFalse(active.contains(waiting));
		} finally {
			// Releasing and joining in finally keeps the helper from outliving the test, even when
			// an assertion fails.
			release.countDown();
			waiting.join();
		}
	}
}

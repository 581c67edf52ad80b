// Stand-in for the Localytics analytics SDK, which is not served by any registry. It has only the
// members the app calls and sends nothing anywhere: it keeps its state in memory so tests can see
// what the app did.
package com.Localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalyticsSession {
	// Every event tagged by any session in this process, oldest first.
	public static final List<String> taggedEvents = Collections.synchronizedList(new ArrayList<String>());

	public final String appKey;
	public volatile boolean isOpen = false;
	public volatile int uploads = 0;

	public LocalyticsSession(Context context, String appKey) {
		this.appKey = appKey;
	}

	public void open() {
		isOpen = true;
	}

	public void close() {
		isOpen = false;
	}

	// The real SDK sends stored sessions to its server here; the stand-in only counts the calls.
	public void upload() {
		uploads++;
	}

	public void tagEvent(String event) {
		taggedEvents.add(event);
	}
}

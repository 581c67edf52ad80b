/*
 * Holds the one analytics session that the app shares. analytics_init picks the production key
 * when CowPotatoHome.PRODUCTION is 1 and the demo key otherwise, then opens the session and
 * uploads. analytics_close closes and uploads again, and it needs analytics_init to have created
 * the session first.
 */
package com.ralnebex.android.dev.common;

import android.content.Context;

import com.Localytics.android.LocalyticsSession;
import com.ralnebex.android.cowpotato.CowPotatoHome;

public class init{
	public static LocalyticsSession localyticsSession;
	public static String LOCALYTICS_DEMO = "YOUR_LOCALYTICS_DEMO_APP_KEY";
	public static String LOCALYTICS_PRODUCTION = "YOUR_LOCALYTICS_PRODUCTION_APP_KEY";
	
	public static void analytics_init(Context context){
		if(CowPotatoHome.PRODUCTION==1){
		localyticsSession = new LocalyticsSession(context,LOCALYTICS_PRODUCTION);  // Context used to access device resources
		}else{
			localyticsSession = new LocalyticsSession(context,LOCALYTICS_DEMO);
		}
		localyticsSession.open();  // open the session
		localyticsSession.upload();
	}
	public static void analytics_close(Context context){
		localyticsSession.close();
		localyticsSession.upload();
	}
}

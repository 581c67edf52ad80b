/*
 * Sends one blocking HTTP GET that carries the device's Android ID, its language code and a key
 * from the caller, and stores the response text in the static parsedata field. Request failures
 * are reported as analytics events through init.localyticsSession, so init.analytics_init must run
 * first.
 */
package com.ralnebex.android.dev.common;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class demo {
	public static String parsedata = "";
	public static void URLCall(Context context, String DEMO_URL, String DEMO_KEY) {
		
		final String DEVICE_UUID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceLangCode = context.getResources().getConfiguration().locale.getLanguage();
		// The parameters are appended straight after DEMO_URL, so DEMO_URL must already end in '?'
		// or '&'.
		String AllURL = DEMO_URL+"id="+DEVICE_UUID+"&lng="+deviceLangCode+"&fidh="+DEMO_KEY;
		
		HttpResponse response = null;
		Log.d("CTP",deviceLangCode);
		
		HttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(AllURL);
        
	      
        try {
			response = httpClient.execute(get);
		} catch (ClientProtocolException e) {
			init.localyticsSession.tagEvent("dev.common 100"+e.getMessage()+e.getLocalizedMessage()+context.getClass().getSimpleName());
			
			e.printStackTrace();
		} catch (IOException e) {
			init.localyticsSession.tagEvent("dev.common 101"+e.getMessage()+e.getLocalizedMessage()+context.getClass().getSimpleName());
			
			e.printStackTrace();
		}
        
        // If execute throws, response is still null at this point and is passed to
        // TextHelper.GetText as is.
        parsedata = TextHelper.GetText(response);
	}

}

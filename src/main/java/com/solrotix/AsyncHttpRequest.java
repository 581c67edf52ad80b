package com.solrotix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches a URL on its own thread and hands the body to a Handler. The request starts as soon as
// the object is built. The Message's data Bundle holds the body under "response", or "" when
// the request failed (no connection, or an error status): the callers parse it or cache it.
public final class AsyncHttpRequest extends Thread {
	static final String KEY_RESPONSE = "response";

	private final String url;
	private final Handler reportTo;

	public AsyncHttpRequest(String url, Handler reportTo) {
		this.url = url;
		this.reportTo = reportTo;
		start();
	}

	@Override
	public void run() {
		String response = null;
		HttpURLConnection connection = null;
		try {
			// HttpURLConnection follows the http.proxyHost and http.proxyPort system properties.
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				response = body.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			response = "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		Message msg = reportTo.obtainMessage();
		Bundle data = new Bundle();
		data.putString(KEY_RESPONSE, response);
		msg.setData(data);
		reportTo.sendMessage(msg);
	}
}

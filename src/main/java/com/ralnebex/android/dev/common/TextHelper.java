package com.ralnebex.android.dev.common;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class TextHelper {
	// Returns the body of the response as text. demo.URLCall passes null after a failed request,
	// which gives "", as does a response without a body or a body that cannot be read.
	public static String GetText(HttpResponse response) {
		if (response == null) {
			return "";
		}
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return "";
		}
		try {
			return EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}

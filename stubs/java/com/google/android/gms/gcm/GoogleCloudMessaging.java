// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services (served by no registry).
// Push messaging is a service of Google and is not rebuilt: register asks no outside host and answers the
// registration id "standin-gcm-<package>-<sender ids>"; no message is ever delivered to it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {

	private final Context m_Context;

	private GoogleCloudMessaging(Context context) {
		m_Context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		return "standin-gcm-" + m_Context.getPackageName() + "-" + TextUtils.join(",", senderIds);
	}

	public void unregister() throws IOException {
	}
}

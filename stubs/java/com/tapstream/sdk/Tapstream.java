// Stand-in for com.tapstream.sdk.Tapstream of the Tapstream Android SDK (analytics, served by no registry).
// Analytics is an outside service and is not rebuilt: create records nothing and sends nothing.
package com.tapstream.sdk;

import android.app.Application;

public class Tapstream {

	private Tapstream() { }

	public static void create(Application app, String accountName, String developerSecret, Config config) {
	}
}

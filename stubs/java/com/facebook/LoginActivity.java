// Stand-in for com.facebook.LoginActivity of the Facebook Android SDK 3.x (served by no registry), the screen
// Session.openForRead starts for result. Facebook is a sign-in service and is not rebuilt: this screen asks no
// outside host and signs in at once, with no UI, as the one stand-in user (USER_ID, USER_NAME). Its result is
// RESULT_OK with the access token "standin-token-<user id>" in the extra EXTRA_ACCESS_TOKEN; the stand-in app
// server (stubs/server) recognises tokens of that form. Apps declare it in the manifest, as with the SDK.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LoginActivity extends Activity {

	public static final String TOKEN_PREFIX = "standin-token-";
	public static final String EXTRA_ACCESS_TOKEN = "com.facebook.standin.ACCESS_TOKEN";
	static final String USER_ID = "100000000000001";
	static final String USER_NAME = "Stand-in User";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN, TOKEN_PREFIX + USER_ID));
		finish();
	}
}

// Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (served by no registry). Facebook is a
// sign-in service and is not rebuilt: nothing is asked of any outside host and no token is cached.
// openForRead starts the stand-in LoginActivity for result; the activity hands the result to
// onActivityResult, which opens the session (OPENED) with the token "standin-token-<user id>" the screen
// returned, or closes it (CLOSED_LOGIN_FAILED) when the screen gave none.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session sActiveSession;

	private SessionState m_State = SessionState.CREATED;
	private String m_AccessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		final Activity m_Activity;

		public OpenRequest(Activity activity) {
			m_Activity = activity;
		}

		// The stand-in has one way to log in and no permission screen: these settings change nothing.
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public SessionState getState() {
		return m_State;
	}

	public String getAccessToken() {
		return m_AccessToken;
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		m_AccessToken = accessToken.m_Token;
		m_State = SessionState.OPENED;
		callback.call(this, m_State, null);
	}

	public void openForRead(OpenRequest openRequest) {
		m_State = SessionState.OPENING;
		openRequest.m_Activity.startActivityForResult(new Intent(openRequest.m_Activity, LoginActivity.class),
				DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (m_State != SessionState.OPENING || requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE)
			return false;
		m_AccessToken = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN) : null;
		m_State = m_AccessToken != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
		return true;
	}

	public void closeAndClearTokenInformation() {
		m_AccessToken = null;
		m_State = SessionState.CLOSED;
	}
}

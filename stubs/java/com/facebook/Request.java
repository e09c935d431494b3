// Stand-in for com.facebook.Request of the Facebook Android SDK 3.x (served by no registry): only the /me
// request. Nothing is asked of any outside host: the user is read from the session's stand-in token
// ("standin-token-<user id>", see LoginActivity), and the callback runs later on the main thread, as the
// SDK's executeAsync does.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private final Session m_Session;
	private final GraphUserCallback m_Callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		m_Session = session;
		m_Callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		final String token = m_Session.getAccessToken();
		final GraphUser user = token == null || !token.startsWith(LoginActivity.TOKEN_PREFIX) ? null : new GraphUser() {
			@Override
			public String getId() {
				return token.substring(LoginActivity.TOKEN_PREFIX.length());
			}

			@Override
			public String getName() {
				return LoginActivity.USER_NAME;
			}
		};
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				m_Callback.onCompleted(user, new Response());
			}
		});
	}
}

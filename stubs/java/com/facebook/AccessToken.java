// Stand-in for com.facebook.AccessToken of the Facebook Android SDK 3.x (served by no registry): holds the token
// string only; the stand-in's tokens never expire and carry no permissions.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {

	final String m_Token;

	private AccessToken(String token) {
		m_Token = token;
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken);
	}
}

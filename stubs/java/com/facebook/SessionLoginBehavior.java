// Stand-in for com.facebook.SessionLoginBehavior of the Facebook Android SDK 3.x (served by no registry); the
// stand-in has a single way to log in (see Session).
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}

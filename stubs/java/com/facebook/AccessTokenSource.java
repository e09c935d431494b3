// Stand-in for com.facebook.AccessTokenSource of the Facebook Android SDK 3.x (served by no registry).
package com.facebook;

public enum AccessTokenSource {
	WEB_VIEW
}

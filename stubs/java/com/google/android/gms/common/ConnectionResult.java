// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (served by no registry).
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}

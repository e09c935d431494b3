// Stand-in for com.tapstream.sdk.Config of the Tapstream Android SDK (analytics, served by no registry): the
// caller sets nothing in it.
package com.tapstream.sdk;

public class Config {
}

// Stand-in for com.facebook.Response of the Facebook Android SDK 3.x (served by no registry): the stand-in's
// requests never fail, so a response carries nothing beyond the user handed to the callback.
package com.facebook;

public class Response {
}

// Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x (served by no registry): the /me
// user the stand-in's Request hands back.
package com.facebook.model;

public interface GraphUser {

	String getId();

	String getName();
}

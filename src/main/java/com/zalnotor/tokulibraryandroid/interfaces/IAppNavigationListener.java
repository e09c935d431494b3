/*
 * Listener contract for navigation requests: a caller, optionally with extra navigation info,
 * raises a navigation described by a combinable set of enum flags.
 */
package com.zalnotor.tokulibraryandroid.interfaces;

import java.util.EnumSet;

public interface IAppNavigationListener<T>
{
	public enum ENavigationFlag {
		ADD_TO_BACK_STACK,
		DOWN_NAVIGATION,
		UP_NAVIGATION,
		HORIZONTAL_NAVIGATION,
		HOME_NAVIGATION,
		REPLACE_ALL_FRAGMENTS_NAVIGATION,
		HIDE_ADDING_FRAGMENT
	}
	
	public void onNavigationRaised(T caller, EnumSet<ENavigationFlag> flags);
	public void onNavigationRaised(EnumSet<ENavigationFlag> flags);
	public void onNavigationRaised(T caller, EnumSet<ENavigationFlag> flags, Object additionalNavInfo);
}

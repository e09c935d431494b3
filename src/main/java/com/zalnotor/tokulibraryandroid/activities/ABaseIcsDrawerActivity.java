package com.zalnotor.tokulibraryandroid.activities;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.SparseArray;
import android.view.MenuItem;

import com.zalnotor.tokulibraryandroid.activities.fragments.IDrawerHelperFragment;
import com.zalnotor.tokulibraryandroid.interfaces.IAppNavigationListener;

import java.util.EnumSet;

/**
 * Drawer activity on ABaseActivity that uses platform Fragments rather than support fragments.
 * TargetApi only marks it for API 14 for lint.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class ABaseIcsDrawerActivity extends ABaseActivity implements IAppNavigationListener<Fragment>{
	//================================================================================
	// ABaseIcsDrawerActivity
	// extends ABaseActivity and implements IAppNavigationListener<Fragment>
	//
	// Base activity for app, with ICS drawer implementation.
	// All methods delegate to DrawerActivityCore.
	//================================================================================
    
	private DrawerActivityCore aDrawerHelper = new DrawerActivityCore(this);
    
    //in this way, we are independent from drawer architecture specific in subclass
    protected abstract DrawerLayout getDrawerLayout();
    protected abstract ActionBarDrawerToggle getDrawerToggle();
    protected abstract int getDrawerFragmentId();
    protected void setActionBarTitle(String title){
    	aDrawerHelper.setActionBarTitle(title);
    }

	/**
	 * Fragment currently shown in the container. aDownNavigationMap keys fragments by int for down
	 * navigation.
	 */
	protected Fragment aCurrentlyDisplayedFragment;
	// map of fragments for down navigation
	protected SparseArray<Fragment> aDownNavigationMap = new SparseArray<Fragment>();
    
	@Override
	public void onNavigationRaised(EnumSet<ENavigationFlag> navigationFlags){
		aDrawerHelper.onNavigationRaised(navigationFlags);
	}
	
	@Override
	public void onNavigationRaised(Fragment switchToFragment, EnumSet<ENavigationFlag> navigationFlags){
		// Any Fragment passed here must implement IDrawerHelperFragment, or the cast throws
		// ClassCastException.
		aDrawerHelper.onNavigationRaised((IDrawerHelperFragment)switchToFragment, navigationFlags);
	}
	
	@Override
	public void onNavigationRaised(Fragment switchToFragment, EnumSet<ENavigationFlag> navigationFlags, Object tag){
		// Same cast rule as the two-argument overload.
		aDrawerHelper.onNavigationRaised((IDrawerHelperFragment)switchToFragment, navigationFlags, tag);
	}
 
	@Override
	public void onBackPressed() {
		aDrawerHelper.onBackPressed();
	}
	
	//onBackPressed is supposed to be called only by DrawerHelper
	public void onBackPressedSuper(){
		// Calls the platform handler directly. Calling onBackPressed here would route back into
		// the helper.
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return aDrawerHelper.onOptionsItemSelected(item);
	}
	
	//onOptionsIemSelected is supposed to be called only by DrawerHelper
	public boolean onOptionsItemSelectedSuper(MenuItem item) {
		// Calls the platform handler directly. Calling onOptionsItemSelected here would route back
		// into the helper.
		return super.onOptionsItemSelected(item);
	}
	
	protected int getFragmentContainerId(){
		return aDrawerHelper.getFragmentContainerId();
	}
	
	//change up and back buttons:
	protected void changeToUpButton(){
		aDrawerHelper.changeToUpButton();
	}
	protected void changeToMenuButton(){
		aDrawerHelper.changeToMenuButton();
	}
}

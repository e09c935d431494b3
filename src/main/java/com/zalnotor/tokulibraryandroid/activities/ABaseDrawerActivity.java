package com.zalnotor.tokulibraryandroid.activities;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.SparseArray;
import android.view.MenuItem;

import com.zalnotor.tokulibraryandroid.activities.fragments.ABaseFragment;
import com.zalnotor.tokulibraryandroid.interfaces.IAppNavigationListener;

import java.util.EnumSet;

/**
 * Drawer activity built on ABaseActionBarActivity. Navigation, back and menu handling are all
 * forwarded to a DrawerActivityCore constructed with this.
 */
public abstract class ABaseDrawerActivity extends ABaseActionBarActivity implements IAppNavigationListener<ABaseFragment>{
	//================================================================================
	// ABaseDrawerActivity
	// extends ABaseActionBarActivity and implements IAppNavigationListener<ABaseFragment>
	//
	// Common activity parent for all other activities with Drawer.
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
	protected ABaseFragment aCurrentlyDisplayedFragment;
	// map of fragments for down navigation, the same instance aDrawerHelper fills (set in its constructor)
	protected SparseArray<ABaseFragment> aDownNavigationMap;
	
	@Override
	public void onNavigationRaised(EnumSet<ENavigationFlag> navigationFlags){
		aDrawerHelper.onNavigationRaised(navigationFlags);
	}

	@Override
	public void onNavigationRaised(ABaseFragment switchToFragment, EnumSet<ENavigationFlag> navigationFlags){
		aDrawerHelper.onNavigationRaised(switchToFragment, navigationFlags);
	}
	
	@Override
	public void onNavigationRaised(ABaseFragment switchToFragment, EnumSet<ENavigationFlag> navigationFlags, Object tag){
		aDrawerHelper.onNavigationRaised(switchToFragment, navigationFlags, tag);
	}
	
	@Override
	public void onBackPressed() {
		// Never calls super. The default back handling is reachable only through
		// onBackPressedSuper.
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
		// Never calls super. The default menu handling is reachable only through
		// onOptionsItemSelectedSuper.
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

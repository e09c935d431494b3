/*
 * Tests drawer navigation on two activity variants, both built on the same hand-made DrawerLayout.
 * One uses support fragments and the support action bar, the other uses platform fragments and the
 * platform action bar. Each test raises navigations through onNavigationRaised with a set of
 * ENavigationFlag values. It then idles the main looper so the resulting fragment work takes
 * effect. Finally it checks which pages are hidden or removed, the action bar title, the toggle's
 * drawer indicator, the drawer lock mode and the down-navigation map.
 */
package com.zalnotor.tokulibraryandroid.activities;

import static com.zalnotor.tokulibraryandroid.interfaces.IAppNavigationListener.ENavigationFlag.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.activities.fragments.ABaseFragment;
import com.zalnotor.tokulibraryandroid.activities.fragments.ABaseHoneycombFragment;
import com.zalnotor.tokulibraryandroid.interfaces.IAppNavigationListener.ENavigationFlag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.EnumSet;

/** Drawer navigation through DrawerActivityCore, on support (v7) and platform (ICS) fragments. */
@RunWith(RobolectricTestRunner.class)
public class DrawerActivitiesTest {
	/**
	 * Id of the drawer frame; both activities also return it from getDrawerFragmentId.
	 */
	private static final int DRAWER_ID = 0x00ABCDEF;

	/** A drawer layout with the library's content_frame and one start drawer. */
	static DrawerLayout drawerLayout(Activity activity) {
		DrawerLayout layout = new DrawerLayout(activity);
		FrameLayout content = new FrameLayout(activity);
		content.setId(R.id.content_frame);
		layout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout drawer = new FrameLayout(activity);
		drawer.setId(DRAWER_ID);
		// DrawerLayout treats a child as a drawer only when its layout gravity is set.
		// Gravity.START is also the side whose lock mode the tests read.
		layout.addView(drawer, new DrawerLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
		// The layout is set as the content view here, so the calling onCreate can build its toggle
		// on it right afterwards.
		activity.setContentView(layout);
		return layout;
	}

	public static class V7DrawerActivity extends ABaseDrawerActivity {
		DrawerLayout aLayout;
		ActionBarDrawerToggle aToggle;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			aLayout = drawerLayout(this);
			// The toggle needs the finished DrawerLayout, so it is built after drawerLayout. The
			// two string ids are its open and close content descriptions.
			aToggle = new ActionBarDrawerToggle(this, aLayout, R.string.ok, R.string.close_text);
		}
		@Override protected DrawerLayout getDrawerLayout() { return aLayout; }
		@Override protected ActionBarDrawerToggle getDrawerToggle() { return aToggle; }
		@Override protected int getDrawerFragmentId() { return DRAWER_ID; }
	}

	public static class IcsDrawerActivity extends ABaseIcsDrawerActivity {
		DrawerLayout aLayout;
		ActionBarDrawerToggle aToggle;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			aLayout = drawerLayout(this);
			aToggle = new ActionBarDrawerToggle(this, aLayout, R.string.ok, R.string.close_text);
		}
		@Override protected DrawerLayout getDrawerLayout() { return aLayout; }
		@Override protected ActionBarDrawerToggle getDrawerToggle() { return aToggle; }
		@Override protected int getDrawerFragmentId() { return DRAWER_ID; }
	}

	public static class Page extends ABaseFragment {
		String aTitle;
		/**
		 * Returned from onBackPressed. A test sets it to false to keep the page when back is
		 * pressed.
		 */
		boolean aLetsBackThrough = true;
		@Override public String getFragmentsTitleToSet(Resources res) { return aTitle; }
		@Override public boolean onBackPressed() { return aLetsBackThrough; }
	}

	public static class PlatformPage extends ABaseHoneycombFragment {
		String aTitle;
		@Override public String getFragmentsTitleToSet(Resources res) { return aTitle; }
	}

	private static Page page(String title) {
		Page page = new Page();
		page.aTitle = title;
		return page;
	}

	/**
	 * Runs the tasks queued on the main looper, so navigation work posted there has taken effect
	 * before the asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home page shown, then Details reached by down navigation with a back stack entry. */
	private static V7DrawerActivity atDetails(Page home, Page details) {
		V7DrawerActivity activity = Robolectric.buildActivity(V7DrawerActivity.class).setup().get();
		// The first page replaces whatever is shown. The second goes down from it and adds one
		// back stack entry, leaving Home hidden beneath.
		activity.onNavigationRaised(home, EnumSet.of(REPLACE_ALL_FRAGMENTS_NAVIGATION));
		idle();
		activity.onNavigationRaised(details, EnumSet.of(DOWN_NAVIGATION, ADD_TO_BACK_STACK));
		idle();
		return activity;
	}

	@Test
	public void downNavigationHidesThePageAndUpButtonBringsItBack() {
		Page home = page("Home"), details = page("Details");
		V7DrawerActivity activity = atDetails(home, details);
		// While a down navigation is active, the drawer is locked closed and the drawer indicator
		// is turned off. The hidden Home page is kept under key 1 of aDownNavigationMap.
		assertTrue(home.isHidden());
		assertEquals("Details", activity.getSupportActionBar().getTitle());
		assertFalse(activity.aToggle.isDrawerIndicatorEnabled());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.aLayout.getDrawerLockMode(Gravity.START));
		assertEquals(home, activity.aDownNavigationMap.get(1));

		// A menu item with android.R.id.home stands for the action bar's Up button. It removes
		// Details and shows Home again. It also undoes the lock, the indicator change and the map
		// entry.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle();
		assertFalse(home.isHidden());
		assertFalse(details.isAdded());
		assertEquals("Home", activity.getSupportActionBar().getTitle());
		assertTrue(activity.aToggle.isDrawerIndicatorEnabled());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.aLayout.getDrawerLockMode(Gravity.START));
		assertEquals(0, activity.aDownNavigationMap.size());
	}

	@Test
	public void homeAfterHorizontalNavigationOnlyShowsTheFirstPageAgain() {
		V7DrawerActivity activity = Robolectric.buildActivity(V7DrawerActivity.class).setup().get();
		Page home = page("Home"), other = page("Other");
		activity.onNavigationRaised(home, EnumSet.of(REPLACE_ALL_FRAGMENTS_NAVIGATION));
		idle();
		// Horizontal navigation with a back stack entry is followed by HOME_NAVIGATION with no
		// page. Home is shown again and Other is removed.
		activity.onNavigationRaised(other, EnumSet.of(HORIZONTAL_NAVIGATION, ADD_TO_BACK_STACK));
		idle();
		activity.onNavigationRaised(EnumSet.of(HOME_NAVIGATION));
		idle();
		assertFalse(home.isHidden());
		assertFalse(other.isAdded());
		assertEquals("Home", activity.getSupportActionBar().getTitle());
	}

	@Test
	public void backIsVetoedByThePageThenPopsTheDownNavigation() {
		Page home = page("Home"), details = page("Details");
		V7DrawerActivity activity = atDetails(home, details);
		// With the page returning false, back does nothing: the page stays and the back stack
		// still holds its one entry.
		details.aLetsBackThrough = false;
		activity.onBackPressed();
		assertTrue(details.isAdded());
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

		details.aLetsBackThrough = true;
		// Once the page lets back through, back pops the down navigation instead of finishing the
		// activity.
		activity.onBackPressed();
		assertFalse(details.isAdded());
		assertFalse(home.isHidden());
		assertEquals(0, activity.aDownNavigationMap.size());
		assertTrue(activity.aToggle.isDrawerIndicatorEnabled());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backClosesAnOpenDrawerBeforeLeaving() {
		V7DrawerActivity activity = Robolectric.buildActivity(V7DrawerActivity.class).setup().get();
		activity.onNavigationRaised(page("Home"), EnumSet.of(REPLACE_ALL_FRAGMENTS_NAVIGATION));
		idle();
		// With the drawer open, back does not finish the activity. With the drawer closed and no
		// back stack entry, it does.
		activity.aLayout.openDrawer(Gravity.START, false);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		activity.aLayout.closeDrawer(Gravity.START, false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void navigationNeedsExactlyOneKindAndSomewhereToGoHome() {
		V7DrawerActivity activity = Robolectric.buildActivity(V7DrawerActivity.class).setup().get();
		// Four cases are rejected: null flags, no flags, two navigation kinds at once, and
		// HOME_NAVIGATION before any page has been shown.
		assertThrows(IllegalStateException.class, () -> activity.onNavigationRaised(page("A"), null));
		assertThrows(IllegalStateException.class, () -> activity.onNavigationRaised(page("A"), EnumSet.noneOf(ENavigationFlag.class)));
		assertThrows(IllegalStateException.class, () -> activity.onNavigationRaised(page("A"), EnumSet.of(DOWN_NAVIGATION, UP_NAVIGATION)));
		assertThrows(IllegalStateException.class, () -> activity.onNavigationRaised(EnumSet.of(HOME_NAVIGATION)));
	}

	@Test
	public void icsDrawerNavigatesPlatformFragmentsDownWithoutBackStackAndHome() {
		IcsDrawerActivity activity = Robolectric.buildActivity(IcsDrawerActivity.class).setup().get();
		PlatformPage home = new PlatformPage(), details = new PlatformPage();
		home.aTitle = "Home";
		details.aTitle = "Details";
		activity.onNavigationRaised(home, EnumSet.of(REPLACE_ALL_FRAGMENTS_NAVIGATION));
		idle();
		// DOWN_NAVIGATION without ADD_TO_BACK_STACK still hides Home and turns off the indicator.
		// A later HOME_NAVIGATION removes Details and restores both.
		activity.onNavigationRaised(details, EnumSet.of(DOWN_NAVIGATION));
		idle();
		assertTrue(home.isHidden());
		assertEquals("Details", activity.getActionBar().getTitle());
		assertFalse(activity.aToggle.isDrawerIndicatorEnabled());

		activity.onNavigationRaised(EnumSet.of(HOME_NAVIGATION));
		idle();
		assertFalse(home.isHidden());
		assertFalse(details.isAdded());
		assertEquals("Home", activity.getActionBar().getTitle());
		assertTrue(activity.aToggle.isDrawerIndicatorEnabled());
	}
}

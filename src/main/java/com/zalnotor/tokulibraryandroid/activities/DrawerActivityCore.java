/*
 * Keeps drawer-based fragment navigation for two kinds of host activity, one built on the support
 * libraries and one on the platform fragment API, behind a single set of calls. Each private
 * helper switches on the implementation chosen in the constructor and forwards to the matching
 * activity, while private adapter types wrap either fragment manager and transaction behind one
 * interface. onNavigationRaised builds one transaction per call from a set of navigation flags,
 * records each down navigation in a map keyed by back stack depth, and swaps the toolbar between
 * the drawer menu icon and an up arrow. onBackPressed and onOptionsItemSelected read and trim that
 * same map and the current fragment field.
 */
package com.zalnotor.tokulibraryandroid.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.zalnotor.tokulibraryandroid.R;
import com.zalnotor.tokulibraryandroid.activities.fragments.ABaseFragment;
import com.zalnotor.tokulibraryandroid.activities.fragments.IDrawerHelperFragment;
import com.zalnotor.tokulibraryandroid.interfaces.IAppNavigationListener;
import com.zalnotor.tokulibraryandroid.interfaces.IAppNavigationListener.ENavigationFlag;
import com.zalnotor.tokulibraryandroid.views.ViewUtils;

import java.util.EnumSet;

/**
 * Class that is somewhat a helper to DrawerActivities to simplify navigation.
 */
class DrawerActivityCore {
   /**
    * Fixed by whichever constructor ran, so every switch below reaches one of its two cases and
    * the default null or -1 results are never returned.
    */
   private final EDrawerImplementation aDrawerImplementation;
   /**
    * Fragment made current by the last navigation; null until then, and null makes back and up
    * presses proceed without asking a fragment.
    */
   protected IDrawerHelperFragment aCurrentlyDisplayedFragment;
   /**
    * Maps a back stack count to the fragment hidden by a down navigation. The key is the count
    * before that transaction plus one, which equals the count once a back-stacked down transaction
    * has committed. SparseArray keeps keys ascending, so the last key belongs to the most recent
    * down navigation.
    */
   protected SparseArray<IDrawerHelperFragment> aDownNavigationMap;
   private ABaseDrawerActivity aBaseDrawerActivity;
   private ABaseIcsDrawerActivity aBaseIcsDrawerActivity;
   /**
    * Used only to reach the input method service when hiding the soft keyboard.
    */
   private Context aActivityContext;
   /**
    * Fragment added by a down or horizontal navigation without ADD_TO_BACK_STACK; a back press
    * cannot pop it, so it is removed explicitly by the next navigation or back press.
    */
   private IDrawerHelperFragment aFragmentNotAddedToBackStack;

   /**
    * Support-library host: aBaseIcsDrawerActivity stays null, which onOptionsItemSelected relies
    * on to pick the host.
    */
   public DrawerActivityCore(ABaseDrawerActivity baseDrawerActivity) {
      aBaseDrawerActivity = baseDrawerActivity;
      aDrawerImplementation = EDrawerImplementation.APP_COMPAT_V7;
      aActivityContext = baseDrawerActivity.getActivityContext();
      init();
   }

   /**
    * Platform-fragment host: aBaseDrawerActivity stays null.
    */
   public DrawerActivityCore(ABaseIcsDrawerActivity baseIcsDrawerActivity) {
      aBaseIcsDrawerActivity = baseIcsDrawerActivity;
      aDrawerImplementation = EDrawerImplementation.ICE_CREAM_SANDWICH;
      aActivityContext = baseIcsDrawerActivity.getActivityContext();
      init();
   }

   private void init() {
      // The map must exist before setDownNavigationMap hands it to the host activity.
      aDownNavigationMap = new SparseArray<IDrawerHelperFragment>();
      setDownNavigationMap(aDownNavigationMap);

   }

   /**
    * Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
    * otherwise, so callers cannot assume the toolbar changed before they continue.
    */
   private void runOnUiThread(Runnable runnable) {
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            aBaseDrawerActivity.runOnUiThread(runnable);
            break;
         case ICE_CREAM_SANDWICH:
            aBaseIcsDrawerActivity.runOnUiThread(runnable);
            break;
      }
   }

   private View findViewById(int viewId) {
      View view = null;
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            view = aBaseDrawerActivity.findViewById(viewId);
            break;
         case ICE_CREAM_SANDWICH:
            view = aBaseIcsDrawerActivity.findViewById(viewId);
            break;
      }
      return view;
   }

   private ActionBarDrawerToggle getDrawerToggle() {
      ActionBarDrawerToggle drawerToggle = null;
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            drawerToggle = aBaseDrawerActivity.getDrawerToggle();
            break;
         case ICE_CREAM_SANDWICH:
            drawerToggle = aBaseIcsDrawerActivity.getDrawerToggle();
            break;
      }
      return drawerToggle;
   }

   private DrawerLayout getDrawerLayout() {
      DrawerLayout drawerLayout = null;
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            drawerLayout = aBaseDrawerActivity.getDrawerLayout();
            break;
         case ICE_CREAM_SANDWICH:
            drawerLayout = aBaseIcsDrawerActivity.getDrawerLayout();
            break;
      }
      return drawerLayout;
   }

   /**
    * The id is that of the drawer's own fragment view, used by isDrawerVisible to ask the
    * DrawerLayout about that child.
    */
   private int getDrawerFragmentId() {
      int drawerFragmentId = -1;
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            drawerFragmentId = aBaseDrawerActivity.getDrawerFragmentId();
            break;
         case ICE_CREAM_SANDWICH:
            drawerFragmentId = aBaseIcsDrawerActivity.getDrawerFragmentId();
            break;
      }
      return drawerFragmentId;
   }

   private boolean isDrawerVisible() {
      // Throws if either activity method returns null, since the result is used without a check.
      return getDrawerLayout().isDrawerVisible(findViewById(getDrawerFragmentId()));
   }

   /**
    * Changes the toolbar menu icon to a menu which opens the drawer when pressed.
    * <p/>
    * Does all the nasty APIlevel specific stuff
    */
   void changeToMenuButton() {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // With the indicator on, the toggle shows the menu icon and handles home presses
            // itself in onOptionsItemSelected.
            getDrawerToggle().setDrawerIndicatorEnabled(true);
            // The layout is looked up under the window's content view via ViewUtils rather than
            // taken from getDrawerLayout.
            DrawerLayout drawerLayout = ViewUtils.getFirstViewByType((ViewGroup)findViewById(android.R.id.content), DrawerLayout.class);
            // Unlocking lets the user swipe the drawer open again after changeToUpButton locked
            // it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
         }
      });
   }

   /**
    * Changes the upper left menu to a UP-navigation.
    * <p/>
    * Does all the nasty APIlevel specific stuff
    */
   void changeToUpButton() {
      runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                          // With the indicator off, the toggle no longer consumes home presses, so
                          // onOptionsItemSelected can turn them into up navigation.
                          getDrawerToggle().setDrawerIndicatorEnabled(false);
                          DrawerLayout drawerLayout = ViewUtils.getFirstViewByType((ViewGroup)findViewById(android.R.id.content), DrawerLayout.class);
                          // Locked closed, the drawer cannot be swiped open while a child screen
                          // is shown.
                          drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                       }
                    }
      );
   }

   int getFragmentContainerId() {
      return R.id.content_frame;
   }

   /**
    * The title is applied on the UI thread, possibly after the caller's transaction is committed.
    */
   void setActionBarTitle(final String title) {
      runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                          switch (aDrawerImplementation) {
                             case APP_COMPAT_V7:
                                aBaseDrawerActivity.getSupportActionBar().setTitle(title);
                                break;
                             case ICE_CREAM_SANDWICH:
                                aBaseIcsDrawerActivity.getActionBar().setTitle(title);
                                break;
                          }
                       }
                    }
      );
   }

   /**
    * Counts entries on the fragment manager that matches the host, support or platform.
    */
   private int getBackStackEntryCount() {
      int backStackEntryCount = -1;
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            backStackEntryCount = aBaseDrawerActivity.getSupportFragmentManager().getBackStackEntryCount();
            break;
         case ICE_CREAM_SANDWICH:
            backStackEntryCount = aBaseIcsDrawerActivity.getFragmentManager().getBackStackEntryCount();
            break;
      }

      return backStackEntryCount;
   }

   /**
    * Each call starts a new, separate transaction; onBackPressed and onNavigationRaised each
    * commit their own.
    */
   private IFragmentTransaction beginFragmentTransaction() {
      IFragmentTransaction transaction = null;
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            transaction = new FragmentTransactionV4(aBaseDrawerActivity.getSupportFragmentManager().beginTransaction());
            break;
         case ICE_CREAM_SANDWICH:
            transaction = new FragmentTransactionHoneycomb(aBaseIcsDrawerActivity.getFragmentManager().beginTransaction());
            break;
      }

      return transaction;
   }

   /**
    * A fresh wrapper around the host's current fragment manager is made on every call.
    */
   private IFragmentManager getFragmentManager() {
      IFragmentManager manager = null;
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            manager = new FragmentManagerV4(aBaseDrawerActivity.getSupportFragmentManager());
            break;
         case ICE_CREAM_SANDWICH:
            manager = new FragmentManagerHoneycomb(aBaseIcsDrawerActivity.getFragmentManager());
            break;
      }

      return manager;
   }


   /**
    * Mirrors the current fragment into the host's field; the cast throws ClassCastException if the
    * fragment is not of the host's fragment type.
    */
   private void setCurrentlyDisplayedFragment(IDrawerHelperFragment fragment) {
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            aBaseDrawerActivity.aCurrentlyDisplayedFragment = (ABaseFragment)fragment;
            break;
         case ICE_CREAM_SANDWICH:
            aBaseIcsDrawerActivity.aCurrentlyDisplayedFragment = (Fragment)fragment;
            break;
      }
   }

   @SuppressWarnings("unchecked")
   private void setDownNavigationMap(SparseArray<? extends IDrawerHelperFragment> downNavigationMap) {
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            aBaseDrawerActivity.aDownNavigationMap = (SparseArray)downNavigationMap;
            break;
         case ICE_CREAM_SANDWICH: {
            int srcSize = downNavigationMap.size();
            SparseArray<Fragment> icsDownNavigationMap = new SparseArray<Fragment>(srcSize);
            for (int i = 0; i < srcSize; i++) {
               icsDownNavigationMap.append(i, (Fragment)downNavigationMap.valueAt(i));
            }
            aBaseIcsDrawerActivity.aDownNavigationMap = icsDownNavigationMap;
            break;
         }
      }
   }

   boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      // When the drawer indicator is enabled, the toggle consumes the home press to open or close
      // the drawer and nothing else runs.
      if (getDrawerToggle().onOptionsItemSelected(item)) {
         result = true;
      } else {
         // A home press becomes up navigation when no fragment is current or the current
         // fragment's onUpButtonPressed returns true; EnumSet.of gives a mutable set, which the up
         // branch may rewrite to HOME_NAVIGATION.
         if (item.getItemId() == android.R.id.home && ((aCurrentlyDisplayedFragment != null && aCurrentlyDisplayedFragment.onUpButtonPressed()) || aCurrentlyDisplayedFragment == null)) {
            onNavigationRaised(EnumSet.of(ENavigationFlag.UP_NAVIGATION));
         }
         // The host's super handling always runs on this path and its answer is returned, even
         // after up navigation was raised.
         result = aBaseDrawerActivity != null ? aBaseDrawerActivity.onOptionsItemSelectedSuper(item) : aBaseIcsDrawerActivity.onOptionsItemSelectedSuper(item);
      }
      return result;
   }

   void onBackPressed() {
      // Nothing happens unless there is no current fragment or its onBackPressed returns true.
      if ((aCurrentlyDisplayedFragment != null && aCurrentlyDisplayedFragment.onBackPressed()) || aCurrentlyDisplayedFragment == null) {
         if (aDownNavigationMap.size() > 0) {
            // Last key means the newest down navigation. Example: a down step raised at count 2
            // stored key 3; with the stack at 3 the back press is about to pop that step, so its
            // entry is dropped.
            int lastDownNavigationIndex = aDownNavigationMap.keyAt(aDownNavigationMap.size() - 1);
            if (getBackStackEntryCount() == lastDownNavigationIndex) {
               aDownNavigationMap.remove(lastDownNavigationIndex);
            }
         }
         // An open drawer is closed instead of going back; otherwise the host's own back handling
         // runs.
         if (isDrawerVisible()) {
            getDrawerLayout().closeDrawers();
         } else {
            onBackPressedSuper();
         }
         // A fragment added without a back stack entry would survive the pop, so it is removed in
         // a separate transaction here.
         if (aFragmentNotAddedToBackStack != null) {
            IFragmentTransaction fragmentTransaction = beginFragmentTransaction();
            fragmentTransaction.remove(aFragmentNotAddedToBackStack);
            fragmentTransaction.commit();
            aFragmentNotAddedToBackStack = null;
         }
         // Back at the bottom of the stack, the toolbar shows the drawer menu icon again.
         if (getBackStackEntryCount() == 0) {
            changeToMenuButton();
         }
      }
   }

   private void onBackPressedSuper() {
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            aBaseDrawerActivity.onBackPressedSuper();
            break;
         case ICE_CREAM_SANDWICH:
            aBaseIcsDrawerActivity.onBackPressedSuper();
            break;
      }
   }

   private View getCurrentFocus() {
      View currentFocus = null;
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            currentFocus = aBaseDrawerActivity.getCurrentFocus();
            break;
         case ICE_CREAM_SANDWICH:
            currentFocus = aBaseIcsDrawerActivity.getCurrentFocus();
            break;
      }
      return currentFocus;
   }

   private Resources getResources() {
      Resources resources = null;
      switch (aDrawerImplementation) {
         case APP_COMPAT_V7:
            resources = aBaseDrawerActivity.getResources();
            break;
         case ICE_CREAM_SANDWICH:
            resources = aBaseIcsDrawerActivity.getResources();
            break;
      }
      return resources;
   }

   /**
    * Shorthand for navigations that bring their own target, such as up and home, which pick the
    * fragment to show from the map or the container.
    */
   void onNavigationRaised(EnumSet<IAppNavigationListener.ENavigationFlag> navigationFlags) {
      onNavigationRaised(null, navigationFlags);
   }

   void onNavigationRaised(final IDrawerHelperFragment switchToFragment, EnumSet<IAppNavigationListener.ENavigationFlag> navigationFlags) {
      onNavigationRaised(switchToFragment, navigationFlags, null);
   }

   /**
    * The tag is only passed along when up navigation falls back to home.
    */
   void onNavigationRaised(IDrawerHelperFragment switchToFragment, EnumSet<IAppNavigationListener.ENavigationFlag> navigationFlags, final Object tag) {
      // An empty set passes this check but is rejected by the flag test below, since no flag is
      // then set.
      if (navigationFlags == null) {
         throw new IllegalStateException("EnumSet for navigation flags cannot be null or empty!");
      }
      boolean downNavigationRaised = false;
      boolean upNavigationRaised = false;
      boolean horizontalNavigationRaised = false;
      boolean replaceAllNavigationRaised = false;
      boolean homeNavigationRaised = false;


      if (navigationFlags.contains(ENavigationFlag.DOWN_NAVIGATION)) {
         downNavigationRaised = true;
      }
      if (navigationFlags.contains(ENavigationFlag.UP_NAVIGATION)) {
         upNavigationRaised = true;
      }
      if (navigationFlags.contains(ENavigationFlag.HORIZONTAL_NAVIGATION)) {
         horizontalNavigationRaised = true;
      }
      if (navigationFlags.contains(ENavigationFlag.HOME_NAVIGATION)) {
         homeNavigationRaised = true;
      }
      if (navigationFlags.contains(ENavigationFlag.REPLACE_ALL_FRAGMENTS_NAVIGATION)) {
         replaceAllNavigationRaised = true;
      }
      // The chained XOR holds when an odd number of the five flags are present. Example:
      // {DOWN_NAVIGATION, ADD_TO_BACK_STACK} passes with one, while {DOWN_NAVIGATION,
      // UP_NAVIGATION} gives false and throws.
      if (!(downNavigationRaised ^ upNavigationRaised ^ horizontalNavigationRaised ^ replaceAllNavigationRaised ^ homeNavigationRaised)) {
         throw new IllegalStateException("The navigationFlags set MUST contain one AND ONLY ONE! of the following flags: " +
                                                 "\t\t\t\t\t\t DOWN_NAVIGATION, UP_NAVIGATION, HORIZONTAL_NAVIGATION, REPLACE_NAVIGATION, HOME_NAVIGATION");
      }

      // Home navigation needs either back stack entries or recorded down steps to return from.
      if (homeNavigationRaised && getBackStackEntryCount() == 0 && aDownNavigationMap.size() == 0) {
         throw new IllegalStateException(
                 "HOME_NAVIGATION was triggered while there is no backstack entries, as well as no down navigation entries in aDownNavigationMap. " +
                         "There is some error which causes (most probably) a multiple home navigations at one point in time.");
      }
      // Hides the soft keyboard of the focused view so it does not stay open over the next screen.
      if (getCurrentFocus() != null) {
         InputMethodManager inputMethodManager = (InputMethodManager)aActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
         inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
      }
      IFragmentTransaction fragmentTransaction = beginFragmentTransaction();

      // The pending fragment from an earlier navigation without a back stack is removed in this
      // same transaction.
      if (aFragmentNotAddedToBackStack != null) {
         fragmentTransaction.remove(aFragmentNotAddedToBackStack);
         aFragmentNotAddedToBackStack = null;
      }

      if (navigationFlags != null) {
         if (navigationFlags.contains(ENavigationFlag.DOWN_NAVIGATION)) {
            // The fragment now in the container is hidden rather than removed, so up navigation
            // can show it again; a null result reaches hide and its cast unchanged.
            IDrawerHelperFragment currentFragment = getFragmentManager().findFragmentById(getFragmentContainerId());
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.hide(currentFragment);
            // The inner check repeats the outer condition, so a down step always switches to the
            // up arrow.
            fragmentTransaction.add(getFragmentContainerId(), switchToFragment);
            if (navigationFlags.contains(ENavigationFlag.DOWN_NAVIGATION)) {
               changeToUpButton();
            }
            // Read before commit, so the key is the current count plus one. Example: count 0 gives
            // key 1, matching the count of 1 after a back-stacked commit.
            aDownNavigationMap.put(getBackStackEntryCount() + 1, currentFragment);
         } else if (navigationFlags.contains(ENavigationFlag.HORIZONTAL_NAVIGATION)) {
            // Horizontal navigation hides and adds like down navigation but records nothing in the
            // map and leaves the toolbar icon as it is.
            IDrawerHelperFragment currentFragment = getFragmentManager().findFragmentById(getFragmentContainerId());
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.add(getFragmentContainerId(), switchToFragment);
         } else if (navigationFlags.contains(ENavigationFlag.UP_NAVIGATION)) {
            // With no down step to return to, up becomes home navigation by rewriting the caller's
            // set in place and recursing; the return skips the rest of this call.
            if (aDownNavigationMap.size() == 0) {
               navigationFlags.remove(ENavigationFlag.UP_NAVIGATION);
               navigationFlags.add(ENavigationFlag.HOME_NAVIGATION);
               onNavigationRaised(switchToFragment, navigationFlags, tag);
               return;
            }
            // Pops until the stack is below the newest key. Example: key 3 with count 4 pops to 3,
            // then to 2, and stops. Keys are at least 1, so each pop that the loop asks for has an
            // entry to remove.
            int lastDownNavigationIndex = aDownNavigationMap.keyAt(aDownNavigationMap.size() - 1);
            while (getBackStackEntryCount() >= lastDownNavigationIndex) {
               getFragmentManager().popBackStackImmediate();
            }
            // The fragment hidden by that down step is shown and becomes the target, so the
            // current fragment and title below follow it.
            fragmentTransaction.show(aDownNavigationMap.get(lastDownNavigationIndex));
            switchToFragment = aDownNavigationMap.get(lastDownNavigationIndex);
            aDownNavigationMap.remove(lastDownNavigationIndex);
            // The arrow stays while older down steps remain; only the last one restores the menu
            // icon.
            if (aDownNavigationMap.size() == 0) {
               changeToMenuButton();
            }
         } else if (navigationFlags.contains(ENavigationFlag.HOME_NAVIGATION)) {
            // popBackStackImmediate returns false once nothing is left to pop, which ends the
            // loop. valueAt(0) is the entry with the lowest key, the fragment hidden by the first
            // down navigation. Without down entries, the fragment left after the pops is the home.
            while (getFragmentManager().popBackStackImmediate()) {}
            switchToFragment = aDownNavigationMap.size() > 0 ? aDownNavigationMap.valueAt(0)
                    : getFragmentManager().findFragmentById(getFragmentContainerId());
            fragmentTransaction.show(switchToFragment);
            aDownNavigationMap.clear();
            changeToMenuButton();
         } else if (navigationFlags.contains(ENavigationFlag.REPLACE_ALL_FRAGMENTS_NAVIGATION)) {
            // Replace removes every fragment in the container and adds the given one; the map and
            // toolbar icon are not touched.
            fragmentTransaction.replace(getFragmentContainerId(), switchToFragment);
         }

         // A null name adds an unnamed entry, which onBackPressed pops.
         if (navigationFlags.contains(ENavigationFlag.ADD_TO_BACK_STACK)) {
            fragmentTransaction.addToBackStack(null);
         } else {
            // Only down and horizontal targets are remembered; without a back stack entry a later
            // pop cannot remove them.
            if (switchToFragment != null && (downNavigationRaised || horizontalNavigationRaised))
               aFragmentNotAddedToBackStack = switchToFragment;
         }
         // For up and home this hides the fragment that was just shown in the same transaction.
         if (navigationFlags.contains(ENavigationFlag.HIDE_ADDING_FRAGMENT)) {
            fragmentTransaction.hide(switchToFragment);
         }
      }
      // A null target, as from replace with no fragment, keeps the previous current fragment and
      // its title.
      if (switchToFragment != null) {
         aCurrentlyDisplayedFragment = switchToFragment;
         setCurrentlyDisplayedFragment(aCurrentlyDisplayedFragment);
      }
      // Title comes from the current fragment using the host's resources and is applied on the UI
      // thread.
      if (aCurrentlyDisplayedFragment != null) {
         setActionBarTitle(aCurrentlyDisplayedFragment.getFragmentsTitleToSet(getResources()));
      }

      // Committed last, so every step above lands in one transaction; commit schedules it rather
      // than running it at once.
      fragmentTransaction.commit();
   }

   /**
    * Selects which host field and which fragment API the helpers use.
    */
   private enum EDrawerImplementation {
      APP_COMPAT_V7, ICE_CREAM_SANDWICH
   }

   /**
    * Hides the difference between the platform and support fragment managers so the navigation
    * code can be written once.
    */
   private interface IFragmentManager {
      IDrawerHelperFragment findFragmentById(int id);

      IDrawerHelperFragment findFragmentByTag(String tag);

      boolean popBackStackImmediate();

   }

   /**
    * Adapter over the platform fragment manager.
    */
   private class FragmentManagerHoneycomb implements IFragmentManager {
      private FragmentManager aFragmentManager;

      public FragmentManagerHoneycomb(FragmentManager fragmentManager) {
         aFragmentManager = fragmentManager;
      }

      @Override
      public IDrawerHelperFragment findFragmentById(int id) {
         // Casts the found fragment to IDrawerHelperFragment; a fragment that does not implement
         // it throws ClassCastException, while null passes through.
         return (IDrawerHelperFragment)aFragmentManager.findFragmentById(id);
      }

      @Override
      public IDrawerHelperFragment findFragmentByTag(String tag) {
         return (IDrawerHelperFragment)aFragmentManager.findFragmentByTag(tag);
      }

      @Override
      public boolean popBackStackImmediate() {
         return aFragmentManager.popBackStackImmediate();
      }
   }

   /**
    * Adapter over the support fragment manager, with the same casting behaviour as the platform
    * one.
    */
   private class FragmentManagerV4 implements IFragmentManager {
      private android.support.v4.app.FragmentManager aFragmentManager;

      public FragmentManagerV4(android.support.v4.app.FragmentManager fragmentManager) {
         aFragmentManager = fragmentManager;
      }

      @Override
      public IDrawerHelperFragment findFragmentById(int id) {
         return (IDrawerHelperFragment)aFragmentManager.findFragmentById(id);
      }

      @Override
      public IDrawerHelperFragment findFragmentByTag(String tag) {
         return (IDrawerHelperFragment)aFragmentManager.findFragmentByTag(tag);
      }

      @Override
      public boolean popBackStackImmediate() {
         return aFragmentManager.popBackStackImmediate();
      }

   }

   /**
    * Methods other than commit return the wrapper itself, so calls can be chained as on the
    * wrapped transaction.
    */
   private interface IFragmentTransaction {
      IFragmentTransaction add(int containerViewId, IDrawerHelperFragment fragment);

      IFragmentTransaction add(int containerViewId, IDrawerHelperFragment fragment, String tag);

      IFragmentTransaction add(IDrawerHelperFragment fragment, String tag);

      IFragmentTransaction addToBackStack(String name);

      /**
       * Returns the wrapped commit's result, the back stack entry id when addToBackStack was
       * called and a negative number otherwise.
       */
      int commit();

      IFragmentTransaction hide(IDrawerHelperFragment fragment);

      IFragmentTransaction remove(IDrawerHelperFragment fragment);

      IFragmentTransaction replace(int containerViewId, IDrawerHelperFragment fragment);

      IFragmentTransaction replace(int containerViewId, IDrawerHelperFragment fragment, String tag);

      IFragmentTransaction setTransition(int transit);

      IFragmentTransaction show(IDrawerHelperFragment fragment);
   }

   /**
    * Adapter over a platform transaction; every fragment is cast to the platform Fragment class
    * before use.
    */
   private class FragmentTransactionHoneycomb implements IFragmentTransaction {
      private FragmentTransaction aFragmentTransaction;

      public FragmentTransactionHoneycomb(FragmentTransaction fragmentTransaction) {
         aFragmentTransaction = fragmentTransaction;
      }

      @Override
      public IFragmentTransaction add(int containerViewId, IDrawerHelperFragment fragment) {
         // Throws ClassCastException if the fragment is a support fragment, so it must match the
         // host kind.
         aFragmentTransaction.add(containerViewId, (Fragment)fragment);
         return this;
      }

      @Override
      public IFragmentTransaction add(int containerViewId, IDrawerHelperFragment fragment, String tag) {
         aFragmentTransaction.add(containerViewId, (Fragment)fragment, tag);
         return this;
      }

      @Override
      public IFragmentTransaction add(IDrawerHelperFragment fragment, String tag) {
         aFragmentTransaction.add((Fragment)fragment, tag);
         return this;
      }

      @Override
      public IFragmentTransaction addToBackStack(String name) {
         aFragmentTransaction.addToBackStack(name);
         return this;
      }

      @Override
      public int commit() {
         return aFragmentTransaction.commit();
      }

      @Override
      public IFragmentTransaction hide(IDrawerHelperFragment fragment) {
         aFragmentTransaction.hide((Fragment)fragment);
         return this;
      }

      @Override
      public IFragmentTransaction remove(IDrawerHelperFragment fragment) {
         aFragmentTransaction.remove((Fragment)fragment);
         return this;
      }

      @Override
      public IFragmentTransaction replace(int containerViewId, IDrawerHelperFragment fragment) {
         aFragmentTransaction.replace(containerViewId, (Fragment)fragment);
         return this;
      }

      @Override
      public IFragmentTransaction replace(int containerViewId, IDrawerHelperFragment fragment, String tag) {
         aFragmentTransaction.replace(containerViewId, (Fragment)fragment, tag);
         return this;
      }

      @Override
      public IFragmentTransaction setTransition(int transit) {
         aFragmentTransaction.setTransition(transit);
         return this;
      }

      @Override
      public IFragmentTransaction show(IDrawerHelperFragment fragment) {
         aFragmentTransaction.show((Fragment)fragment);
         return this;
      }
   }

   /**
    * Adapter over a support transaction; every fragment is cast to the support Fragment class
    * before use.
    */
   private class FragmentTransactionV4 implements IFragmentTransaction {
      private android.support.v4.app.FragmentTransaction aFragmentTransaction;

      public FragmentTransactionV4(android.support.v4.app.FragmentTransaction fragmentTransaction) {
         aFragmentTransaction = fragmentTransaction;
      }

      @Override
      public IFragmentTransaction add(int containerViewId, IDrawerHelperFragment fragment) {
         // Throws ClassCastException if the fragment is a platform fragment, so it must match the
         // host kind.
         aFragmentTransaction.add(containerViewId, (android.support.v4.app.Fragment)fragment);
         return this;
      }

      @Override
      public IFragmentTransaction add(int containerViewId, IDrawerHelperFragment fragment, String tag) {
         aFragmentTransaction.add(containerViewId, (android.support.v4.app.Fragment)fragment, tag);
         return this;
      }

      @Override
      public IFragmentTransaction add(IDrawerHelperFragment fragment, String tag) {
         aFragmentTransaction.add((android.support.v4.app.Fragment)fragment, tag);
         return this;
      }

      @Override
      public IFragmentTransaction addToBackStack(String name) {
         aFragmentTransaction.addToBackStack(name);
         return this;
      }

      @Override
      public int commit() {
         return aFragmentTransaction.commit();
      }

      @Override
      public IFragmentTransaction hide(IDrawerHelperFragment fragment) {
         aFragmentTransaction.hide((android.support.v4.app.Fragment)fragment);
         return this;
      }

      @Override
      public IFragmentTransaction remove(IDrawerHelperFragment fragment) {
         aFragmentTransaction.remove((android.support.v4.app.Fragment)fragment);
         return this;
      }

      @Override
      public IFragmentTransaction replace(int containerViewId, IDrawerHelperFragment fragment) {
         aFragmentTransaction.replace(containerViewId, (android.support.v4.app.Fragment)fragment);
         return this;
      }

      @Override
      public IFragmentTransaction replace(int containerViewId, IDrawerHelperFragment fragment, String tag) {
         aFragmentTransaction.replace(containerViewId, (android.support.v4.app.Fragment)fragment, tag);
         return this;
      }

      @Override
      public IFragmentTransaction setTransition(int transit) {
         aFragmentTransaction.setTransition(transit);
         return this;
      }

      @Override
      public IFragmentTransaction show(IDrawerHelperFragment fragment) {
         aFragmentTransaction.show((android.support.v4.app.Fragment)fragment);
         return this;
      }
   }

}

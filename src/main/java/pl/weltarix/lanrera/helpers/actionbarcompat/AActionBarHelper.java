package pl.weltarix.lanrera.helpers.actionbarcompat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Spinner;

import java.util.ArrayList;

import pl.weltarix.lanrera.model.json.MChannel;

/**
 * Base class for an action bar helper. Subclasses override the hooks they support; the default
 * implementations do nothing.
 * <p/>
 * We access the various action bar elements through this class.
 */
public abstract class AActionBarHelper
{
	protected Activity mActivity;
	protected Spinner pChannelsButton;

	/**
	 * Factory method to create a new instance of {@link AActionBarHelper}. It always returns the base
	 * implementation.
	 * 
	 * @param activity The activity that will host the action bar.
	 */
	public static AActionBarHelper createInstance(Activity activity)
	{
		// Every caller gets ActionBarHelperBase; the activity is not inspected to choose another
		// subclass.
		return new ActionBarHelperBase(activity);
	}

	protected AActionBarHelper(Activity activity)
	{
		mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onPostCreate(Bundle savedInstanceState)
	{
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true lets the options menu be shown even when a subclass adds nothing to it.
		return true;
	}

	public void onTitleChanged(CharSequence title, int color)
	{

	}

	/**
	 * Interface definition for refresh indicator.
	 */
	public abstract void setRefreshActionItemState(
		boolean refreshing);

	public MenuInflater getMenuInflater(MenuInflater superMenuInflater)
	{
		// By default the activity's own inflater is passed through unchanged.
		return superMenuInflater;
	}

	public void onChannelsListUpdated(
		ArrayList<MChannel> list,
		boolean isShowPopup)
	{
	}

	public void changeChannelButtonVisibility(
		boolean showChannelButton)
	{
	}

	/**
	 * Defaults to true, so callers treat a helper with no channel list as already filled.
	 */
	public boolean isChannelsListFilled()
	{
		return true;
	}

	public void setChannelSelection(
		MChannel myChannel)
	{
	}

	public void hideItself()
	{
	}
	public void displayItself()
	{
	}
}

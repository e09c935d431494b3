package pl.weltarix.lanrera.helpers.actionbarcompat;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import pl.weltarix.lanrera.activities.ChannelSelectionActivity;
import pl.weltarix.lanrera.activities.MainActivity;
import pl.weltarix.lanrera.listeners.IChannelsListener;
import pl.weltarix.lanrera.model.json.MChannel;

/**
 * The activity's own action bar with the channel button (pChannelsButton) as its custom view. The
 * button shows the selected channel, is hidden until changeChannelButtonVisibility(true), and a
 * click opens channel picking (ChannelSelectionActivity) for MainActivity.PICK_CHANNEL_REQ_CODE.
 * A pick that comes back without a selected channel is told to the activity when it is an
 * IChannelsListener.
 */
public class ActionBarHelperBase extends AActionBarHelper
{
	private ArrayAdapter<String> aChannelsAdapter;
	private ArrayList<MChannel> aChannels = new ArrayList<MChannel>();
	private boolean aChannelsListFilled = false;
	private MChannel aSelectedChannel;
	/**
	 * Set while channel picking is open; setChannelSelection clears it when a channel comes back.
	 */
	private boolean aPickPending = false;

	/**
	 * Runs in the activity's field initialiser: it touches no window or view.
	 */
	ActionBarHelperBase(Activity activity)
	{
		super(activity);
	}

	//---------------------------------------------------------------------------------------------
	// hooks
	//---------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ActionBar lBar = mActivity.getActionBar();
		aChannelsAdapter = new ArrayAdapter<String>(lBar.getThemedContext(), android.R.layout.simple_spinner_item);
		// Dialog mode: the spinner opens no drop-down of its own, every click goes to performClick.
		pChannelsButton = new Spinner(lBar.getThemedContext(), Spinner.MODE_DIALOG)
		{
			@Override
			public boolean performClick()
			{
				pickChannel();
				return true;
			}
		};
		pChannelsButton.setAdapter(aChannelsAdapter);
		lBar.setCustomView(pChannelsButton, new ActionBar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		lBar.setDisplayShowCustomEnabled(false);
	}

	@Override
	public void setRefreshActionItemState(boolean refreshing)
	{
		// The bar has no refresh indicator.
	}

	/**
	 * Called from the data link's thread: the button is filled on the UI thread, and a list asked
	 * for by a click opens channel picking.
	 */
	@Override
	public void onChannelsListUpdated(final ArrayList<MChannel> list, final boolean isShowPopup)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				aChannels = list;
				aChannelsListFilled = true;
				showChannels();
				if (isShowPopup)
				{
					pChannelsButton.performClick();
				}
			}
		});
	}

	@Override
	public void changeChannelButtonVisibility(boolean showChannelButton)
	{
		mActivity.getActionBar().setDisplayShowCustomEnabled(showChannelButton);
	}

	@Override
	public boolean isChannelsListFilled()
	{
		return aChannelsListFilled;
	}

	@Override
	public void setChannelSelection(MChannel myChannel)
	{
		// A user who never picked a channel has none stored.
		if (myChannel == null)
		{
			return;
		}
		aPickPending = false;
		aSelectedChannel = myChannel;
		showChannels();
	}

	@Override
	public void hideItself()
	{
		mActivity.getActionBar().hide();
	}

	@Override
	public void displayItself()
	{
		mActivity.getActionBar().show();
	}

	//---------------------------------------------------------------------------------------------
	// channel button
	//---------------------------------------------------------------------------------------------

	/**
	 * Lists the known channels, with the selected one (under its current name) chosen.
	 */
	private void showChannels()
	{
		aChannelsAdapter.clear();
		int lPosition = -1;
		for (MChannel lChannel : aChannels)
		{
			if ((aSelectedChannel != null) && lChannel.channel_id.equals(aSelectedChannel.channel_id))
			{
				lPosition = aChannelsAdapter.getCount();
				lChannel = aSelectedChannel;
			}
			aChannelsAdapter.add(nameOf(lChannel));
		}
		if ((lPosition < 0) && (aSelectedChannel != null))
		{
			lPosition = aChannelsAdapter.getCount();
			aChannelsAdapter.add(nameOf(aSelectedChannel));
		}
		if (lPosition >= 0)
		{
			pChannelsButton.setSelection(lPosition);
		}
	}

	/**
	 * A channel that the push channel's sign-in stored has only its id, and no localized name.
	 */
	private String nameOf(MChannel channel)
	{
		return (channel.pLocalizedName != null) ? channel.pLocalizedName : channel.localizeChannelId(channel.channel_id, mActivity);
	}

	/**
	 * The result goes to the activity's onActivityResult, which calls setChannelSelection for a
	 * picked channel before the activity resumes. A resume with the pick still pending means it
	 * was dismissed.
	 */
	private void pickChannel()
	{
		aPickPending = true;
		if (mActivity instanceof IChannelsListener)
		{
			mActivity.getApplication().registerActivityLifecycleCallbacks(aPickWatcher);
		}
		mActivity.startActivityForResult(new Intent(mActivity, ChannelSelectionActivity.class), MainActivity.PICK_CHANNEL_REQ_CODE);
	}

	private final Application.ActivityLifecycleCallbacks aPickWatcher = new Application.ActivityLifecycleCallbacks()
	{
		@Override
		public void onActivityResumed(Activity activity)
		{
			if (activity != mActivity)
			{
				return;
			}
			mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
			if (aPickPending)
			{
				aPickPending = false;
				((IChannelsListener) mActivity).onChangeChannelDismissed();
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	};
}

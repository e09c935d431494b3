/*
 * Pager adapter that builds one notification fragment per entry of DataLinkManager's carousel
 * list, which also gives the page count. Its constructor registers an observer with the
 * notification manager, and list changes reach notifyDataSetChanged through it. Since every page
 * reports POSITION_NONE, each change makes the pager rebuild all pages. It also serves the page
 * indicator the notification at each position.
 */
package pl.weltarix.lanrera.helpers.customcontrols.pageindicator;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import pl.weltarix.lanrera.activities.fragments.NotificationFragment;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.model.ANotification;
import pl.weltarix.lanrera.model.MAdvertisement;
import pl.weltarix.lanrera.model.MMessage;
import pl.weltarix.lanrera.model.MWarning;

public class LanreRaPagerAdapter extends FragmentStatePagerAdapter implements PageIndicatorMessageProvider
{
	/**
	 * Fragments currently created, keyed by position; entries are added in getItem and dropped in
	 * destroyItem.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Fragment> aActiveSlideFragmentsMap = new HashMap<>();
	/**
	 * Created on the constructing thread, so posted notifications run on that thread's looper.
	 */
	Handler aInvalidateHandler = new Handler();

	private PageDataSetObserver aDataObserver = new PageDataSetObserver();

	public LanreRaPagerAdapter(FragmentManager fm)
	{
		super(fm);

		DataLinkManager.getInst().aNotificationManager.registerDataSetObserver(aDataObserver);
	}

	@Override
	public Fragment getItem(final int position)
	{
		// The cast in each case must match the type tag, or a ClassCastException is thrown.
		ANotification mdata = DataLinkManager.getInst().getCarouselNotifications().get(position);
		NotificationFragment frag = null;

		switch (mdata.aNotificationType)
		{
			case MESSAGE:
			{
				MMessage messageData = (MMessage) mdata;
				frag = NotificationFragment.newInstance(messageData);
				break;
			}
			case WARNING:
			{
				MWarning warning = (MWarning) mdata;
				frag = NotificationFragment.newInstance(warning);
				break;
			}
			case ADVERTISEMENT:
			{
				MAdvertisement advertisement = (MAdvertisement) mdata;
				frag = NotificationFragment.newInstance(advertisement);
				break;
			}
		}

		aActiveSlideFragmentsMap.put(position, frag);
		return frag;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		super.destroyItem(container, position, object);
		aActiveSlideFragmentsMap.remove(position);
	}


	/**
	 * Synchronized. An IllegalStateException from the base call is printed and dropped, so it
	 * never reaches the observer callbacks.
	 */
	@Override
	public synchronized void notifyDataSetChanged()
	{
		try
		{
			super.notifyDataSetChanged();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}

	public void notifyDataSetInvalidated()
	{
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return DataLinkManager.getInst().getCarouselNotifications().size();
	}

	@Override
	public int getItemPosition(Object object)
	{
		// Reporting POSITION_NONE for every page makes the pager discard and recreate all pages on
		// each data change.
		return POSITION_NONE;
	}

	@Override
	public ANotification.ENotificationType getNotificationType(final int position)
	{
		ANotification notification = DataLinkManager.getInst().getDataLink().getCarouselNotifications().get(position);

		return notification.aNotificationType;
	}

	@Override
	public ANotification getNotification(final int position)
	{
		return DataLinkManager.getInst().getDataLink().getCarouselNotifications().get(position);
	}


	class PageDataSetObserver extends ABaseDataSetObserver
	{
		@Override
		public void onChanged()
		{
			aInvalidateHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onInvalidated()
		{
			aInvalidateHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onRemoved()
		{
			// Unlike the other two callbacks, this runs directly on the caller's thread instead of
			// being posted.
			notifyDataSetChanged();
		}
	}

}

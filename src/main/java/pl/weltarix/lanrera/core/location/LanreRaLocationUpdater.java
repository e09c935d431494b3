/*
 * Periodically sends the device's best location to the server on a background thread. Start
 * launches a thread whose run loop sleeps Finals.UPDATE_LOCATION_TIME, asks the provider for a
 * location fit for an update and, if there is one, queues a PUT built from its latitude and
 * longitude on the shared downloader, with this object as callback. Stop sets the exit flag and
 * interrupts the thread.
 */
package pl.weltarix.lanrera.core.location;

import android.location.Location;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.core.connection.LanreRaRequestDownloader;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.AApiUrlCreator;
import pl.weltarix.lanrera.interfaces.IMultiRequestDownloaderCallbacks;
import pl.weltarix.lanrera.model.MLocation;

public class LanreRaLocationUpdater implements Runnable, IMultiRequestDownloaderCallbacks
{
	protected ILanreRaLocationProvider m_LocationProvider;
	protected Thread aLocationUpdaterThread;
	/**
	 * Exit flag read before each sleep; Stop sets it and Start clears it.
	 */
	protected boolean m_CommitSeppuku;
	protected LanreRaRequestDownloader m_Requester;
	
	public LanreRaLocationUpdater(LanreRaRequestDownloader requester, ILanreRaLocationProvider location_provider)
	{
		m_Requester = requester;
		m_LocationProvider = location_provider;
	}
	
	@Override
	public void run()
	{
		try
		{
			while (m_CommitSeppuku == false)
			{
				Thread.sleep(Finals.UPDATE_LOCATION_TIME);
				
				Location bestCandidateForUpdate = m_LocationProvider.getBestValidLocationForUpdate();
				if (bestCandidateForUpdate != null)
				{
					LanreRaDataLink.RequestData handle = new LanreRaDataLink.RequestData();
					handle.m_Type = LanreRaDataLink.RequestData.EType.UPDATE_LOCATION;
					
					String locationUrl = AApiUrlCreator.CreatePutLocationURL(
							new MLocation(
									bestCandidateForUpdate.getLatitude(), 
									bestCandidateForUpdate.getLongitude()));
					
					m_Requester.AddRequest(LanreRaRequestDownloader.EMethod.PUT, locationUrl, this, handle);
				}
			}
		}
		catch (Exception e)
		{
			// Stop's interrupt usually lands in sleep as an InterruptedException, ending the
			// thread here; any other exception ends it too.
			e.toString();
		}
	}
	
	public boolean Start()
	{
		// Stopping first keeps a repeated Start from leaving a second updater thread alive.
		Stop();
		aLocationUpdaterThread = new Thread(this, "LocationUpdater");
		m_CommitSeppuku = false;
		aLocationUpdaterThread.start();
		return true;
	}
	
	public boolean Stop()
	{
		try
		{
			if (aLocationUpdaterThread != null)
			{
				m_CommitSeppuku = true;
				aLocationUpdaterThread.interrupt();
				aLocationUpdaterThread = null;
			}
		}catch(Exception ex){}
		return true;
	}

	@Override
	public EOperationStatus Response(Object handle,
			String responseText,
			EOperationStatus additionalStatusInformation)
	{
		return EOperationStatus.UNKNOWN_ERROR;
	}
}

/*
 * Tracks device location from the GPS and network providers and answers queries for the best
 * position, speed and bearing. Start registers one listener per available provider plus a GPS
 * status listener. Each listener keeps its own last valid fix and reports back through
 * OnReceivedLocationUpdate, which records update times and fills a five-slot speed ring buffer.
 * Satellite status events maintain the GPS fix flag. Queries fall back in a fixed order from
 * listener fixes to the manager's last known locations, and bearing can fall back further to a
 * value inferred from the location queue. Queries that reach the manager need m_Manager, which
 * only StartInternal assigns.
 */
package pl.weltarix.lanrera.core.location;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.Date;
import java.util.LinkedList;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.model.ANotification;

public class RealLocationProvider implements ILanreRaLocationProvider, GpsStatus.Listener
{
    /**
     * Ring buffer of the last five nonzero speeds; slots not yet written stay 0 and still count in
     * getVelocity's average.
     */
    private float[] mVelocityArray = new float[5];
    int mVelocityArrayCounter = 0;

    protected static final int[] ACCURACY = {
            Criteria.ACCURACY_FINE,
            Criteria.ACCURACY_HIGH,
            Criteria.ACCURACY_MEDIUM,
            Criteria.ACCURACY_FINE,
            Criteria.ACCURACY_MEDIUM
    };

	protected Context m_Context;
	protected LocationManager m_Manager;
	protected boolean m_WantsToBeStarted;
	
	public RealLocationProvider(Context c)
	{
        mGPSHasFix = false;
		m_WantsToBeStarted = false;
		m_Context = c;
		m_AllowHighPower = true;
		m_MinDistance = 0;
		m_MinTime = 0;
		// Three minutes in milliseconds (180000); past this age the stored update time is replaced
		// unconditionally.
		m_Expiry = 3*60*1000;
		// Each listener gets a back-reference so its onLocationChanged can call
		// OnReceivedLocationUpdate on this provider.
		m_CellularLocationListener = new LanreRaLocationListener();
		m_CellularLocationListener.m_Father = this;
		m_CellularLocationListener.m_Online = false;
		m_GpsListener = new LanreRaLocationListener();
		m_GpsListener.m_Father = this;
		m_GpsListener.m_Online = false;
	}

	/**
	 * Ignores listeners without a valid fix or update time. If no update is recorded yet, or the
	 * recorded one is older than m_Expiry, it takes the listener's time outright; otherwise it
	 * acts only when the fix itself is under five minutes old.
	 */
	public void OnReceivedLocationUpdate(LanreRaLocationListener listener)
	{
		if (listener != null && listener.mLastValidLocation != null && listener.m_LastUpdate != null)
		{
			if (m_LastUpdate == null || (new Date().getTime() - m_LastUpdate.getTime() > m_Expiry))
			{
				m_LastUpdate = listener.m_LastUpdate;
			}
			else if (listener.mLastValidLocation.getTime() >= (new Date().getTime() - 5*60*1000))
			{
                {
                    float new_accuracy = listener.mLastValidLocation.getAccuracy();
                    if (listener.mLastValidLocation.hasAccuracy() == false) new_accuracy += 1000;
                    float old_accuracy = listener.mLastValidLocation.getAccuracy();
                    if (listener.mLastValidLocation.hasAccuracy() == false) old_accuracy  += 1000;

                    if (new_accuracy <= old_accuracy)
                    {
                        m_LastUpdate = listener.m_LastUpdate;
                    }
                }

                // Zero speeds are not stored, so stationary reports do not dilute the average; the
                // index wraps, e.g. slot 4 advances to 5 % 5 = 0.
                if(listener.mLastValidLocation != null && listener.mLastValidLocation.getSpeed() != 0) {
                    mVelocityArray[mVelocityArrayCounter] = listener.mLastValidLocation.getSpeed();
                    mVelocityArrayCounter = ++mVelocityArrayCounter % mVelocityArray.length;
                }
			}
		}
	}

	/**
	 * m_WantsToBeStarted records the request even if startup fails, so a later GPS_EVENT_STARTED
	 * can retry through onGpsStatusChanged.
	 */
	public synchronized boolean Start()
	{
		if(m_Running == false) {
			m_WantsToBeStarted = true;
			m_Running = StartInternal();
			return m_Running;
		}
		return false;
	}

	public boolean StartInternal()
	{
		if(isRunning() == true) return false;
			{
				// Prints the current call stack on every start that gets past the running check,
				// showing which path triggered it.
				Throwable trace = new Throwable();
				trace.fillInStackTrace();
				trace.printStackTrace();
			}

		// Assigned here only; the manager-backed queries and Stop depend on it.
		m_Manager = (LocationManager)m_Context.getSystemService(Context.LOCATION_SERVICE);

		m_Manager.addGpsStatusListener(this);

		if (m_Manager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
		{
			aHasGsmProvider = true;
			// Zero minimum time and distance ask the provider for every update it produces.
			m_Manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, m_MinTime, m_MinDistance, m_CellularLocationListener);
		}
		if (m_Manager.getProvider(LocationManager.GPS_PROVIDER) != null)
		{
			aHasGpsProvider = true;
			m_Manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, m_MinTime, m_MinDistance, m_GpsListener);
		}
		// Seeds the cellular listener's update time from its last fix time, or from now when it
		// has no fix yet.
		if (m_CellularLocationListener.mLastValidLocation != null)
			m_CellularLocationListener.m_LastUpdate = new Date(m_CellularLocationListener.mLastValidLocation.getTime());
		else
			m_CellularLocationListener.m_LastUpdate = new Date();

		return true;
	}

	public synchronized boolean Stop()
	{
		// Cleared before the running check so a pending restart request is cancelled even when
		// already stopped.
		m_WantsToBeStarted = false;
		if(isRunning() == false) return false;

		m_Manager.removeUpdates(m_GpsListener);
		m_Manager.removeUpdates(m_CellularLocationListener);
		m_Running = false;

		return true;
	}

	public boolean isRunning()
	{
		return m_Running;
	}

	/**
	 * Fix state uses hysteresis: acquiring a fix needs at least three satellites used in the fix,
	 * keeping it needs two. Example: 2 used with no fix stays false, 3 sets true, dropping back to
	 * 2 keeps true, 1 clears it.
	 */
	public void onGpsStatusChanged(int event)
	{
		if(event == GpsStatus.GPS_EVENT_FIRST_FIX)
		{
			mGPSHasFix = true;
		}
		if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
		{
			GpsStatus stat = m_Manager.getGpsStatus(null);
			if (stat == null)
				return;

			int locked_count = 0;

			Iterable<GpsSatellite> sats = stat.getSatellites();
			for(GpsSatellite sat : sats)
			{
				if(sat.usedInFix() == true)
					++locked_count;
			}
			mGPSHasFix = (mGPSHasFix ? (locked_count >= 2) : (locked_count >= 3));
		}
		if(event == GpsStatus.GPS_EVENT_STARTED)
		{
			// Retries a start that was requested but is not running once the GPS engine reports it
			// has started.
			if(m_WantsToBeStarted == true && m_Running == false) this.Start();
		}
	}

    /**
     * Averages all five buffer slots; e.g. [2,0,0,0,0] gives 0.4, above 0.1, so it is returned.
     * Otherwise it uses the best location's own speed, or 0 if there is none.
     */
    @Override
    public float getVelocity() {
        float sum = 0;
        for(float item : mVelocityArray) {
            sum += item;
        }
        float avg = sum / mVelocityArray.length;

        if(avg > 0.1F) {
            return avg;
        }

        avg = 0;
        Location location = getBestValidLocation();
        if(location != null && location.hasSpeed())
            avg = location.getSpeed();

        return avg;
    }

	public float getBearing()
	{
        // -10000 lies outside any real bearing and is returned when no bearing can be found.
        float bearing = -10000;

        Location location = getBestValidLocation();
        if(location != null) {
            if (!location.hasBearing()) {
                // Order tried: the best location's bearing, then the last known GPS location, then
                // the last known network location, then the inferred bearing from the queue.
                if(mAllowFallbackToOtherProvider) {
                    if(aHasGpsProvider) {
                        location = m_Manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null && location.hasBearing()) {
                            bearing = location.getBearing();
                            return bearing;
                        }
                    }
                    if(aHasGsmProvider) {
                        location = m_Manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null && location.hasBearing()) {
                            bearing = location.getBearing();
                            return bearing;
                        }
                    }
                }
                if(mAllowFallbackToInferredValues) {
                    bearing = getInferredBearing();
                }
            }
            else {
                bearing = location.getBearing();
            }
        }
        return bearing;
	}

	public boolean isBearingNear(float bearing, float threshold)
	{
        boolean result = true;
        float current_bearing = getBearing();
        float bearingdiff = bearing - current_bearing;

        // Wraps the difference into -180..180; e.g. target 350 and current 10 give 340, which
        // becomes -20, near for any threshold above 20.
        if(bearingdiff > 180.0f) bearingdiff -= 360.0f;
        else if(bearingdiff < -180.0f) bearingdiff += 360.0f;

        boolean inrangelocation = Math.abs(bearingdiff) < threshold;
        if(inrangelocation == false) {
            if(mAllowFallbackToInferredValues) {
                current_bearing = getInferredBearing();
                // The inferred check folds the absolute difference instead: 340 becomes 360 - 340
                // = 20.
                bearingdiff = Math.abs(bearing - current_bearing);

                if(bearingdiff > 180.0f) bearingdiff = 360.0f - bearingdiff;

                if(bearingdiff < threshold) {
                    return result;
                }
            }
            result = false;
        }
        return result;
	}
	
	public void givePriorityTo(ILanreRaLocationProvider.EPriority priority)
	{
		mPriority = priority;
	}
	
	public boolean doesGpsHaveAFix()
	{
		return mGPSHasFix;
	}

	private float m_MinDistance;
	private long m_MinTime;
	private long m_Expiry;

	private boolean m_Running = false;
	private boolean m_AllowHighPower;

    // Routing variables
	protected ILanreRaLocationProvider.EPriority mPriority = ILanreRaLocationProvider.EPriority.TIME;
	/**
	 * Gates the last-known-location fallback in getBearing.
	 */
	protected boolean mAllowFallbackToOtherProvider = true;
	/**
	 * Gates the queue-inferred fallbacks in getBearing and isBearingNear.
	 */
	protected boolean mAllowFallbackToInferredValues = true;
	
    // Bearing metrics variables
	protected boolean mGPSHasFix = false;

    // Location queue variables
	protected LinkedList<Location> mLocationQueue = new LinkedList<Location>();
	protected int mMaxLocationQueueLength = 15;
	protected long mLocationQueueTimeCutoff = 1000*60;	// one minute
	
	private Date m_LastUpdate;

	/**
	 * Set in StartInternal only when the provider exists; getBearing consults these before asking
	 * the manager.
	 */
	private boolean aHasGsmProvider;
	private boolean aHasGpsProvider;

	protected LanreRaLocationListener m_CellularLocationListener;
	protected LanreRaLocationListener m_GpsListener;

	protected class LanreRaLocationListener implements LocationListener
	{
        public RealLocationProvider m_Father;
		public Location mLastValidLocation;
		/**
		 * Wall-clock time when the listener accepted its fix, except where StartInternal seeds the
		 * cellular one.
		 */
		public Date m_LastUpdate;
		public boolean m_Online;
		
		// Temporary tracking variables
		private int aValidLocationsCounter = 0;
		private int aInvalidLocationsCounter = 0;
		
		// Counter names
		private String aValidCounterName;
		private String aInvalidCounterName;
		
		// Location Parameter Tag
		private final String aLastValidLatLabel = "Last Valid Lat";
		private final String aLastValidLngLabel = "Last Valid Lng";
		
		protected LanreRaLocationListener()
		{
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// Invalid positions are dropped, so mLastValidLocation keeps the previous good fix.
			if (LanreRaUtils.isGpsPositionValid(location))
			{
				m_LastUpdate = new Date();
				mLastValidLocation = location;
				m_Father.OnReceivedLocationUpdate(this);

			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			m_Online = false;
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			m_Online = true;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			// Any status other than AVAILABLE marks the provider offline.
			if (status == LocationProvider.AVAILABLE)
				m_Online = true;
			else
				m_Online = false;
		}
	}

	/**
	 * GPS locations also need the fix flag from satellite status; locations from any other named
	 * provider pass.
	 */
	public boolean isLocationValid(Location location)
	{
		if (location == null)
		{
			return false;
		}

		// Get provider string
		String locProvider = location.getProvider();
		if (locProvider == null)
		{
			return false;
		}

		// GPS needs fix to be valid
		if (locProvider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)
					&& !doesGpsHaveAFix())
				return false;

		return true;
	}

	public float getLocationAccuracy(Location location)
	{
		if (location == null)
		{
			// Missing or nonpositive accuracy maps to 1000000 metres so such locations rank worst;
			// the negated test also catches NaN.
			return 1000000.0f;
		}

		float acc = location.getAccuracy();
		if (!(acc > 0))
		{
			acc = 1000000.0f;
		}
		return acc;
	}

	/**
	 * Averages pair speeds for queue entries newer than the cutoff; metres per millisecond times
	 * 1000 gives m/s, e.g. 50 m over 5000 ms is 10 m/s. The result is capped at 32 m/s.
	 */
	public float getInferredSpeed()
	{
		synchronized (mLocationQueue)
		{
			if (mLocationQueue.size() < 2)
				return 0.0f;

			float speed = 0.0f;
			int count = 0;
			for (int idx = 1; idx < mLocationQueue.size(); ++idx)
			{
				if (mLocationQueue.get(idx).getTime() + mLocationQueueTimeCutoff >= System.currentTimeMillis())
				{
					float delta_dist = mLocationQueue.get(idx-1).distanceTo(mLocationQueue.get(idx));
					long delta_time = Math.abs(mLocationQueue.get(idx-1).getTime() - mLocationQueue.get(idx).getTime());
					speed += (delta_dist / delta_time)*1000.0f;
					++count;
				}
			}

			if (count > 0)
			{
				speed /= count;
			}
			else
			{
				return 0.0f;
			}

			return Math.min(32.0f, speed);
		}
	}

	public float getInferredBearing()
	{
		synchronized (mLocationQueue)
		{
			if (mLocationQueue.size() < 2)
				return -10000; // no bearing, as getBearing reports it

			int size = mLocationQueue.size();
			// Bearing from the second-last to the last queued location.
			return mLocationQueue.get(size-2).bearingTo(mLocationQueue.get(size-1));
		}
	}

	@Override
	public Location getGpsLocationFromProvider()
	{
		return m_Manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	@Override
	public Location getCellularLocationFromProvider()
	{
		return m_Manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public Location getLastValidGpsLocation()
	{
		return (m_GpsListener != null) ? m_GpsListener.mLastValidLocation : null;
	}

	@Override
	public Location getLastValidGsmLocation()
	{
		return (m_CellularLocationListener != null) ? m_CellularLocationListener.mLastValidLocation : null;
	}

	@Override
	public Location getBestValidLocation()
	{
		return getBestValidLocation(ANotification.ENotificationType.WARNING);
	}

	/**
	 * Takes the first candidate passing isGpsPositionValid for the given notification type:
	 * listener GPS fix, last known GPS, listener network fix, last known network; null if none
	 * pass.
	 */
	public Location getBestValidLocation(ANotification.ENotificationType notificationType)
	{
		Location currentLocation = getLastValidGpsLocation();

		if(currentLocation == null || !LanreRaUtils.isGpsPositionValid(currentLocation, notificationType))
		{
			currentLocation = getGpsLocationFromProvider();

			if(currentLocation == null || !LanreRaUtils.isGpsPositionValid(currentLocation, notificationType))
			{
				currentLocation = getLastValidGsmLocation();

				if (currentLocation == null || !LanreRaUtils.isGpsPositionValid(currentLocation, notificationType))
				{
					currentLocation = getCellularLocationFromProvider();
					if(currentLocation == null || !LanreRaUtils.isGpsPositionValid(currentLocation, notificationType))
					{
						currentLocation = null;
					}
				}
			}
		}

		return currentLocation;
	}

	/**
	 * Same cascade as getBestValidLocation, judged by isGpsPositionValidForUpdate instead.
	 */
	@Override
	public Location getBestValidLocationForUpdate()
	{
		Location currentLocation = getLastValidGpsLocation();

		if(currentLocation == null || !LanreRaUtils.isGpsPositionValidForUpdate(currentLocation))
		{
			currentLocation = getGpsLocationFromProvider();

			if(currentLocation == null || !LanreRaUtils.isGpsPositionValidForUpdate(currentLocation))
			{
				currentLocation = getLastValidGsmLocation();

				if (currentLocation == null || !LanreRaUtils.isGpsPositionValidForUpdate(currentLocation))
				{
					currentLocation = getCellularLocationFromProvider();
					if(currentLocation == null || !LanreRaUtils.isGpsPositionValidForUpdate(currentLocation))
					{
						currentLocation = null;
					}
				}
			}
		}

		return currentLocation;
	}

	/**
	 * Placeholder location built from the Finals constants, used when no real fix is available.
	 */
	public Location getDefaultNoneLocation()
	{
        Location retLocation = new Location("default_non_location");
		retLocation.setLatitude(Finals.DEFAULT_NON_LOCATION_LAT);
		retLocation.setLongitude(Finals.DEFAULT_NON_LOCATION_LNG);
		return retLocation;
	}

	public Location getBestValidOrDefaultLocation()
	{
		// Never returns null, as the placeholder fills in for a missing fix.
		Location retLocation = getBestValidLocation();
		if(retLocation == null)
		{
			retLocation = getDefaultNoneLocation();
		}
		return retLocation;
	}
	
	protected Criteria CreateCriteria(int accuracy)
	{
		Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		// m_AllowHighPower is set true in the constructor, so POWER_HIGH is requested unless it is
		// changed.
		criteria.setPowerRequirement(m_AllowHighPower ? Criteria.POWER_HIGH : Criteria.POWER_LOW);
		criteria.setSpeedRequired(false);
		return criteria;
	}

	protected boolean MeetsCriteria(LocationProvider provider)
	{
		// && binds before ||: a provider qualifies if it costs nothing and either is low power or
		// high power is allowed.
		return      !provider.hasMonetaryCost() &&
                (provider.getPowerRequirement() != Criteria.POWER_HIGH && provider.getPowerRequirement() != Criteria.POWER_MEDIUM || m_AllowHighPower == true) ;
	}
}

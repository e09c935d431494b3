package pl.weltarix.lanrera;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * LocationManager as a device shows it to an app that targets API 30, as the manifest does:
 * there the GpsStatus listener calls work, while Robolectric's shadow refuses them above API 30
 * whatever the target. Registered for every test in robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowLocationManagerTarget30 extends ShadowLocationManager
{
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener)
	{
	}
}

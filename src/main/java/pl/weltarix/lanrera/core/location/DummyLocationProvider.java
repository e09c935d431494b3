/*
 * Provides one fixed location, with coordinates from Finals, through the location-provider
 * interface. Almost every location getter returns that same Location object with its time set to
 * now, while Start and Stop return false, velocity and bearing are 0 and no bearing is ever near.
 */
package pl.weltarix.lanrera.core.location;

import android.location.Location;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.model.ANotification;

public class DummyLocationProvider implements ILanreRaLocationProvider {

	/**
	 * A single instance is returned to every caller, so a caller that changes it changes what
	 * later calls return.
	 */
	private Location pDummyLocation = new Location("mock");
	
	/**
	 * Konstruktor ustawia domyslna lokalizacje startowa:
	 * Szerokosc: 30
	 * Dlugosc: 15 
	 */
	public DummyLocationProvider()
	{
		pDummyLocation.setLatitude(Finals.STATIC_LOCATION_LAT);
		pDummyLocation.setLongitude(Finals.STATIC_LOCATION_LNG);
	}
	
	@Override
	public boolean Start() 
	{
		return false;
	}

	@Override
	public boolean Stop() {
		return false;
	}

	/**
	 * Always reports a location, even though Start returns false.
	 */
	public boolean IsLocationAvailable() {
		return true;
	}

	public Location getBestLocation(boolean ifTestValidity) {
		return getCurrentDummyLocation();
	}

	@Override
	public float getVelocity() {
		return 0;
	}

	/**
	 * Unlike the other getters, this one does not refresh the time, so it returns whatever time
	 * the last other getter set (0 before any such call).
	 */
	public Location getLastKnownLocation() {
		return pDummyLocation;
	}

	@Override
	public float getBearing() {
		return 0;
	}

	@Override
	public boolean isBearingNear(float bearing, float threshold) {
		// Always false, so no direction ever counts as near the given bearing.
		return false;
	}

	public void givePriorityTo(EPriority priority) {
	}

	@Override
	public Location getGpsLocationFromProvider() {
		return getCurrentDummyLocation();
	}

	public Location getGpsOrCellularLocation() {
		return getCurrentDummyLocation();
	}

	@Override
	public Location getDefaultNoneLocation() {
		return getCurrentDummyLocation();
	}

	@Override
	public Location getCellularLocationFromProvider() {
		return getCurrentDummyLocation();
	}

	@Override
	public Location getLastValidGpsLocation() {
		return getCurrentDummyLocation();
	}

	@Override
	public Location getLastValidGsmLocation() {
		return getCurrentDummyLocation();
	}

	@Override
	public Location getBestValidLocation() {
		return getCurrentDummyLocation();
	}

	@Override
	public Location getBestValidLocationForUpdate() {
		return getCurrentDummyLocation();
	}

	@Override
	public Location getBestValidOrDefaultLocation() {
		return getCurrentDummyLocation();
	}

	@Override
	public Location getBestValidLocation(ANotification.ENotificationType notifType) {
		return getCurrentDummyLocation();
	}
	
	// Refreshes the timestamp of the fixed dummy location on every call
	private Location getCurrentDummyLocation()
	{
		pDummyLocation.setTime(System.currentTimeMillis());
		return pDummyLocation;
	}
}

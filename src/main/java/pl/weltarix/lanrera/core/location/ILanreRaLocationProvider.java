package pl.weltarix.lanrera.core.location;

import android.location.Location;

import pl.weltarix.lanrera.model.ANotification;

public interface ILanreRaLocationProvider {
	enum EPriority
	{
		ACCURACY,
		TIME
	}
	
	boolean Start();
	
	boolean Stop();
		
	Location getGpsLocationFromProvider();
	
	Location getDefaultNoneLocation();
	
	Location getCellularLocationFromProvider();
	
	Location getLastValidGpsLocation();
	
	Location getLastValidGsmLocation();
	
	Location getBestValidLocation();
	
	Location getBestValidLocationForUpdate();
	
	Location getBestValidOrDefaultLocation();
	
	Location getBestValidLocation(ANotification.ENotificationType notifType);
	
	float getBearing();
	
	/**
	 * Zwraca stwierdzenie czy kierunek lokalizacji odpowiada skalze bearing
	 * controlBearing wartosc w skali 0 - 360. 
	 * @param controlBearing wartosc bearing, ktora chcemy zweryfikowac
	 * @param range rozpietosc akceptacji, czyli zwraca prawde jesli bearing miesci sie w skali controlBearing +-range
	 * @return fałsz gdy controlBearing nie miesci sie w rozpietosci controlBearing +- range, wpp prawda.
	 */
	boolean isBearingNear(float controlBearing, float range);
	
	float getVelocity();
	
}

package pl.weltarix.lanrera.core.location;

import android.location.Location;
import android.location.LocationManager;

import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.model.ALocalizedNotification;
import pl.weltarix.lanrera.model.MLocation;

public class ProximityNotificationDispatcher {
	
	private static ProximityNotificationDispatcher aInstance;
	
	/**
	 * Gdy pozostaly czas dojechania do powiadomienia jest mniejszy niz ta wartosc (sekundy)
	 */
	public static int MIN_TIME_TO_NOTIFICATION = 48;
	
	/**
	 * Gdy pomiar lokalizacji jest wykonywany za pomoca GPS
	 * Kiedy uzytkownik znajduje sie na takim i mniejszym
	 * promieniu od radiowej latarni, jest ona akceptowana
	 * bezwarunkowo. Potem jej akceptacja zalezy od innych warunkow.
	 * Promien podawany w m, domyslnie: 250
	*/
	public static int ALWAYS_ACCEPT_RADIUS_FOR_GPS = 250;
	
	/**
	 * Jak wyzej, ale w przypadku pomiaru lokalizacji uzytkownika nie za pomoca GPS. 
	 * Promien podawany w m, domyslnie: 500
	 */
	public static int ALWAYS_ACCEPT_RADIUS_FOR_NON_GPS = 500;
	 
	/**
	 * Maksymalna roznica kierunku pomiedzy kierunkiem pobranym od urzadzenia, a
	 * kierunkiem miedzy latarnia a komorka.
	 * w stopniach
	 * Domyslnie: 45
	 */
	public static int MAX_BEARING_DIFFERENCE = 45;
	
	/**
	 * Czas po ktorym ostrzezenia sa usuwane (albo i ostrzezenia i ogloszenia, taka to UGLY HACK) z kolejki ostrzezen
	 * i nie moga wiecej trafic aby wyswietlic sie uzytkownikowi. 
	 */
	public static int MAX_TIME_TO__KEEP_NOTIFICATION = 250;
	
	/**
	 * Promien, ktory jesli przekroczony powoduje brak akceptacji nawet tych nadanych przez latarnie, 
	 * ktorych inne warunki na akceptacje zostaly spelnione. 
	 */
	public static int ALWAYS_DENY_RADIUS_LARGER_THAN = 10000;
	
	/**
	 * Maksymalna roznica kierunkow po przekroczeniu ktorej ostrzezenie jest natychmiast usuwane z kolejki trzeciej 
	 * i to bez zadnej litosci. 
	 */
	public static int MAX_BEARING_DIFFERENCE_BEFORE_REMOVAL = 135;
	
	/**
	 * Promien zblizenia do latarni ponizej ktorego ostrzezenie nie jest usuwane z kolejki
	 * trzeciej na podstawie kierunku. 
	 */
	public static int SHORT_DELETE_ALWAYS_ACCEPT_RADIUS = 100;
	
	private static final int VELOCITY_MEASUREMENTS = 5;
	
	private float[] mVelocityArray = new float[VELOCITY_MEASUREMENTS];
	
	private int mVelocityArrayConuter = 0;
	
	private ProximityNotificationDispatcher(){};
	
	
	public static ProximityNotificationDispatcher getInstance()
	{
		if(aInstance == null)
			aInstance = new ProximityNotificationDispatcher();
		
		return aInstance;
	}
	
	public void updateVelocity()
	{
		Location current = DataLinkManager.getInst().aLocationProvider.getBestValidLocation();
		
		if(current != null)
		{
			if(current.hasSpeed())
				mVelocityArray[mVelocityArrayConuter] = current.getSpeed();
			else
				mVelocityArray[mVelocityArrayConuter] = 0;
			
			mVelocityArrayConuter ++;
			
			if(mVelocityArrayConuter > VELOCITY_MEASUREMENTS - 1)
				mVelocityArrayConuter = 0;
		}
	}

	/**
	 * Metoda sprawdza czy ostrzezenie lub reklama (ladnie to nie brzmi, ale zeuralgiczne miejsce produktu) 
	 * dla podanego parametru moze trafic do kolejki powiadomien. 
	 * @param notification powiadomienie sprawdzane przez system
	 * @return Prawda, jesli powiadomienie moze trafic do kolejki lub falsz gdy nie jest spelniony zaden z warunkow na akceptacje. 
	 */
	public boolean shouldWarningOrAdBeAllowedInQueue(ALocalizedNotification notification)
	{
		boolean result = true;

		// Notification mock przechodzi zawsze
		if(!notification.aIsMockNotification)
		{
			Location current = DataLinkManager.getInst().aLocationProvider.getBestValidLocation();

			if (current == null) // Brak lokalizacji
			{
				return false;
			}
			
			// Tworze tymczasowa lokalizacje pozyskana z MLocation
			MLocation loc = notification.pLocation;
			Location tempLoc = new Location ("dummy");	
			tempLoc.setLatitude(loc.aLatitude);
			tempLoc.setLongitude(loc.aLongitude);
			
			float distance_to_notification = tempLoc.distanceTo(current);
			boolean gps = current.getProvider().equals(LocationManager.GPS_PROVIDER);	
			
			// Czy jesteśmy wystarczająco blisko?
			if( gps?(distance_to_notification < ALWAYS_ACCEPT_RADIUS_FOR_GPS)
				 :(distance_to_notification < ALWAYS_ACCEPT_RADIUS_FOR_NON_GPS))
			{
				result = true;
			}
			else
			{
				// Czy można wyliczyć predkosc?
				float velocity = DataLinkManager.getInst().aLocationProvider.getVelocity();
				
				if(velocity != 0.0)
				{
					
					// OK, okreslmy kierunek, ok?
					float bearing = current.bearingTo(tempLoc);	
					
					// Czy faktycznie jedziemy we wlasciwym kierunku?
					if(DataLinkManager.getInst().aLocationProvider.isBearingNear(bearing, MAX_BEARING_DIFFERENCE))
					{
						float time_to_notification = distance_to_notification/velocity;
						
						if(time_to_notification < MIN_TIME_TO_NOTIFICATION)										
							result = true;
						else
							result = false;
					}
					else
					{
						result = false;
					}
				

				}
				else
				{
					result = false;
				}
			}
			
		}

		return result;
	}
	
	/**
	 * Metoda sprawdza czy ostrzezenie lub reklama (ladnie to nie brzmi, ale zeuralgiczne miejsce produktu) 
	 * dla podanego parametru moze zostac usuniete z trzeciej kolejki. 
	 * @param notification
	 * @return Prawda jesli usunac. 
	 */
	public boolean shouldWarningOrAdBeRemovedFromQueue(ALocalizedNotification notification)
	{
		boolean result = false;
		
		if(!notification.aIsMockNotification)
		{
			Location current = DataLinkManager.getInst().aLocationProvider.getBestValidLocation();
			
			if(current != null)
			{
				MLocation loc = notification.pLocation;
				Location tempLoc = new Location ("dummy");
				tempLoc.setLatitude(loc.aLatitude);
				tempLoc.setLongitude(loc.aLongitude);
				
				float distance_to_notification = tempLoc.distanceTo(current);
				
				if(distance_to_notification <= SHORT_DELETE_ALWAYS_ACCEPT_RADIUS)
				{
					return false;
				}
				
				float velocity = getAvgVelocity();
				
				boolean gps = current.getProvider().equals(LocationManager.GPS_PROVIDER);	
				
				if( gps && current.hasBearing() && velocity != 0.0)
				{					
					float bearing = current.bearingTo(tempLoc);
					
					if(!DataLinkManager.getInst().aLocationProvider.isBearingNear(bearing, MAX_BEARING_DIFFERENCE_BEFORE_REMOVAL))
					{
						result = true;
					}
				}
				 
				
			}
		}
	
		return result;
	}
	
	public boolean shouldNotificationBeRemovedFromThirdQueue(ALocalizedNotification notification)
	{
		boolean result = true;
		
		if(!notification.aIsMockNotification)
		{
			Location current = DataLinkManager.getInst().aLocationProvider.getBestValidLocation();
			
			if(current == null) // Brak lokalizacji
			{
				return false;
			}
			MLocation loc = notification.pLocation;
			Location tempLoc = new Location ("dummy");	
			tempLoc.setLatitude(loc.aLatitude);
			tempLoc.setLongitude(loc.aLongitude);
			
			float distance_to_beacon = tempLoc.distanceTo(current);
			
			if(distance_to_beacon > ALWAYS_DENY_RADIUS_LARGER_THAN)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		
		return result;		
	}
	
	
	
	private float getAvgVelocity()
	{
		float sum = 0;
		
		for(float v: mVelocityArray)
			sum += v;
		
		return sum / VELOCITY_MEASUREMENTS;
	}
}

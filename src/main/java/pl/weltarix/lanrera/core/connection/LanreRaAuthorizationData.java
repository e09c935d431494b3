package pl.weltarix.lanrera.core.connection;

/**
 * Holds the SSID used for the portal; the public field starts null.
 */
public class LanreRaAuthorizationData {
	/***
	 * SSID to the portal
	 */
	public String m_SSID;
}

package com.zalnotor.tokulibraryandroid;

/**
 * Holds test and release switches as statics. Subclasses fill them in
 * initializeATestStaticValuesPrv, so they can be read without an instance.
 */
public abstract class ATest {
	/**
	 * Set this flag to true before exporting the application.
	 * Test mode is then turned off regardless of testModeOn.
	 * 
	 * If this is supposed to be release version then make sure this flag is set to true:
	 */
	protected static boolean isReleaseVersion = false;

	/**
	 * A flag of this field will enable testMode mode for application:
	 */
	protected static boolean testModeOn = false;
	/**
	 * If you want to use testLogin and testPassword credentials for logging to server set this flag to true:
	 */
	public static boolean useTestCredentials = false;
	
	/**
	 * TestLogin for logging to server:
	 */
	public static String testUserLogin = "test_user";
	/**
	 * TestPassword for logging to server:
	 */
	public static String testUserPassword = "<TEST_PASSWORD>";
	
	//Other usefull testMode flags
	/**
	 * If you set this flag to true, then there will be "Send logs to developer" options in settings.
	 * You can set this to true in some alpha version to get logs from end uses.
	 */
	public static boolean displaySendLogsToDeveloperPreference = false;
	/**
	 * this is where we are sending our logs
	 */
	public static String logsDestinationEmailAddress = "logs@mail.example";
	/**
	 * this will be the title of an email. In alpha version it is supposed to explain it is alpha release of version:
	 */
	public static String logsEmailTitle = "Example App Logs";
	
	
	//setting of reflected values for static access, implemented by the extending class
	protected abstract void initializeATestStaticValuesPrv();
	/**
	 * Protected so only subclasses can create an instance.
	 */
	protected ATest(){}
	
	/*!
	 * isReleaseVersion have priority over turning on testMode,
	 * so it will be one or another.
	 * 
	 * Because of that there is calculated for return value, depending if it's release version or not.
	 */
	public static boolean isTestModeOn(){
		// Release wins: when isReleaseVersion is true this returns false even if testModeOn is
		// true.
		return isReleaseVersion ? false : testModeOn;
	}
	
	public static boolean isReleaseVersion(){
		return isReleaseVersion;
	}
}

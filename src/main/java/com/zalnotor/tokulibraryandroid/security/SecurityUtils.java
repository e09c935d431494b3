package com.zalnotor.tokulibraryandroid.security;

/**
 * Scrambles the text of files kept in internal storage: every char is shifted by a fixed offset.
 * The same format as the app's LanreRaUtils.encryptString / decryptDataToString, so either side
 * reads the other's files.
 */
public class SecurityUtils {
	private static final int CHAR_SHIFT = 7;

	public static String encryptString(String decryptedString) {
		return shift(decryptedString, CHAR_SHIFT);
	}

	/**
	 * The inverse of encryptString. Any text is accepted: text that was not encrypted just comes
	 * back shifted.
	 */
	public static String decryptDataToString(String encryptedData) {
		return shift(encryptedData, -CHAR_SHIFT);
	}

	private static String shift(String text, int offset) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] + offset);
		}
		return String.valueOf(chars);
	}
}

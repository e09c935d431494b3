package com.zalnotor.tokulibraryandroid.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;

@SuppressWarnings("unused")
public final class StringUtils {

	private StringUtils() {
		// I'm not being instantiated though
	}

	/**
	 * Check whether a String is null or no length
	 * @param str A string
	 * @return true if the string is null or its length is 0
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Check whether a String is null or no length - it does exactly the same as {@link #isNullOrEmpty(String)}. This method has the reverse naming as the other method.
	 * @param str A string
	 * @return true if the string is null or its length is 0
	 */
	public static boolean isEmptyOrNull(String str) {
		return isNullOrEmpty(str);
	}

	/**
	 * Check whether a String is not null and has a length - opposite to {@link #isNullOrEmpty(String)}
	 * @param str A string
	 * @return true if the string is not null and its length > 0
	 */
	public static boolean isNotEmpty(String str) {
		return !isNullOrEmpty(str);
	}

	/**
	 * Parse the inputStream (reads it line by line)
	 * @param inStream The InputStream to be parsed
	 * @return The whole inputstream inserted into a String
	 */
	public static String parseInputStream(InputStream inStream) {
		return parseInputStream(inStream, true);
	}

	/**
	 * Parse the inputStream (reads it line by line)
	 * @param inStream The InputStream to be parsed
	 * @param shouldCloseTheStream if true the stream is closed else not
	 * @return The whole inputstream inserted into a String, or null if it could not be read
	 */
	public static String parseInputStream(InputStream inStream, boolean shouldCloseTheStream) {
		// Stays null when inStream is null or reading fails with an IOException, so null means
		// "nothing could be read", while an empty stream gives "".
		String retVal = null;
		if (inStream != null) {
			StringBuffer response = new StringBuffer();
			BufferedReader br = null;
			try {
				// No charset is given, so the bytes are decoded with the platform default charset,
				// unlike parseBytes which forces UTF-8.
				br = new BufferedReader(new InputStreamReader(inStream));
				String line;
				// readLine strips every line terminator and "\n" is appended instead, so "a\r\nb"
				// becomes "a\nb\n" and any non-empty result ends with "\n".
				while ((line = br.readLine()) != null) {
					response.append(line);
					response.append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Nothing could be read: null is returned, after the close step below.
				response = null;
			} catch (Exception ex) {
				// Non-IO failures are rethrown unchecked so they are not mistaken for the null
				// read-failure result.
				throw new IllegalStateException(ex);
			}
			/// Close the stream if requested
			if (shouldCloseTheStream) {
				try {
					// Closing the BufferedReader also closes the InputStreamReader and inStream it
					// wraps.
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			retVal = response == null ? null : response.toString();
		}
		return retVal;
	}

	/**
	 * Converting byte array to String
	 * @param str The array to convert
	 * @return String representing the given byte array.
	 */
	public static String parseBytes(byte[] str) {
		// A null array throws NullPointerException here, outside the try, instead of returning
		// null.
		ByteArrayInputStream bais = new ByteArrayInputStream(str);
		String sString = null;
		Writer writer = new StringWriter();
		// Chunks of up to 8192 chars are copied as they come, so input of any length is handled.
		char[] buffer = new char[8192];
		Reader reader;
		try {
			// Decoded explicitly as UTF-8; line breaks are kept as they are, unlike
			// parseInputStream.
			reader = new BufferedReader(new InputStreamReader(bais, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			sString = writer.toString();
		} catch (Exception e) {
			/// Decoding failed - null is returned
		} finally {
			try {
				bais.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sString;
	}

	/**
	 * Return number with the minimum char length (people don't want to see 2.0 - they want only '2').
	 * @param number The value to convert to string
	 * @return String representation of the given number
	 */
	public static <T extends Number> String getValueWithMinLength(T number) {
		/// If there is no floating point data then cast it to long (an int would overflow a Long beyond its range)
		return MathUtils.getNumberOfFloatingPlaces(number) == 0 ? String.valueOf(number.longValue()) : String.valueOf(number);
	}

	/**
	 * Return number up to the Nth floating place
	 * @param numberOfFloatingPlaces number of places to display
	 * @param number The value to modify
	 * @return String representation of the number
	 */
	public static <T extends Number> String getValueWithSetPointLength(T number, int numberOfFloatingPlaces) {
		String retValue;
		/// If we have the right length then apply the min Length and return the result
		if (numberOfFloatingPlaces == MathUtils.getNumberOfFloatingPlaces(number)) {
			// The number already has the requested precision, so only a trailing ".0" is dropped.
			retValue = StringUtils.getValueWithMinLength(number);
		} else {
			/// Round the given value; as a decimal, so no digit is lost to a float and no exponent is printed
			BigDecimal roundedValue = BigDecimal.valueOf(MathUtils.round(number.doubleValue(), numberOfFloatingPlaces)).stripTrailingZeros();
			/// Getting the roundedValue's floating place number
			int roundedValFloatPlaces = Math.max(roundedValue.scale(), 0);

			/// If the rounded number has the same float places number as we would like to, then just apply the min length without worrying
			if (roundedValFloatPlaces == numberOfFloatingPlaces) {
				/// Get the minLength value and return it the method caller
				retValue = roundedValue.toPlainString();
			} else {
				/// Get the minLength value and return it the method caller
				retValue = roundedValue.toPlainString();
				/// We have to append zeroes to the string
				/// If there is no floating place add the dot - (bcoz we want the correct length)
				retValue += roundedValFloatPlaces == 0 ? "." : "";
				// Pads with zeros up to the requested precision: with roundedValFloatPlaces 1 and
				// numberOfFloatingPlaces 3, two zeros are appended, so "2.5" becomes "2.500".
				for (int i = roundedValFloatPlaces; i < numberOfFloatingPlaces; i++) {
					retValue += "0";
				}
			}
		}
		return retValue;
	}

	/**
	 * Encode Bytes to a Base64 String
	 * @param bytes bytes to encode to string
	 * @return the Base64 string
	 */
	public static String bytesToString64(byte[] bytes) {
		// NO_WRAP keeps the output on one line with no line breaks.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * Parse the bytes representing the Base64 string
	 * @param bytes64 a Base64 String
	 * @return the bytes falling out from the string
	 */
	public static byte[] string64ToBytes(String bytes64) {
		// Must be given the same flags used for encoding; malformed Base64 input makes
		// Base64.decode throw IllegalArgumentException.
		return Base64.decode(bytes64, Base64.NO_WRAP);
	}

	/**
	 * Convert a String to a Base64 String
	 * @param str String to convert
	 * @return the Base64 String
	 */
	public static String stringToString64(String str) {
		// getBytes uses the platform default charset, and string64ToString decodes with it too, so
		// a round trip needs both sides on the same charset.
		return StringUtils.bytesToString64(str.getBytes());
	}

	/**
	 * Convert a Base64 String to String
	 * @param bytes64 a Base64 String
	 * @return the String
	 */
	public static String string64ToString(String bytes64) {
		return new String(StringUtils.string64ToBytes(bytes64));
	}

	/**
	 * Get number of occurrence characters in string
	 * @param str The string to perform the search
	 * @param occurence The string to search for
	 * @return number of occurrences
	 */
	public static int getNumberOfOccurences(String str, String occurence) {
		int occurenceNum = 0;
		/// An empty search string would never advance the index
		if (occurence.length() == 0) {
			return occurenceNum;
		}
		// The search restarts after the end of each match, so matches never overlap: "aa" is
		// counted twice in "aaaa", not three times.
		int lastIndex = 0;
		while (lastIndex != -1) {
			lastIndex = str.indexOf(occurence, lastIndex);
			if (lastIndex != -1) {
				occurenceNum++;
				lastIndex += occurence.length();
			}
		}
		return occurenceNum;
	}

	/**
	 * Get number of occurrence characters in string
	 * @param str The string to perform the search
	 * @param occurence The character to search for
	 * @return number of occurrences
	 */
	public static int getNumberOfOccurences(String str, char occurence) {
		// The char becomes a one-character string, so the empty-string early return never applies
		// here.
		return getNumberOfOccurences(str, String.valueOf(occurence));
	}

}

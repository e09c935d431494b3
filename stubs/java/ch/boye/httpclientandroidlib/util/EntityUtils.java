// Stand-in for ch.boye.httpclientandroidlib.util.EntityUtils (HttpClient for Android 4.3, served by no registry):
// hands on to the served Apache HttpCore 4.4 EntityUtils.
package ch.boye.httpclientandroidlib.util;

import java.io.IOException;

import org.apache.http.HttpEntity;

public final class EntityUtils {

	private EntityUtils() { }

	public static String toString(HttpEntity entity) throws IOException {
		return org.apache.http.util.EntityUtils.toString(entity);
	}
}

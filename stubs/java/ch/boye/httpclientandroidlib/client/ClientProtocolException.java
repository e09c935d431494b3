// Stand-in for ch.boye.httpclientandroidlib.client.ClientProtocolException (HttpClient for Android 4.3, served by
// no registry): the served Apache HttpClient 4.5 exception under the old name.
package ch.boye.httpclientandroidlib.client;

public class ClientProtocolException extends org.apache.http.client.ClientProtocolException {

	public ClientProtocolException(Throwable cause) {
		super(cause);
	}
}

// Stand-in for ch.boye.httpclientandroidlib.entity.mime.content.StringBody (HttpClient for Android 4.3, served by
// no registry): the served Apache HttpMime 4.5 StringBody (text/plain, US-ASCII) under the old name.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("deprecation")
public class StringBody extends org.apache.http.entity.mime.content.StringBody {

	public StringBody(String text) throws UnsupportedEncodingException {
		super(text);
	}
}

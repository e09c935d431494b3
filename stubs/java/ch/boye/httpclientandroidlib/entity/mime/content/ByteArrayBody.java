// Stand-in for ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody (HttpClient for Android 4.3, served
// by no registry): the served Apache HttpMime 4.5 ByteArrayBody under the old name.
package ch.boye.httpclientandroidlib.entity.mime.content;

public class ByteArrayBody extends org.apache.http.entity.mime.content.ByteArrayBody {

	public ByteArrayBody(byte[] data, String filename) {
		super(data, filename);
	}
}

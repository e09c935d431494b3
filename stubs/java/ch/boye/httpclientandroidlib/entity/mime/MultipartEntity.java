// Stand-in for ch.boye.httpclientandroidlib.entity.mime.MultipartEntity (HttpClient for Android 4.3, served by no
// registry): the served Apache HttpMime 4.5 MultipartEntity under the old name.
package ch.boye.httpclientandroidlib.entity.mime;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity(HttpMultipartMode mode) {
		super(org.apache.http.entity.mime.HttpMultipartMode.valueOf(mode.name()));
	}
}

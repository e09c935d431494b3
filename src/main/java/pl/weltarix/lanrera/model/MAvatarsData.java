package pl.weltarix.lanrera.model;

/**
 * Holds avatars data frm WS response for getting other users' avatars
 */
public class MAvatarsData {

    /**
     * Image and audio avatar bytes, kept as raw arrays.
     */
    public byte[] avatarImageData;
    public byte[] avatarAudioData;
}

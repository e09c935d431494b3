package com.quavania.samples.ilbc;

import android.app.Activity;

import com.zalnotor.tokulibraryandroid.connection.IRequestResponseListener;
import com.zalnotor.tokulibraryandroid.enums.EOperationStatus;

import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;

/**
 * iLBC (RFC 3951) encoder: one block of 16-bit little-endian 8 kHz mono PCM to one frame, on
 * libjitsi's Java iLBC codec. Also holds the pre-login check the application marks as made.
 */
public class ilbc_encoder {

	//----------------------------------------------------------------------------------------------------
	// FIELDS
	//----------------------------------------------------------------------------------------------------

	/** mode (ms per block) -> bytes of PCM per block */
	public static final Map<Integer, Integer> ModeToLength = new HashMap<Integer, Integer>();
	/** mode (ms per block) -> 16-bit words per encoded frame */
	public static final Map<Integer, Integer> ModeToNoOfWords = new HashMap<Integer, Integer>();

	static {
		ModeToLength.put(20, 320);
		ModeToLength.put(30, 480);
		ModeToNoOfWords.put(20, 19);
		ModeToNoOfWords.put(30, 25);
	}

	private static boolean m_AlreadyChecked = false;

	private final JavaEncoder m_Encoder = new JavaEncoder();
	private final Buffer m_In = new Buffer();
	private final Buffer m_Out = new Buffer();
	private final byte[] m_Frame;
	private final int m_BlockLength;

	//----------------------------------------------------------------------------------------------------
	// METHODS
	//----------------------------------------------------------------------------------------------------

	public ilbc_encoder(int mode) {
		m_BlockLength = ModeToLength.get(mode);
		m_Frame = new byte[ModeToNoOfWords.get(mode) * 2];
		m_Encoder.setFormatParameters(Collections.singletonMap("mode", String.valueOf(mode)));
		Format in = m_Encoder.getSupportedInputFormats()[0];
		m_Encoder.setInputFormat(in);
		m_Encoder.setOutputFormat(m_Encoder.getSupportedOutputFormats(in)[0]);
		try {
			m_Encoder.open();
		} catch (ResourceUnavailableException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encodes one block of PCM from decoded[decodedOffset] into one frame at encoded[encodedOffset].
	 * @return number of bytes written
	 */
	public int encode(byte[] encoded, int encodedOffset, byte[] decoded, int decodedOffset) {
		m_In.setData(decoded);
		m_In.setOffset(decodedOffset);
		m_In.setLength(m_BlockLength);
		m_Out.setData(m_Frame);
		m_Out.setLength(0);
		m_Encoder.process(m_In, m_Out);
		System.arraycopy(m_Frame, 0, encoded, encodedOffset, m_Frame.length);
		return m_Frame.length;
	}

	public static void setAlreadyChecked(boolean alreadyChecked) {
		m_AlreadyChecked = alreadyChecked;
	}

	/**
	 * The check made before each login. With closeWithoutChecking it checks nothing and finishes
	 * the activity; otherwise it answers OK through the listener when the check is marked as made,
	 * else BLOCKED.
	 * @return true when the answer is OK
	 */
	public static boolean testFun(Activity activity, boolean closeWithoutChecking, IRequestResponseListener listener) {
		if (closeWithoutChecking) {
			activity.finish();
			return false;
		}
		listener.onResponse(m_AlreadyChecked ? EOperationStatus.OK : EOperationStatus.BLOCKED, null, null);
		return m_AlreadyChecked;
	}
}

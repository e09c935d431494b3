package com.quavania.samples.ilbc;

import org.jitsi.impl.neomedia.codec.audio.ilbc.JavaDecoder;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.ResourceUnavailableException;

/**
 * iLBC (RFC 3951) decoder: one frame to one block of 16-bit little-endian 8 kHz mono PCM, on
 * libjitsi's Java iLBC codec. That codec takes the mode from the frame length and always decodes
 * normally with the enhancer on, which is what the callers ask for (enhancer 1, decode mode 1).
 */
public class ilbc_decoder {

	//----------------------------------------------------------------------------------------------------
	// FIELDS
	//----------------------------------------------------------------------------------------------------

	private final JavaDecoder m_Decoder = new JavaDecoder();
	private final Buffer m_In = new Buffer();
	private final Buffer m_Out = new Buffer();
	private final byte[] m_Block;
	private final int m_FrameLength;

	//----------------------------------------------------------------------------------------------------
	// METHODS
	//----------------------------------------------------------------------------------------------------

	public ilbc_decoder(int mode, int enhancer) {
		m_Block = new byte[ilbc_encoder.ModeToLength.get(mode)];
		m_FrameLength = ilbc_encoder.ModeToNoOfWords.get(mode) * 2;
		Format in = m_Decoder.getSupportedInputFormats()[0];
		m_Decoder.setInputFormat(in);
		m_Decoder.setOutputFormat(m_Decoder.getSupportedOutputFormats(in)[0]);
		try {
			m_Decoder.open();
		} catch (ResourceUnavailableException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes one frame from encoded[encodedOffset] into one block of PCM at decoded[decodedOffset].
	 * @return number of samples written
	 */
	public short decode(byte[] decoded, int decodedOffset, byte[] encoded, int encodedOffset, short mode) {
		m_In.setData(encoded);
		m_In.setOffset(encodedOffset);
		m_In.setLength(m_FrameLength);
		m_Out.setData(m_Block);
		m_Out.setLength(0);
		m_Decoder.process(m_In, m_Out);
		System.arraycopy(m_Block, 0, decoded, decodedOffset, m_Block.length);
		return (short) (m_Block.length / 2);
	}
}

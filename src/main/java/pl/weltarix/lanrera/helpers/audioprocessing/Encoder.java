/*
 * Encodes raw PCM bytes with iLBC in fixed-size blocks and collects the encoded bytes in memory.
 * Each encode call joins the bytes left over from the previous call to the new data, encodes every
 * full block and keeps the remainder for the next call. getEncodedRecording encodes any remainder
 * as one final, zero-padded block and returns all the encoded bytes as a stream. Both methods are
 * synchronized on the encoder.
 */
package pl.weltarix.lanrera.helpers.audioprocessing;

import com.quavania.samples.ilbc.ilbc_encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import pl.weltarix.lanrera.Finals;

public class Encoder {

    private ilbc_encoder aIlbc_encoder;
    private ByteArrayOutputStream aByteBuffer;
    private static final int DEFAULT_BYTE_BUFFER_SIZE = 1000000;
    /**
     * The count of leftover bytes held in aQueueBuffer; after each encode it is below
     * aBlockLengthToEncode.
     */
    private int aQueueBufferBytes;
    private byte[] aQueueBuffer;
    private int aBlockLengthToEncode;
    private int aEncodedBlockLength;
    


    public Encoder() {
        aIlbc_encoder = new ilbc_encoder(Finals.ILBC_MODE);
        aByteBuffer = new ByteArrayOutputStream( DEFAULT_BYTE_BUFFER_SIZE );
        aBlockLengthToEncode = ilbc_encoder.ModeToLength.get(Finals.ILBC_MODE);
        aEncodedBlockLength = ilbc_encoder.ModeToNoOfWords.get(Finals.ILBC_MODE) * 2;
        // This is only the starting buffer; every encode call replaces it with one of block
        // length.
        aQueueBuffer = new byte[aEncodedBlockLength];
    }

    
	public synchronized void encode(byte[] data) {
		byte[] encoded_bytes = new byte[aEncodedBlockLength];
		byte[] blockToEncode;

		// For example, with a 480-byte block, 100 leftover bytes and a 640-byte chunk,
		// dataToEncode holds 740 bytes, one block is encoded and 260 bytes carry over.
		byte[] dataToEncode = new byte[aQueueBufferBytes + data.length];
		System.arraycopy(aQueueBuffer, 0, dataToEncode, 0, aQueueBufferBytes);
		System.arraycopy(data, 0, dataToEncode, aQueueBufferBytes, data.length);

		blockToEncode = new byte[aBlockLengthToEncode];

		boolean bStop = false;
		int offset = 0;
		int iBytes = dataToEncode.length;
		while (!bStop && (iBytes >= aBlockLengthToEncode)) {
			// Copy new block into blockToEncode
			System.arraycopy(dataToEncode, offset, blockToEncode, 0, blockToEncode.length);
			aIlbc_encoder.encode(encoded_bytes, 0, blockToEncode, 0);

			try {
				// OutputStream.write(byte[]) declares IOException, hence the catch, and it copies
				// encoded_bytes, so the array can be reused on the next block.
				aByteBuffer.write(encoded_bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			iBytes = iBytes - aBlockLengthToEncode;
			offset = offset + aBlockLengthToEncode;

		}

		aQueueBufferBytes = iBytes;
		// The new buffer is block-sized and zero-filled, so a final partial block gets zero
		// padding past aQueueBufferBytes.
		aQueueBuffer = new byte[aBlockLengthToEncode];
		System.arraycopy(dataToEncode, dataToEncode.length - iBytes, aQueueBuffer, 0, iBytes);
	}


	
	/**
	 * Returns an inputStream containing encoded audio samples.
	 * 
	 * @return an inputStream containing encoded audio samples
	 */
	public synchronized InputStream getEncodedRecording() {

		if (aQueueBufferBytes > 0) {
    	    byte[] encoded_bytes = new byte[aEncodedBlockLength];
	   		aIlbc_encoder.encode(encoded_bytes, 0, aQueueBuffer, 0);

			try {
				aByteBuffer.write(encoded_bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new ByteArrayInputStream(aByteBuffer.toByteArray());
	}
    
    
    
}

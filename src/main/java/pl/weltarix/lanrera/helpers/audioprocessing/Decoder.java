package pl.weltarix.lanrera.helpers.audioprocessing;

import com.quavania.samples.ilbc.ilbc_decoder;
import com.quavania.samples.ilbc.ilbc_encoder;

import java.io.ByteArrayOutputStream;

import pl.weltarix.lanrera.Finals;

/**
 * Decodes iLBC data one block at a time. aByteBuffer is never reset, so decode(byte[]) returns the
 * output of all earlier calls on this instance as well.
 */
public class Decoder
{

    private ilbc_decoder aIlbc_decoder;
    private ByteArrayOutputStream aByteBuffer;
    private static final int DEFAULT_BYTE_BUFFER_SIZE = 1000000;
    private int aDecodedBlockLength;


    public Decoder() {
        aIlbc_decoder = new ilbc_decoder(Finals.ILBC_MODE, Finals.ILBC_ENHANCER_MODE);
        aByteBuffer = new ByteArrayOutputStream( DEFAULT_BYTE_BUFFER_SIZE );
        // Bytes per decoded block. This must use the same mode key as the Encoder that produced
        // the data.
        aDecodedBlockLength = ilbc_encoder.ModeToLength.get(Finals.ILBC_MODE);
    }
    
	/**
	 * Decodes the ENTIRE input data and returns a byte array containing the decoded data.
	 * (can cause OutOfMemoryError, if input data is too big!)
	 * @param encodedData - stream of bytes to decode
	 * @return - byte array containing the decoded data
	 */
    public byte[] decode(byte[] encodedData)
    {
		int offset = 0;
		// Both equal one encoded block. offset counts blocks, not bytes, and size shrinks only for
		// a final partial block.
		int increment = ilbc_encoder.ModeToNoOfWords.get(Finals.ILBC_MODE) * 2;
		int size = ilbc_encoder.ModeToNoOfWords.get(Finals.ILBC_MODE) * 2;
		byte[] encodedBlock;
		int encodedBytes = encodedData.length;
		while (encodedBytes > 0)
		{
			if (encodedBytes < size)
			{
				size = encodedBytes;
			}

			// A fresh block each pass, so a short final block is zero-padded before decoding.
			encodedBlock = new byte[ilbc_encoder.ModeToNoOfWords.get(Finals.ILBC_MODE) * 2];
			System.arraycopy(encodedData, offset * increment, encodedBlock, 0, size);
			byte [] result=pDecode(encodedBlock);	

			//
			// Write decoded data to buffer
			//
			aByteBuffer.write(result,0,result.length);

			encodedBytes = encodedBytes - size;
			offset++;
		}

		return aByteBuffer.toByteArray();
    }
    
	/**
	 * Decodes a part of the input data and returns a byte array containing the decoded data.
	 * @param buffer - stream of bytes to decode
	 * @param audioPlaybackPart - part number to decode
	 * @return - decoded samples for part, given with audioPlaybackPart
	 */
    public byte[] decode(byte[] buffer, int audioPlaybackPart) 
    {
		int size = ilbc_encoder.ModeToNoOfWords.get(Finals.ILBC_MODE) * 2;
		byte[] encodedBlock = new byte[size];
    	
    	byte[] result;
		
		// Part n needs size*(n+1) bytes, otherwise it returns an empty array, which callers treat
		// as the end.
		if (buffer.length >= (size * audioPlaybackPart) + size) {
			System.arraycopy(buffer, (size * audioPlaybackPart), encodedBlock, 0, size);
			result = pDecode(encodedBlock);
		} else {
			result = new byte[0];
		}
		return result;
	}

    /**
     * 
     * @param encodedData
     *            - byte array containing one encoded block
     * @return - decoded bytes in byte array
     */
    private byte[] pDecode(byte[] encodedData) 
    {

        // Each call returns a new array holding one decoded block.
        byte[] decodedData = new byte[aDecodedBlockLength];

        // Decode the next block - result is put into decodedData
        aIlbc_decoder.decode(decodedData, 0, encodedData, 0, (short) 1);
        return decodedData;
    }



}

/*
 * Static helpers that read and write 16-bit values stored little-endian in a byte array, with the
 * low byte at the offset and the high byte at offset + 1.
 */
package com.quavania.samples.ilbc;

/**
 * Utilities class for read\write operations on arrays
 */

public class ArrayIOUtils {

	public static int readInt16(byte[] input,int inputOffset){
    	// The high byte keeps its sign while the low byte is masked, so bytes {0xFF, 0xFF} give
    	// -1, not 65535.
    	return (input[inputOffset + 1] << 8) | (((int)input[inputOffset]) & 0xff);
    }
    
    public static short readShort(byte[] input,int inputOffset){
    	return (short)((input[inputOffset + 1] << 8) | (((int)input[inputOffset]) & 0xff));
    }
    
    public static void writeInt16(int input, byte[] output, int outputOffset) {
    	output[outputOffset] = (byte)(input & 0x00ff);
    	output[outputOffset + 1] = (byte)(input >> 8);  
    }
    
    public static void writeShort(short input, byte[] output, int outputOffset) {
    	writeInt16(input, output, outputOffset);  
    }

}

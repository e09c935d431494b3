/*
 * Reads an InputStream to its end into a byte array, returning null for a null stream.
 */
package com.zalnotor.tokulibraryandroid.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils
{
    private StreamUtils(){;}

    public static byte[] inputStreamToBytes(InputStream is) throws IOException
    {
        if(is == null)
            return null;

        byte[] byteBuffer = new byte[8192];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            int count;

            // Reads up to 8192 bytes per call until read returns -1; the stream is not closed
            // here.
            while ((count = is.read(byteBuffer)) != -1)
            {
                baos.write(byteBuffer, 0, count);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();

            throw e;
        }


        return baos.toByteArray();
    }
}

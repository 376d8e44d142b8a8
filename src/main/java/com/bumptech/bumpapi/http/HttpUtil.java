/*
 * Reads a response stream fully into memory, as bytes or as text.
 */
package com.bumptech.bumpapi.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpUtil {
    public static byte[] getBytesFromStream(InputStream is) {

        byte[] bytes = null;
        ByteArrayOutputStream baos = null;
        if (is != null) {
            baos = new ByteArrayOutputStream();
            try {
                int size = 8192;
                byte[] buf = new byte[size];
                int numBytes = 0;
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                while ((numBytes = is.read(buf)) > 0) {
                    baos.write(buf, 0, numBytes);
                }
                baos.flush();

                // An IOException skips this line, so the method returns null rather than partial
                // data; a null stream also gives null.
                bytes = baos.toByteArray();
            } catch (IOException e) {
                // read failed, return null
            } finally {
                try {
                    baos.close();
                } catch (IOException ignore) {
                    // ignore
                }
            }
        }
        return bytes;
    }

    public static String getStringFromStream(InputStream is) {
        byte[] data = getBytesFromStream(is);
        // Decodes with the platform default charset; a null byte result passes through as null.
        return ((data != null) ? new String(data) : null);
    }
}

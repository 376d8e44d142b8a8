package com.talnora.android.followme;

/**
 * Base64 for the encrypted data rows and keys the server sends: encodes without line breaks and
 * decodes text with or without them, handing on to android.util.Base64.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) throws Base64DecoderException {
        if (text == null) {
            throw new Base64DecoderException("No Base64 text", null);
        }
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 text", e);
        }
    }

    public static byte[] decode(byte[] text) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 text", e);
        }
    }
}

/*
 * Derives a key string from a caller value, the show abbreviation with hyphens turned into
 * underscores, and a slug, then uses it to encrypt a JSON object into Base64 text or to decrypt
 * such text back into JSON. The key is the first 32 characters of computeSHA1's lowercase hex of
 * that concatenation, so encryptAsJson and decryptAsJson need the same data and slug to
 * round-trip. The remaining methods are independent helpers: Base64 of a file's bytes and hex
 * digests. Failures are printed and returned as null rather than thrown.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.util.Base64OutputStream;
import android.util.Log;

import com.talnora.android.followme.Base64;
import com.talnora.android.followme.SecurityUtils;
import com.talnora.android.followme.SyncEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public class Crypt {

    /**
     * For data "u1", abbreviation "my-show" and slug "s", the hashed string is "u1my_shows", and
     * its 40-character SHA-1 hex is cut to 32 characters before encryptAES. A null abbreviation
     * throws inside the try, so the result is null.
     */
    public static String encryptAsJson(Context ctx, String data, String slug, JSONObject json) {
        try {
            String jkey = data + SyncEngine.abbreviation(ctx).replace("-", "_") + slug;

            String key = computeSHA1(jkey);
            String userKey = key.substring(0, 32);
            byte[] encrypted = SecurityUtils.encryptAES(userKey, json.toString());
            return Base64.encode(encrypted);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d("debug", "Failed to encode");
            return null;
        }
    }

    public static JSONObject decryptAsJson(Context ctx, String data, String slug, String encryptedData) {
        try {
            String abbreviation = SyncEngine.abbreviation(ctx);
            // The null abbreviation is checked explicitly here, whereas the other two methods
            // reach null through the caught exception.
            if (abbreviation == null) {
                return null;
            }
            String jkey = data + abbreviation.replace("-", "_") + slug;

            String key = computeSHA1(jkey);
            byte[] decodedData = Base64.decode(encryptedData);
            String userKey = key.substring(0, 32);
            byte[] decrypted = SecurityUtils.decryptAES(userKey, decodedData);
            // Any failure in decoding, decrypting or parsing the text as JSON lands in the catch
            // and yields null.
            String decoded =  new String(decrypted);

            return new JSONObject(decoded);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("debug", "Failed to decode");
            return null;
        }
    }

    /**
     * Uses the same key derivation as decryptAsJson, but passes the 32-character key as bytes to
     * SecurityUtils.decrypt rather than to decryptAES.
     */
    public static JSONObject decryptServerJson(Context ctx, String data, String slug, String encryptedData) {
        try {
            String jkey = data + SyncEngine.abbreviation(ctx).replace("-", "_") + slug;
            String key = computeSHA1(jkey);
            String userKey = key.substring(0, 32);
            byte[] decodedData = Base64.decode(encryptedData);
            byte[] decrypted = SecurityUtils.decrypt(userKey.getBytes(), decodedData);
            String decoded =  new String(decrypted);

            return new JSONObject(decoded);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("debug", "Failed to decode");
            return null;
        }
    }

    /**
     * Reads the file in 10 KB chunks through a Base64 stream; with android.util.Base64.DEFAULT the
     * output text is split into lines. Returns null if the file cannot be opened or read.
     */
    public static String base64EncodeFile(File file) {
        String result = null;

        try {
            FileInputStream fis = new FileInputStream(file.getAbsolutePath());

            final int BUFFER_SIZE = 10240;
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Base64OutputStream b64os = new Base64OutputStream(baos, android.util.Base64.DEFAULT);
            while (true) {
                bytesRead = fis.read(buffer);

                if (bytesRead == -1) {
                    break;
                }

                b64os.write(buffer, 0, bytesRead);
            }

            // Closing flushes the final encoded block and padding
            b64os.close();
            result = baos.toString();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the lowercase hex of the SHA-1 digest, always 40 characters. Each signed byte is
     * shifted into 0..255 and single digits get a leading zero, so -1 becomes "ff" and 10 becomes
     * "0a". Any exception gives null.
     */
    public static String computeSHA1(String toHash) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(toHash.getBytes());

            byte[] digest = md.digest();
            StringBuffer buf = new StringBuffer(md.getDigestLength() * 2);
            for (int j = 0; j < md.getDigestLength(); j++) {
                int b = digest[j];
                if (b < 0) {
                    b += 256;
                }
                String h = Integer.toHexString(b);
                if (h.length() == 1) {
                    buf.append('0');
                }
                buf.append(h);
            }

            return buf.toString();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives the same 40-character lowercase hex as computeSHA1, produced by Hex.encodeHex.
     */
    public static String SHA1HexHash(String data) {
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        digest.update(data.getBytes());

        return new String(Hex.encodeHex(digest.digest()));
    }

    /**
     * Uses SHA-256, so the result is 64 lowercase hex characters.
     */
    public static String SHAHash(String data) {
        MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        digest.update(data.getBytes());

        return new String(Hex.encodeHex(digest.digest()));
    }

    public static String md5HexHash(String data) {
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        digest.update(data.getBytes());

        return new String(Hex.encodeHex(digest.digest()));
    }

    /**
     * Unlike md5HexHash, BigInteger.toString(16) drops leading zeros, so the result can be shorter
     * than 32 hex characters.
     */
    public static String md5(String data) {
        MessageDigest digest = null;
        try {
            digest = java.security.MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        digest.update(data.getBytes(), 0, data.length());

        return new BigInteger(1, digest.digest()).toString(16);
    }

}

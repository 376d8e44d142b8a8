package com.talnora.android.followme;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Hashes and AES (ECB) for the app's encrypted data. Formats:
 * - decrypt: data rows from the server (registrants, beacons, alerts), zero-padded to the block
 *   size and not PKCS-padded; the trailing zero bytes are removed.
 * - paddedDecrypt: files (embargoed slides), PKCS#5-padded.
 * - encryptAES/decryptAES: data the app stores itself, PKCS#5-padded, keyed by the UTF-8 bytes of
 *   a key string.
 * Keys are 16, 24 or 32 bytes (AES-128/192/256), e.g. the 32 bytes of SHAHash.
 */
public class SecurityUtils {

    private static final String PADDED = "AES/ECB/PKCS5Padding";
    private static final String UNPADDED = "AES/ECB/NoPadding";

    /** Lower-case hex MD5 of the UTF-8 text, 32 characters. */
    public static String md5(String text) {
        return new String(Hex.encodeHex(digest("MD5", text)));
    }

    /** SHA-256 of the UTF-8 text: a 32-byte AES key. */
    public static byte[] SHAHash(String text) {
        return digest("SHA-256", text);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] plain = cipher(UNPADDED, Cipher.DECRYPT_MODE, key).doFinal(data);
        int length = plain.length;
        while (length > 0 && plain[length - 1] == 0) {
            length--;
        }
        byte[] result = new byte[length];
        System.arraycopy(plain, 0, result, 0, length);
        return result;
    }

    public static byte[] paddedDecrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        return cipher(PADDED, Cipher.DECRYPT_MODE, key).doFinal(data);
    }

    public static byte[] encryptAES(String key, String text) throws GeneralSecurityException {
        return cipher(PADDED, Cipher.ENCRYPT_MODE, key.getBytes(StandardCharsets.UTF_8))
                .doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decryptAES(String key, byte[] data) throws GeneralSecurityException {
        return paddedDecrypt(key.getBytes(StandardCharsets.UTF_8), data);
    }

    private static Cipher cipher(String transformation, int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-256 are on every Java and Android platform
            throw new IllegalStateException(e);
        }
    }
}

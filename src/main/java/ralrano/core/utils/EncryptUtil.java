/*
 * Gives three stateless string transforms over UTF-8 bytes: an MD5 hex digest, a Blowfish cipher
 * text for the login password, and plain Base64. The digest and the cipher are built on the
 * platform's MessageDigest and Cipher. Both Base64 outputs use the NO_WRAP form, and toHex serves
 * only the digest.
 */
package ralrano.core.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Digest and cipher helpers.
 *
 * <p>Password form of the login protocol ({@link #buildECBString}): Blowfish in ECB mode with
 * PKCS5 padding. The key is the UTF-8 bytes of the key string (the callers pass the user name
 * followed by their salt), cut to the first 56 bytes when longer, since Blowfish keys hold at most
 * 448 bits. The cipher text is sent as standard Base64 on one line (with "=" padding). The server
 * decrypts with the same key form.
 */
public final class EncryptUtil {

    private static final int BLOWFISH_MAX_KEY_BYTES = 56;

    private EncryptUtil() {
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex digits, e.g. "abc" gives
     * "900150983cd24fb0d6963f7d28e17f72". A null input is digested as the empty string.
     */
    public static String getMD5String(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((source == null ? "" : source).getBytes(StandardCharsets.UTF_8));
            return toHex(digest);
        } catch (Exception e) {
            // MD5 is always present on the platform
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts plain with Blowfish/ECB/PKCS5Padding under key and returns the cipher text in
     * Base64. Returns null when key or plain is null or the key is empty.
     */
    public static String buildECBString(String key, String plain) {
        // An empty key is turned away here because SecretKeySpec throws on an empty key array. An
        // empty plain text is accepted; it pads to one 8-byte block, which is 12 Base64
        // characters.
        if (key == null || plain == null || key.length() == 0) {
            return null;
        }
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            // Only the first 56 bytes reach the cipher, so two keys that agree in those bytes give
            // the same cipher text. A key made of multibyte characters may be cut inside a
            // character.
            if (keyBytes.length > BLOWFISH_MAX_KEY_BYTES) {
                keyBytes = Arrays.copyOf(keyBytes, BLOWFISH_MAX_KEY_BYTES);
            }
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "Blowfish"));
            // PKCS5 padding always adds 1 to 8 bytes, so the cipher text is the next multiple of 8
            // above the plain length. For example, 5 bytes give 8 (12 Base64 characters) and 8
            // bytes give 16 (24 characters).
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            // A failure comes back as null, the same value as a missing argument, so callers see
            // one result for both.
            Trace.e("EncryptUtil", "blowfish ecb failed: " + e);
            return null;
        }
    }

    /**
     * Base64 of the UTF-8 bytes, on one line with no line breaks, e.g. "ab" gives "YWI=".
     */
    public static String encryptBASE64(String source) {
        // A null source is encoded as the empty string, which gives an empty result.
        byte[] bytes = (source == null ? "" : source).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255. For example, -1 becomes 255 and prints as
            // "ff" instead of "ffffffff".
            int v = b & 0xff;
            // Values below 16 get a leading zero so every byte takes two digits (10 prints as
            // "0a"), which keeps a 16-byte digest at 32 characters.
            if (v < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}

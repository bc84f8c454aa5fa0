/*
 * Checks EncryptUtil's MD5, Blowfish and Base64 helpers, and CoreUtils' HTML-to-text conversion.
 * Each Blowfish result is checked by decrypting it again with the JCE in the private decrypt
 * helper, which cuts long keys the same way. A successful round trip therefore confirms the cipher
 * mode, the padding, the Base64 wrapping and the key handling together.
 */
package ralrano.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptUtilTest {

    /**
     * Uses Blowfish/ECB/PKCS5Padding keyed with the UTF-8 bytes of the key. Keys over 56 bytes,
     * the most Blowfish accepts, are cut to their first 56 bytes.
     */
    private static String decrypt(String key, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        if (k.length > 56) {
            k = java.util.Arrays.copyOf(k, 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "Blowfish"));
        return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    @Test
    public void md5IsLowercaseHex() {
        // These are known MD5 values given as 32 lowercase hex digits. A null input must hash
        // exactly like the empty string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtil.getMD5String("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", EncryptUtil.getMD5String(""));
        assertEquals(EncryptUtil.getMD5String(""), EncryptUtil.getMD5String(null));
    }

    @Test
    public void ecbPasswordIsBlowfishBase64UnderUserKey() throws Exception {
        String key = "alice" + "gikoo@2013";
        // The key is the user name followed by a fixed suffix, so a different user name gives a
        // different key, as the last assertion relies on.
        String cipherText = EncryptUtil.buildECBString(key, "secret-1");
        // 8 plain bytes pad to two 8-byte blocks, 16 bytes in 24 Base64 characters
        assertEquals(24, cipherText.length());
        assertTrue(cipherText.matches("[A-Za-z0-9+/]+=*"));
        assertEquals("secret-1", decrypt(key, cipherText));
        // ECB is deterministic, and the key matters
        assertEquals(cipherText, EncryptUtil.buildECBString(key, "secret-1"));
        assertNotEquals(cipherText, EncryptUtil.buildECBString("bob" + "gikoo@2013", "secret-1"));
    }

    @Test
    public void ecbKeyLongerThanBlowfishAllowsIsCut() throws Exception {
        // The whole key is 76 bytes, well over 56, so decryption succeeds only if EncryptUtil cuts
        // the key exactly as decrypt does.
        String key = "a-very-long-user-name-that-goes-on-and-on@example.com" + "ENCRYPT_KEY_PLACEHOLDER";
        String cipherText = EncryptUtil.buildECBString(key, "pw");
        assertEquals("pw", decrypt(key, cipherText));
        // An empty key or a null text gives null rather than an exception.
        assertNull(EncryptUtil.buildECBString("", "pw"));
        assertNull(EncryptUtil.buildECBString("key", null));
    }

    @Test
    public void base64AndHtml() {
        // The two bytes of "ab" fill three Base64 characters, and one '=' pads the result to four.
        assertEquals("YWI=", EncryptUtil.encryptBASE64("ab"));
        Spanned text = CoreUtils.convertHtmlToText("<b>Hi</b> &amp; bye");
        assertEquals("Hi & bye", text.toString());
        // A null HTML string gives an empty Spanned, not null.
        assertEquals("", CoreUtils.convertHtmlToText(null).toString());
    }
}

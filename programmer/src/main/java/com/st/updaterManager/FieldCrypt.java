/*
 * Turns a string into Base64 text of its AES cipher, and back. One fixed key built into the class
 * is used with ECB mode and PKCS5 padding. decryptData reverses encryptData, with UTF-8 for the
 * text on both ends.
 */
package com.st.updaterManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/*
 * Ciphers the proxy password kept in the ini file: AES, stored as Base64 text.
 */
public class FieldCrypt {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * Sixteen bytes, so the cipher runs as AES-128; both methods build their key spec from this
     * same array.
     */
    private static final byte[] KEY = {
        0x7E, 0x2D, 0x59, 0x1D, 0x35, 0x20, 0x22, 0x68,
        0x25, 0x34, 0x2E, 0x60, 0x12, 0x50, 0x77, 0x54 };

    public static String encryptData(String sData) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
        // The cipher bytes are Base64-encoded so the result is plain ASCII that can be stored as
        // ini text; a null sData throws NullPointerException at getBytes.
        return new String(Base64.encodeBase64(cipher.doFinal(sData.getBytes("UTF-8"))), "US-ASCII");
    }

    public static String decryptData(String sData) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // Null or empty input returns "" before any cipher work, so an unset password reads back
        // as empty.
        if (sData == null || sData.isEmpty()) {
            return "";
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
        // Text that is not Base64 of a cipher made with this key can fail in doFinal with
        // BadPaddingException or IllegalBlockSizeException.
        return new String(cipher.doFinal(Base64.decodeBase64(sData)), java.nio.charset.StandardCharsets.UTF_8);
    }
}

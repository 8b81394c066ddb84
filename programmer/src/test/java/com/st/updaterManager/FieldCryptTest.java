/*
 * Checks that FieldCrypt's two static calls undo each other on a proxy password, and that the
 * ciphered form is Base64 and differs from the clear text. It also checks that Base64 input which
 * was never produced by encryptData makes decryptData throw a block-size or padding error instead
 * of returning a string.
 */
package com.st.updaterManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

class FieldCryptTest {

    @Test
    void proxyPasswordIsStoredCipheredAndComesBack() throws Exception {
        // encryptData and decryptData are static and take no key argument, so the round trip below
        // works only with whatever key FieldCrypt holds itself.
        String stored = FieldCrypt.encryptData("s3cret pass");
        assertNotEquals("s3cret pass", stored);
        // the callers tell ciphered from clear passwords by their Base64 form
        assertTrue(Base64.isArrayByteBase64(stored.getBytes()));
        assertEquals("s3cret pass", FieldCrypt.decryptData(stored));
    }

    @Test
    void clearTextIsNotAcceptedAsCipher() {
        // The input is well-formed Base64, so the failure can come only from the cipher step, not
        // from the Base64 decoding.
        Exception e = assertThrows(Exception.class, () -> FieldCrypt.decryptData("cGxhaW4="));
        assertTrue(e instanceof IllegalBlockSizeException || e instanceof BadPaddingException);
    }
}

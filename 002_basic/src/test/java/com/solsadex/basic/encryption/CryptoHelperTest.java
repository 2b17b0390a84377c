/*
 * Checks the AES-GCM round trip. Two encryptions of one text differ because of the random IV,
 * decryption restores the text, and a different 16-byte key fails the tag check.
 */
package com.solsadex.basic.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CryptoHelperTest {

    @Test
    void roundTripAndWrongKey() throws CryptoException {
        // 16 ASCII characters give a 16-byte, AES-128 key.
        final Crypto crypto = Crypto.buildAESGCMCrypto("0123456789abcdef");
        final String encrypted = CryptoHelper.encrypt("secret", crypto);

        assertNotEquals(encrypted, CryptoHelper.encrypt("secret", crypto));
        assertEquals("secret", CryptoHelper.decrypt(encrypted, crypto));
        assertThrows(CryptoException.class, () -> CryptoHelper.decrypt(encrypted, Crypto.buildAESGCMCrypto("fedcba9876543210")));
    }
}

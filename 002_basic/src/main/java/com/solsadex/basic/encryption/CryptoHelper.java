/*
 * Encrypts and decrypts strings with the transformation and key held by a Crypto, as Base64 text.
 * encrypt draws a fresh IV on each call, so equal texts encrypt differently; decrypt reads that IV
 * back from the front of the data. Cipher failures, malformed Base64 and data too short for an IV
 * all surface as CryptoException.
 */
package com.solsadex.basic.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypted text is Base64 of a random 12-byte IV followed by the cipher text and its tag.
 */
public class CryptoHelper
{
    private static final int IV_LENGTH = 12;
    /**
     * The 128-bit tag is appended by doFinal, so the output is 12 + n + 16 bytes. For "secret" (6
     * bytes) that is 34 bytes, or 48 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String text, Crypto crypto) throws CryptoException
    {
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV for each message, since GCM must not reuse an IV with the same key.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(crypto.getTransformation());
            cipher.init(Cipher.ENCRYPT_MODE, crypto.getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        }
        catch (GeneralSecurityException e)
        {
            throw new CryptoException("encryption failed", e);
        }
    }

    /** a wrong key or an altered text fails the tag check and throws CryptoException. */
    public static String decrypt(String text, Crypto crypto) throws CryptoException
    {
        try
        {
            byte[] data = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance(crypto.getTransformation());
            // The IV is taken from bytes 0 to 11; doFinal checks the tag and decrypts the rest.
            cipher.init(Cipher.DECRYPT_MODE, crypto.getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            // IllegalArgumentException covers invalid Base64 and data shorter than the 12-byte IV.
            throw new CryptoException("decryption failed", e);
        }
    }

    private CryptoHelper(){}
}

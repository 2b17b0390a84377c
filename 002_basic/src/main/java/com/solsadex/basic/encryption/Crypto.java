package com.solsadex.basic.encryption;

import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

/**
 * A cipher transformation and its key.
 */
public class Crypto
{
    private final String transformation;
    private final SecretKeySpec key;

    private Crypto(String transformation, SecretKeySpec key)
    {
        this.transformation = transformation;
        this.key = key;
    }

    /** AES in GCM mode; the key must have 16, 24 or 32 bytes in UTF-8. */
    public static Crypto buildAESGCMCrypto(String key)
    {
        return new Crypto("AES/GCM/NoPadding", new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
    }

    String getTransformation()
    {
        return transformation;
    }

    SecretKeySpec getKey()
    {
        return key;
    }
}

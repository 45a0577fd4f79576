/*
 * The ciphers behind CardEncryptor: a random AES-256 key, AES-GCM encryption whose Base64 output
 * is the 12-byte IV followed by the ciphertext and its 16-byte tag, and RSA (PKCS#1 v1.5 padding)
 * encryption with a Base64 X.509 public key, PEM armour allowed.
 */
package com.beltaza.android.utils.sec;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;

    private CryptoUtil() {}

    public static String generateAesKeyBase64() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // 256 bits gives a 32-byte key, 44 Base64 characters without line breaks.
        generator.init(256);
        return Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
    }

    public static String aesGcmEncrypt(String plainText, String aesKeyBase64) throws Exception {
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A new random IV each call: GCM must not reuse an IV with the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The decoded key must be 16, 24 or 32 bytes, or init throws.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(aesKeyBase64, Base64.DEFAULT), "AES"),
                new GCMParameterSpec(GCM_TAG_BITS, iv));
        // Java's GCM appends the 16-byte tag to the ciphertext; a 16-byte plaintext gives 32
        // bytes, plus the 12-byte IV is 44 bytes, 60 Base64 characters.
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String rsaEncryptWithBase64Key(String plainText, String publicKeyBase64) throws Exception {
        // Removes BEGIN/END armour lines and all whitespace, leaving one Base64 body; a key
        // without armour passes through unchanged.
        String key = publicKeyBase64.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 caps the plaintext at the key size minus 11 bytes, e.g. 245 bytes for a
        // 2048-bit key; longer text makes doFinal throw.
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}

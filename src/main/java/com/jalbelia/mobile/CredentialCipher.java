/*
 * Encrypts and decrypts credential strings with AES-GCM, binding each ciphertext to an origin
 * through associated data. encrypt builds a three-part dotted string; decrypt parses exactly that
 * form, checks its sizes, then relies on the GCM tag check to reject any mismatch. Every failure,
 * malformed input included, surfaces as GeneralSecurityException.
 */
package com.jalbelia.mobile;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class CredentialCipher {
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private CredentialCipher() {}

    // Output format: "v1.<base64 IV>.<base64 ciphertext with GCM tag>"
    public static String encrypt(SecretKey key, String origin, String plaintext) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one, and getIV below reads it back for the
        // output string.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The origin is authenticated but not stored, so decrypting under a different origin fails
        // the tag check.
        cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        return "v1."
            + Base64.getEncoder().encodeToString(cipher.getIV())
            + "."
            + Base64.getEncoder().encodeToString(encrypted);
    }

    public static String decrypt(SecretKey key, String origin, String ciphertext) throws GeneralSecurityException {
        if (ciphertext == null) {
            throw new GeneralSecurityException("Invalid credential ciphertext");
        }
        // The -1 limit keeps trailing empty fields: "v1.abc." yields three parts whose last is
        // empty and later fails the length check, while "v1.a.b.c" yields four and is rejected
        // here.
        String[] parts = ciphertext.split("\\.", -1);
        if (parts.length != 3 || !"v1".equals(parts[0])) {
            throw new GeneralSecurityException("Invalid credential ciphertext");
        }
        byte[] iv;
        byte[] encrypted;
        try {
            iv = Base64.getDecoder().decode(parts[1]);
            encrypted = Base64.getDecoder().decode(parts[2]);
        } catch (IllegalArgumentException exception) {
            throw new GeneralSecurityException("Invalid credential ciphertext", exception);
        }
        // The IV must be 12 bytes, and the ciphertext at least 16 bytes, the size of the 128-bit
        // tag, which is present even for an empty plaintext.
        if (iv.length != IV_BYTES || encrypted.length < TAG_BITS / 8) {
            throw new GeneralSecurityException("Invalid credential ciphertext");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
        // A wrong key, IV, origin or altered data throws here, because the tag does not
        // match.
        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}

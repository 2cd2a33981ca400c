/*
 * Turns text into the Base64 of an IV followed by AES-GCM cipher text, and back again. Encrypt and
 * decrypt must be given the same key, and decrypt relies on the layout that encrypt writes. Every
 * crypto failure is rethrown as the library's exception with CRYPTO_ERROR. The two generateKey
 * methods make a random software key or rebuild one from its raw bytes.
 */
package com.zendetra.commonandroid.internal.crypto;

import android.util.Base64;

import com.zendetra.commonandroid.external.TwilioException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts text with an AES key, either held by the Android keystore or in software.
 * The IV is made by the cipher at encryption, as the keystore requires, and is kept in front of
 * the cipher text; both travel as Base64 text.
 */
public class AESCipher {
    private static final String ALGORITHM = "AES";
    /**
     * SecretKeyStorageM creates its keys for this block mode and padding.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Applies only to software keys from generateKey(); keystore keys take their size from
     * SecretKeyStorageM.
     */
    private static final int KEY_SIZE = 256;
    /**
     * Decrypt splits the message at this many bytes, so it relies on the cipher's own IV being
     * this long.
     */
    private static final int IV_SIZE = 12;
    private static final int TAG_SIZE_BITS = 128;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String encrypt(Key key, String plainText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] cipherText = cipher.doFinal(plainText.getBytes(UTF_8));

            // For "t-42" (4 bytes) the cipher text is 4 bytes plus the 16-byte tag, so the message
            // is 12 + 20 = 32 bytes and its Base64 text is 44 characters.
            byte[] message = ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array();
            return Base64.encodeToString(message, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new TwilioException(e, TwilioException.CRYPTO_ERROR);
        }
    }

    public String decrypt(Key key, String encrypted) {
        try {
            byte[] message = Base64.decode(encrypted, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read from the first IV_SIZE bytes of the message, and a 128-bit tag is
            // expected at the end of the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_SIZE_BITS, message, 0, IV_SIZE));
            // doFinal checks the tag, so a wrong key or altered text throws here instead of
            // returning wrong text.
            return new String(cipher.doFinal(message, IV_SIZE, message.length - IV_SIZE), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException: the text is not Base64, or too short to hold an IV.
            throw new TwilioException(e, TwilioException.CRYPTO_ERROR);
        }
    }

    /**
     * A new random software key.
     */
    public Key generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
            keyGenerator.init(KEY_SIZE);
            return keyGenerator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new TwilioException(e, TwilioException.CRYPTO_ERROR);
        }
    }

    /**
     * The key whose raw bytes are given.
     */
    public Key generateKey(byte[] encoded) {
        // SecretKeySpec throws IllegalArgumentException for a null or empty array, and that
        // exception is not wrapped.
        return new SecretKeySpec(encoded, ALGORITHM);
    }
}

/*
 * Encrypts text with an RSA public key into Base64 and decrypts it with the matching private key,
 * using the PKCS#1 padding that keystore pairs are made for. Encryption wraps its failures as
 * CRYPTO_ERROR, while decryption lets them propagate to the caller.
 */
package com.zendetra.commonandroid.internal.util;

import android.util.Base64;

import com.zendetra.commonandroid.external.TwilioException;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Encrypts and decrypts text with an RSA key pair, either held by the Android keystore or in
 * software. The cipher text is carried as Base64 text.
 */
public class CryptoUtils {
    /**
     * KeyPairStorageM creates its pairs for this padding, so changing it makes keystore pairs
     * unusable.
     */
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private CryptoUtils() {

    }

    public static String encrypt(PublicKey publicKey, String plainText) {
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // A 2048-bit key accepts at most 256 - 11 = 245 bytes of UTF-8 input and yields 256
            // bytes, which is 344 Base64 characters; longer input fails as CRYPTO_ERROR.
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new TwilioException(e, TwilioException.CRYPTO_ERROR);
        }
    }

    public static String decrypt(PrivateKey privateKey, String cipherText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), UTF_8);
    }
}

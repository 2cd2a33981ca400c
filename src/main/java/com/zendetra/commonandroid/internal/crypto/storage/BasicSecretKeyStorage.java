/*
 * Keeps AES secret keys in SharedPreferences, one entry per alias. Each entry holds the key's
 * Base64 text encrypted with the public half of the RSA pair that the KeyPairManager returns for
 * AUTHY_DEFAULT_KEYPAIR_ALIAS. createSecretKey generates, encodes, encrypts and saves a key.
 * getSecretKey reverses those steps with the private half. Both methods depend on that one key
 * pair, so entries can only be read with the pair they were written under.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.crypto.AESCipher;
import com.zendetra.commonandroid.internal.util.CryptoUtils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;

/**
 * Stores {@link AESCipher} secret keys in SharedPreferences, encrypted with an RSA key pair
 * obtained from the {@link KeyPairManager}.
 *
 */
public class BasicSecretKeyStorage implements SecretKeyStorage{
    private static final String AUTHY_DEFAULT_KEYPAIR_ALIAS = "AUTHY_keypair";
    private final SharedPreferences sharedPreferences;
    private final KeyPairManager keyPairManager;
    private final AESCipher aesCipher;

    public BasicSecretKeyStorage(SharedPreferences sharedPreferences, KeyPairManager keyPairManager) {
        this.sharedPreferences = sharedPreferences;
        this.keyPairManager = keyPairManager;
        this.aesCipher = new AESCipher();
    }
    @Override
    public Key getSecretKey(String alias) throws TwilioException {

        if (isSecretKeyStored(alias)) {
            String encryptedSecretKey;
            try {
                encryptedSecretKey = sharedPreferences.getString(alias, null);
                // The manager creates a pair under this alias if none exists, so this call does
                // not return null.
                KeyPair keyPair = keyPairManager.getKeyPair(AUTHY_DEFAULT_KEYPAIR_ALIAS);
                String b64SecretKey = CryptoUtils.decrypt(keyPair.getPrivate(), encryptedSecretKey);
                // The decrypted text is the Base64 that createSecretKey encoded, and it is turned
                // back into the raw AES key bytes here.
                byte[] secretKeyBytes = Base64.decode(b64SecretKey, Base64.DEFAULT);

                return aesCipher.generateKey(secretKeyBytes);
            } catch ( GeneralSecurityException e) {
                // Only GeneralSecurityException is wrapped, reported as CRYPTO_ERROR with the
                // cause attached.
                throw new TwilioException(e, TwilioException.CRYPTO_ERROR);
            }
        }

        // A missing or empty entry yields null, which tells the caller to create a key.
        return null;
    }

    @Override
    public Key createSecretKey(String alias) {

        if (TextUtils.isEmpty(alias)) {
            throw new IllegalArgumentException("alias must be a non-empty string");
        }
        // The key is returned directly after saving, so the caller need not read it back and
        // decrypt it.
        Key secretKey = aesCipher.generateKey();
        String b64SecretKey = new String(Base64.encode(secretKey.getEncoded(), Base64.DEFAULT));

        KeyPair keyPair = keyPairManager.getKeyPair(AUTHY_DEFAULT_KEYPAIR_ALIAS);
        String encryptedSecretKey = CryptoUtils.encrypt(keyPair.getPublic(), b64SecretKey);

        sharedPreferences.edit().putString(alias, encryptedSecretKey).apply();

        return secretKey;
    }

    @Override
    public void deleteSecretKey(String alias) {
        sharedPreferences.edit().remove(alias).apply();
    }

    /**
     * An entry holding an empty string is treated as not stored.
     */
    private boolean isSecretKeyStored(String alias) {
        if (!sharedPreferences.contains(alias))
            return false;

        String value = sharedPreferences.getString(alias, null);

        return !TextUtils.isEmpty(value);

    }
}

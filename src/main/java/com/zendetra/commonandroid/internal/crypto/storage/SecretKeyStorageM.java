/*
 * Keeps 256-bit AES keys in the Android keystore under aliases, generated for GCM without padding
 * so that AESCipher can use them. Reads and creation report failures as CRYPTO_ERROR, while
 * deletion goes through the base class and reports KEYPAIR_ERROR.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.zendetra.commonandroid.external.TwilioException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.KeyGenerator;

/**
 * Obtains or creates AES secret keys which are backed by the Android keystore, on API 23 and
 * above.
 */
public class SecretKeyStorageM extends BaseAndroidKeyStoreStorage implements SecretKeyStorage {

    /**
     * Matches the size AESCipher gives software keys.
     */
    private final static int KEY_SIZE = 256;

    @Override
    public Key getSecretKey(String alias) throws TwilioException {
        // getKey returns whatever key an alias holds, so an alias holding an RSA pair would yield
        // its private key; aliases for pairs and for secret keys must differ.
        try {
            // Null when the alias is absent, so the caller creates a key.
            return getKeyStore().getKey(alias, null);
        } catch (GeneralSecurityException | IOException e) {
            throw new TwilioException(e, TwilioException.CRYPTO_ERROR);
        }
    }

    @Override
    public Key createSecretKey(String alias) {
        try {
            // The key is made for the block mode and padding that AESCipher uses.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(KEY_SIZE)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();

            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            // Initialising with a KeyGenParameterSpec makes the generator store the key under the
            // spec's alias.
            generator.init(spec);

            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new TwilioException(e, TwilioException.CRYPTO_ERROR);
        }
    }

    @Override
    public void deleteSecretKey(String alias) {
        deleteKey(alias);
    }
}

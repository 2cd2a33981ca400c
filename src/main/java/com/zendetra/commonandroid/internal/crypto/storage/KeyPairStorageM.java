/*
 * Keeps 2048-bit RSA pairs in the Android keystore under aliases. createKeyPair has the keystore
 * generate and store a pair, and getKeyPair rebuilds it from the stored entry or returns null.
 * Deletion goes through the base class helpers, and generation errors come back as KEYPAIR_ERROR
 * like the base class's own.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.zendetra.commonandroid.external.TwilioException;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Obtains or creates RSA keys which are backed by the Android keystore, on API 23 and above.
 */
public class KeyPairStorageM extends BaseAndroidKeyStoreStorage implements KeyPairStorage {

    private final static String ALGORITHM = KeyProperties.KEY_ALGORITHM_RSA;
    private final static int KEY_SIZE = 2048;

    @Override
    public KeyPair getKeyPair(String alias) {
        // Returns null when the alias is absent, and throws KEYPAIR_ERROR when the alias holds
        // something other than a pair.
        return getKeyPairEntry(alias);
    }

    @Override
    public KeyPair createKeyPair(String alias) throws TwilioException {
        // Only encryption and decryption are allowed for the pair; the keystore refuses any other
        // use of its private key.
        try {
            // The pair is made for the padding that CryptoUtils uses.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(KEY_SIZE)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();

            // The "AndroidKeyStore" provider stores the generated pair under the alias.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM, ANDROID_KEY_STORE);
            generator.initialize(spec);

            // The returned pair is the one now stored under the alias, so a later getKeyPair reads
            // the same public key.
            return generator.generateKeyPair();
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            throw new TwilioException(e, TwilioException.KEYPAIR_ERROR);
        }
    }

    @Override
    public void deleteKeyPair(String alias) {
        deleteKey(alias);
    }

    /**
     * Only private-key entries are deleted, so the secret key of SecretKeyStorageM, kept in the
     * same keystore, survives.
     */
    @Override
    public void clearAll() {
        deletePrivateKeyEntries();
    }
}

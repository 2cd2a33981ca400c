/*
 * Hands out a single AES secret key under a fixed alias and creates it on the first request. The
 * storage is chosen once, in the constructor. On API 23 and later it is SecretKeyStorageM. Below
 * that it is BasicSecretKeyStorage over a private preferences file, with the key wrapped by the
 * given KeyPairManager's RSA pair.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.Key;

/**
 *
 * Obtains or creates an AES secret key to encrypt data that wants to be saved within Authy
 * SDK.
 *
 */
class ConcreteSecretKeyManager implements SecretKeyManager {
    private static final String AUTHY_SECRET_KEY_ALIAS = "AUTHY_secret_key";
    private static final String AUTHY_SECRET_KEY_PREFS = "authy_sdk_secret_keys_prefs";

    private SecretKeyStorage secretKeyStorage;

    ConcreteSecretKeyManager(Context context, KeyPairManager keyPairManager) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            secretKeyStorage = new SecretKeyStorageM();
        } else {
            // MODE_PRIVATE limits the file to this app.
            SharedPreferences sharedPreferences = context.getSharedPreferences(AUTHY_SECRET_KEY_PREFS, Context.MODE_PRIVATE);
            secretKeyStorage = new BasicSecretKeyStorage(sharedPreferences, keyPairManager);
        }
    }

    @Override
    public Key getSecretKey() {
        Key secretKey = secretKeyStorage.getSecretKey(AUTHY_SECRET_KEY_ALIAS);

        // Lazy creation means each later call returns the stored key until clearSecretKey removes
        // it.
        if (secretKey == null)
            secretKey = secretKeyStorage.createSecretKey(AUTHY_SECRET_KEY_ALIAS);

        return secretKey;
    }

    @Override
    public void clearSecretKey() {
        // After this, the next getSecretKey creates a new key, and data encrypted with the old key
        // cannot be decrypted with it.
        secretKeyStorage.deleteSecretKey(AUTHY_SECRET_KEY_ALIAS);
    }


}

/*
 * Keeps string values in SharedPreferences encrypted with an AES key the caller supplies through
 * AESCipher. Values are stored as ciphertext, while preference keys are stored as given. getString
 * must receive the same Key that putString used. Missing and empty entries both read as null.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.crypto.AESCipher;
import com.zendetra.commonandroid.internal.util.ValidationUtils;

import java.security.Key;

/**
 * Stores encrypted data using the Shared Preferences storage.
 *
 */
public class EncryptedStorage {
    private final SharedPreferences sharedPreferences;
    private final AESCipher aesCipher;

    public EncryptedStorage(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        aesCipher = new AESCipher();
    }

    public void putString(Key secretKey, String key, String value) {

        // A null value or key is rejected before any encryption or write.
        ValidationUtils.throwIfNull(value, "Invalid value");
        ValidationUtils.throwIfNull(key, "Invalid key");

        try {
            String encryptedValue = aesCipher.encrypt(secretKey, value);
            sharedPreferences.edit().putString(key, encryptedValue).apply();
        } catch (TwilioException e) {
            // On a cipher failure nothing is written, and a fixed CRYPTO_ERROR message is raised.
            throw new TwilioException("Error storing the value", TwilioException.CRYPTO_ERROR);
        }
    }

    public String getString(Key secretKey, String key) {
        // Any failure thrown by AESCipher.decrypt reaches the caller unchanged.
        String value = sharedPreferences.getString(key, "");

        if (TextUtils.isEmpty(value))
            return null;

        return aesCipher.decrypt(secretKey, value);
    }

    /**
     * Only checks presence; it needs no key and does not decrypt.
     */
    public boolean isStringStored(String key) {
        if (!sharedPreferences.contains(key))
            return false;

        String value = sharedPreferences.getString(key, "");

        return !TextUtils.isEmpty(value);

    }

    public void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }
}

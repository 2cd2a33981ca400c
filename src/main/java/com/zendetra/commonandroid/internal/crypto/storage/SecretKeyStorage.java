/*
 * Sets the contract for secret key stores: one key per alias, null for an absent alias, creation
 * that also stores the key, and deletion.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import com.zendetra.commonandroid.external.TwilioException;

import java.security.Key;

/**
 * Stores and retrieves AES secret keys linked to aliases.
 */
public interface SecretKeyStorage {
    /**
     * @param alias The alias which this key is linked to in the storage
     * @return The retrieved key, or null if none is stored for the given alias.
     * @throws TwilioException If the key exists but cannot be retrieved.
     */
    Key getSecretKey(String alias) throws TwilioException;

    /**
     * Creates a secret key and stores it under the given alias.
     */
    Key createSecretKey(String alias);

    /**
     * Afterwards getSecretKey for that alias returns null until createSecretKey runs again.
     */
    void deleteSecretKey(String alias);
}

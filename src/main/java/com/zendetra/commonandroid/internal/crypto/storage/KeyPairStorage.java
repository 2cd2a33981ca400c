package com.zendetra.commonandroid.internal.crypto.storage;

import com.zendetra.commonandroid.external.TwilioException;

import java.security.KeyPair;

/**
 * Stores and retrieves RSA key pairs linked to aliases.
 */
public interface KeyPairStorage {
    /**
     * Retrieves a key pair from the storage using the given alias.
     *
     * @param alias The alias which this key is linked to in the storage
     * @return The retrieved KeyPair, or null if none exists for the given alias.
     * @throws TwilioException If the key pair exists but cannot be retrieved.
     */
    KeyPair getKeyPair(String alias) throws TwilioException;

    /**
     * Creates an RSA key pair and stores it, using the given alias.
     *
     * @param alias The alias which will be linked to this key pair.
     * @return The resulting key pair
     * @throws TwilioException If an error occurred while creating the key pair
     */
    KeyPair createKeyPair(String alias) throws TwilioException;

    /**
     * Deletes the key pair linked to the given alias from the storage
     *
     * @param alias The alias of the key pair to delete.
     */
    void deleteKeyPair(String alias);

    /**
     * Clear all the key pairs held by this storage
     */
    void clearAll();
}

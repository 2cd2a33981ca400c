package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyPair;

/**
 * Retrieves a key pair from the most suitable storage depending on the current device's build version.
 */
public interface KeyPairManager {
    /**
     * These values are persisted under CURRENT_STORAGE, so they must not be renumbered. Value 1 is
     * still read to recognise keystore storage that needs migrating.
     */
    @Deprecated
    int STORAGE_TYPE_KEYSTORE = 1;
    int STORAGE_TYPE_KEYSTORE_M = 2;
    /**
     * Value 0 selects BasicKeyPairStorage, as does any other unrecognised value.
     */
    int STORAGE_TYPE_SECURE_PREFERENCES = 0;

    /**
     * Retrieves the key pair associated with the given alias from the storage recorded for this device or,
     * if none is recorded, from the most suitable storage for the device's current build version:
     *
     *  * KeyPairStorageM for android >= 23
     *  * BasicKeyPairStorage otherwise
     *
     * If there is no key pair stored with the given alias, then a new pair will be created and
     * returned.
     *
     * @param alias the alias of the key pair to retrieve
     * @return The requested key pair.
     */
    KeyPair getKeyPair(String alias);

    /**
     * Returns true if a key pair with the provided alias is currently stored.
     *
     * @param alias The alias to check.
     * @return true if a key pair with this alias is stored, false otherwise.
     */
    boolean isKeyPairStored(String alias);

    /**
     * Deletes the key pair associated with the given alias.
     *
     * @param alias the alias of the key pair to delete.
     */
    void clearKeyPair(String alias);

    /**
     * Clear all the keys a part from the secret keys and its preferences space
     */
    void clearAll();

    /**
     * Builds a {@link KeyPairManager}.
     */
    class Builder {
        /**
         * @param context  The context used to retrieve the {@link KeyPairManager}.
         *
         * @return The requested {@link KeyPairManager}.
         */
        public static KeyPairManager create(Context context) throws GeneralSecurityException {
            // Each call builds a new manager. Construction derives the preference keys and reads
            // the recorded storage type, which is why it can throw GeneralSecurityException.
            return new ConcreteKeyPairManager(context);
        }
    }
}

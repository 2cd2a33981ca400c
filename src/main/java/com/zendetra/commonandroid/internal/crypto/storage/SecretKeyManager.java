/*
 * Declares access to the library's single AES secret key, plus a builder that wires a
 * ConcreteSecretKeyManager to a KeyPairManager built on the same context. getSecretKey creates the
 * key on first use, and clearSecretKey forces a new one.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * Retrieves the AES secret key of this library from the most suitable storage for the device.
 */
public interface SecretKeyManager {
    /**
     * @return The secret key, created on the first call.
     */
    Key getSecretKey();

    /**
     * Deletes the secret key, so that the next {@link #getSecretKey()} creates a new one.
     */
    void clearSecretKey();

    /**
     * Builds a {@link SecretKeyManager}.
     */
    class Builder {
        /**
         * @param context The context used to retrieve the {@link SecretKeyManager}.
         *
         * @return The requested {@link SecretKeyManager}.
         */
        public static SecretKeyManager create(Context context) throws GeneralSecurityException {
            // A new key pair manager is built on every call, but keys persist in storage, so
            // separate managers return the same key, as SecretKeyManagerTest checks.
            return new ConcreteSecretKeyManager(context, KeyPairManager.Builder.create(context));
        }
    }
}

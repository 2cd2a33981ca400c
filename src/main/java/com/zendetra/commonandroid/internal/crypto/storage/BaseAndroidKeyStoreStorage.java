/*
 * Gives the keystore-backed storages their shared keystore access. getKeyStore loads the keystore,
 * and the helpers read a private-key entry as a KeyPair, delete one alias, or delete every
 * private-key entry. Each helper loads the keystore anew on every call. Every failure surfaces as
 * the library's exception with KEYPAIR_ERROR, whichever subclass made the call.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import com.zendetra.commonandroid.external.TwilioException;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * Base of the storages backed by the Android keystore.
 */
public abstract class BaseAndroidKeyStoreStorage {
    /**
     * Used both as the keystore type here and as the provider name when subclasses generate keys,
     * so generated keys land in the keystore these helpers read.
     */
    protected static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * @return The loaded "AndroidKeyStore".
     */
    protected KeyStore getKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // A KeyStore must be loaded before any other call; null means no stream and no password.
        keyStore.load(null);
        return keyStore;
    }

    protected void deleteKey(String alias) {
        try {
            // Failures come back as KEYPAIR_ERROR even when SecretKeyStorageM is deleting a secret
            // key.
            getKeyStore().deleteEntry(alias);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new TwilioException(e, TwilioException.KEYPAIR_ERROR);
        }
    }

    /**
     * @return The pair of the private-key entry under the alias, or null when the alias is absent.
     */
    protected KeyPair getKeyPairEntry(String alias) {
        KeyPair keyPair = null;

        try {
            // A missing alias returns null so callers can create a pair.
            if (getKeyStore().containsAlias(alias)) {
                // No protection parameter is passed; a secret-key entry found here fails the type
                // check below.
                KeyStore.Entry entry = getKeyStore().getEntry(alias, null);
                if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    // This throws IOException so that the catch below wraps it as KEYPAIR_ERROR,
                    // like the other keystore failures.
                    throw new IOException("Invalid key entry");
                }

                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                Certificate certificate = privateKeyEntry.getCertificate();

                PrivateKey privateKey = privateKeyEntry.getPrivateKey();
                // The public key comes from the certificate the keystore generated alongside the
                // pair.
                PublicKey publicKey = certificate.getPublicKey();

                // The pair is rebuilt from the entry on every call, so two reads give equal keys
                // in separate KeyPair objects.
                keyPair = new KeyPair(publicKey, privateKey);
            }
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException | CertificateException | IOException e) {
            throw new TwilioException(e, TwilioException.KEYPAIR_ERROR);
        }

        return keyPair;
    }

    /**
     * Deletes every private-key entry of the keystore.
     */
    protected void deletePrivateKeyEntries() {
        try {
            Enumeration<String> aliases = getKeyStore().aliases();

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();

                // Only private-key entries are deleted. Other entry types stay in the keystore.
                if (getKeyStore().getEntry(alias, null) instanceof KeyStore.PrivateKeyEntry)
                    deleteKey(alias);

            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException e) {
            // An entry that cannot be read stops the loop, so the aliases after it are left in
            // place and the error is raised as KEYPAIR_ERROR.
            throw new TwilioException(e, TwilioException.KEYPAIR_ERROR);
        }
    }
}

package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.securepreferences.SecurePreferences;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Obtains or creates RSA key pairs from the storage suited to the device. The chosen storage type (and, for the
 * basic storage, the keys themselves) is kept in SharedPreferences encrypted with a key derived from the
 * device's ANDROID_ID and the package name.
 */
public class ConcreteKeyPairManager implements KeyPairManager {
    /**
     * The preference keys are derived from this count, the package name and ANDROID_ID. Changing
     * any of them derives different keys and leaves existing entries unreadable.
     */
    private static final int KEY_ITERATION_COUNT = 1000;
    private static final String AUTHY_PREFS = "authy_sdk";
    protected KeyPairStorage keyPairStorage;

    protected final static String CURRENT_STORAGE = "current_storage";

    protected SharedPreferences sharedPreferences;

    /**
     * The preferences must exist before the storage is chosen, because the choice reads
     * CURRENT_STORAGE from them.
     */
    public ConcreteKeyPairManager(Context context) throws GeneralSecurityException {
        sharedPreferences = getSharedPreferences(context);
        keyPairStorage = getPreferredStorage(context, sharedPreferences);
    }

    public static int getStorageType(Context context) throws GeneralSecurityException {
        // Returns -1 when no storage type has been recorded yet.
        return getSharedPreferences(context).getInt(CURRENT_STORAGE, -1);
    }

    private static SharedPreferences getSharedPreferences(Context context) throws GeneralSecurityException {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String passphrase = Base64.encodeToString(androidId.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);

        AesCbcWithIntegrity.SecretKeys secretKeys = AesCbcWithIntegrity.generateKeyFromPassword(context.getPackageName(), passphrase, KEY_ITERATION_COUNT);

        // The same encrypted preference file holds CURRENT_STORAGE and, for BasicKeyPairStorage,
        // the key pairs themselves.
        return new SecurePreferences(context, secretKeys, AUTHY_PREFS);
    }

    @Override
    public KeyPair getKeyPair(String alias) {
        try {
            // On any exception this switches to BasicKeyPairStorage for good, so later calls and
            // the recorded type use it. A second failure propagates to the caller.
            return getKeyPairFromStorage(alias);
        } catch (Exception e) {
            // In case of failure, we'll retry using the secure preferences storage
            keyPairStorage = new BasicKeyPairStorage(sharedPreferences);
            return getKeyPairFromStorage(alias);
        }
    }

    @Override
    public boolean isKeyPairStored(String alias) {
        // Unlike getKeyPair, this never creates a pair. It also skips migration and does not
        // record the storage type.
        return keyPairStorage.getKeyPair(alias) != null;
    }

    @Override
    public void clearKeyPair(String alias) {
        keyPairStorage.deleteKeyPair(alias);
    }

    /**
     * Picks the storage recorded in the preferences, or the one suited to the Android version if none is recorded.
     *
     * @param context the context used to create the keystore backed storage
     * @param sharedPreferences the shared preferences that hold the storage type and, if necessary, the key pairs
     * @return the storage available for saving/retrieving the keys.
     */
    private KeyPairStorage getPreferredStorage(Context context, SharedPreferences sharedPreferences) {
        // A recorded type takes precedence over the SDK level. A device that recorded Basic
        // storage keeps it after upgrading to API 23.
        boolean isStorageTypeStored = sharedPreferences.contains(CURRENT_STORAGE);

        if (isStorageTypeStored) {
            return tryToMigrateKeys(context, sharedPreferences);
        } else {
            return getStorageFromAndroidVersion(sharedPreferences);
        }
    }

    private KeyPairStorage tryToMigrateKeys(Context context, SharedPreferences sharedPreferences) {
        try {
            // STORAGE_TYPE_SECURE_PREFERENCES and any unrecognised value fall through to
            // BasicKeyPairStorage.
            switch (sharedPreferences.getInt(CURRENT_STORAGE, -1)) {
                case STORAGE_TYPE_KEYSTORE:
                    return new KeyPairStorageJB(context);
                case STORAGE_TYPE_KEYSTORE_M:
                    return new KeyPairStorageM();
                default:
                    return new BasicKeyPairStorage(sharedPreferences);
            }
        } catch (ClassCastException e) {
            // the stored storage type may not be an int
            return getStorageFromAndroidVersion(sharedPreferences);
        }
    }

    /**
     * Clear all the keys a part from the secret keys and its preferences space
     */
    @Override
    public void clearAll() {
        keyPairStorage.clearAll();
    }

    private KeyPairStorage getStorageFromAndroidVersion(SharedPreferences sharedPreferences) {
        // API 23 is Marshmallow, where KeyPairStorageM is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return new KeyPairStorageM();
        else
            return new BasicKeyPairStorage(sharedPreferences);
    }

    /**
     * This runs after every successful lookup, so the recorded type reflects any migration or
     * fallback that just happened.
     */
    private void saveStorageType(SharedPreferences sharedPreferences) {
        int currentStorageType;

        if (keyPairStorage instanceof KeyPairStorageM) {
            currentStorageType = STORAGE_TYPE_KEYSTORE_M;
        } else if (keyPairStorage instanceof KeyPairStorageJB) {
            currentStorageType = STORAGE_TYPE_KEYSTORE;
        } else {
            currentStorageType = STORAGE_TYPE_SECURE_PREFERENCES;
        }

        sharedPreferences.edit().putInt(CURRENT_STORAGE, currentStorageType).apply();
    }

    private KeyPair getKeyPairFromStorage(String alias) {
        KeyPair keyPair;

        // The deprecated keystore storage is replaced before any lookup. It is never used to
        // create new pairs while a replacement succeeds.
        if (keyPairStorage instanceof KeyPairStorageJB) {
            migrateKeyPairStorage((KeyPairStorageJB) keyPairStorage);
        }

        // If no pair exists under the alias, one is created and stored. Callers therefore always
        // get a pair or an exception.
        keyPair = getKeyForStorage(alias);

        saveStorageType(sharedPreferences);

        return keyPair;
    }

    private KeyPair getKeyForStorage(String alias) {
        KeyPair keyPair;

        keyPair = keyPairStorage.getKeyPair(alias);

        if (keyPair == null)
            keyPair = keyPairStorage.createKeyPair(alias);

        return keyPair;
    }

    /**
     * On API 23 and above, KeyPairStorageM replaces it directly. Below that, keys are copied into
     * Basic storage, and if copying throws, the keystore storage stays in place for this call.
     */
    private void migrateKeyPairStorage(KeyPairStorageJB keyPairStorageJB) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyPairStorage = new KeyPairStorageM();
        } else {
            try {
                BasicKeyPairStorage basicKeyPairStorage = new BasicKeyPairStorage(sharedPreferences);
                moveAllKeysToNewKeyPairStorage(keyPairStorageJB, basicKeyPairStorage);
                keyPairStorage = basicKeyPairStorage;
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException ignored) {
            }
        }
    }

    private void moveAllKeysToNewKeyPairStorage(KeyPairStorageJB keyPairStorageJB, BasicKeyPairStorage basicKeyPairStorage)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableEntryException {
        KeyStore keyStore = keyPairStorageJB.getKeyStore();

        Enumeration<String> aliases = keyStore.aliases();
        List<String> copiedAliases = new ArrayList<>();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            copyKeyPair(basicKeyPairStorage, keyStore, alias);
            copiedAliases.add(alias);
        }
        // Entries are deleted from the keystore only after every copy has been saved, so a failed
        // copy leaves the keystore whole.
        for (String alias : copiedAliases) {
            keyStore.deleteEntry(alias);
        }
    }

    private void copyKeyPair(BasicKeyPairStorage basicKeyPairStorage, KeyStore keyStore, String alias) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        // Entries are read with no protection parameter. Non-private-key entries are not copied,
        // but the caller still deletes them once every copy is saved.
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
            Certificate certificate = privateKeyEntry.getCertificate();

            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            PublicKey publicKey = certificate.getPublicKey();

            KeyPair keyPair = new KeyPair(publicKey, privateKey);
            basicKeyPairStorage.save(alias, keyPair);
        }
    }

}

/*
 * Checks how KeyPairManager chooses and keeps its storage. From API 23 pairs go to the keystore
 * and below it to the preferences, and the recorded type survives an SDK change. Legacy keystore
 * pairs move to the preferences only when every one can be moved, and a failing keystore falls
 * back to the preferences. Each test starts the host anew and restores the SDK afterwards, since
 * several lower it before building a manager.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.stubs.AndroidKeyStoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;

@RunWith(RobolectricTestRunner.class)
public class KeyPairManagerTest {
    private Context context;

    @Before
    public void startHost() {
        context = Host.start();
    }

    @After
    public void restoreSdk() {
        Host.setSdk(Host.SDK);
    }

    /**
     * Loads the keystore directly to see whether an alias is held there, apart from any manager.
     */
    private static boolean inKeyStore(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore.containsAlias(alias);
    }

    @Test
    public void pairsLiveInTheKeyStoreFromApi23() throws Exception {
        // Built at the host's own SDK, the manager uses the keystore.
        KeyPairManager manager = KeyPairManager.Builder.create(context);

        // getKeyPair creates a missing pair, so the alias is absent only until the next line.
        assertFalse(manager.isKeyPairStored("a"));
        KeyPair a = manager.getKeyPair("a");
        assertEquals(2048, ((RSAPublicKey) a.getPublic()).getModulus().bitLength());
        assertEquals(a.getPublic(), manager.getKeyPair("a").getPublic());
        // A second alias gets a pair of its own.
        assertNotEquals(a.getPublic(), manager.getKeyPair("b").getPublic());
        assertTrue(manager.isKeyPairStored("a"));
        assertTrue(inKeyStore("a"));
        assertEquals(KeyPairManager.STORAGE_TYPE_KEYSTORE_M, ConcreteKeyPairManager.getStorageType(context));

        manager.clearKeyPair("a");
        assertFalse(manager.isKeyPairStored("a"));

        // A secret key is created in the same keystore so the next steps can show that clearAll
        // spares it.
        SecretKeyManager.Builder.create(context).getSecretKey();
        manager.clearAll();
        assertFalse(manager.isKeyPairStored("b"));
        // This alias holds the secret key manager's key, which is still present after the pairs
        // were cleared.
        assertTrue(inKeyStore("AUTHY_secret_key"));
        // An entry that is not a pair cannot be read as one.
        assertEquals(TwilioException.KEYPAIR_ERROR,
                assertThrows(TwilioException.class, () -> new KeyPairStorageM().getKeyPair("AUTHY_secret_key")).getCode());
    }

    @Test
    public void pairsLiveInThePreferencesBelowApi23AndStayThere() throws Exception {
        // The SDK is lowered before the manager is built, so it picks the preferences.
        Host.setSdk(22);
        KeyPairManager manager = KeyPairManager.Builder.create(context);
        KeyPair a = manager.getKeyPair("a");
        assertFalse(inKeyStore("a"));
        assertEquals(KeyPairManager.STORAGE_TYPE_SECURE_PREFERENCES, ConcreteKeyPairManager.getStorageType(context));

        // The recorded type outlives an upgrade.
        Host.setSdk(Host.SDK);
        // A new manager at the host's SDK follows the recorded type, so the pair is read from the
        // preferences and not recreated in the keystore.
        manager = KeyPairManager.Builder.create(context);
        assertEquals(a.getPublic(), manager.getKeyPair("a").getPublic());
        assertFalse(inKeyStore("a"));
        assertEquals(KeyPairManager.STORAGE_TYPE_SECURE_PREFERENCES, ConcreteKeyPairManager.getStorageType(context));
    }

    /**
     * Builds a manager so that its preferences exist, overwrites the recorded type with
     * STORAGE_TYPE_KEYSTORE, and creates a pair named legacy in the keystore through
     * KeyPairStorageJB.
     */
    private KeyPair recordLegacyKeyStorePair() throws Exception {
        ConcreteKeyPairManager manager = (ConcreteKeyPairManager) KeyPairManager.Builder.create(context);
        manager.sharedPreferences.edit().putInt(ConcreteKeyPairManager.CURRENT_STORAGE, KeyPairManager.STORAGE_TYPE_KEYSTORE).apply();
        return new KeyPairStorageJB(context).createKeyPair("legacy");
    }

    @Test
    public void legacyKeyStorePairsMoveToThePreferencesBelowApi23() throws Exception {
        Host.setSdk(22);
        // Below API 23 a recorded keystore type makes the next manager move the pairs out of the
        // keystore.
        KeyPair legacy = recordLegacyKeyStorePair();

        KeyPairManager manager = KeyPairManager.Builder.create(context);
        // The moved pair keeps its public key, the keystore no longer holds it, and the recorded
        // type now names the preferences.
        assertEquals(legacy.getPublic(), manager.getKeyPair("legacy").getPublic());
        assertFalse(inKeyStore("legacy"));
        assertEquals(KeyPairManager.STORAGE_TYPE_SECURE_PREFERENCES, ConcreteKeyPairManager.getStorageType(context));
    }

    @Test
    public void aFailedMoveLeavesTheLegacyKeyStoreWhole() throws Exception {
        Host.setSdk(22);
        KeyPair legacy = recordLegacyKeyStorePair();
        // A second pair that cannot be recovered makes the move fail.
        new KeyPairStorageJB(context).createKeyPair("unreadable");
        AndroidKeyStoreStub.makeUnrecoverable("unreadable");

        KeyPairManager manager = KeyPairManager.Builder.create(context);
        // After the failed move nothing is deleted and the record stays at STORAGE_TYPE_KEYSTORE,
        // so the legacy pair is still read from the keystore.
        assertEquals(legacy.getPublic(), manager.getKeyPair("legacy").getPublic());
        assertTrue(inKeyStore("legacy"));
        assertEquals(KeyPairManager.STORAGE_TYPE_KEYSTORE, ConcreteKeyPairManager.getStorageType(context));
    }

    @Test
    public void legacyKeyStorePairsAreReadThroughKeyPairStorageMFromApi23() throws Exception {
        // At the host's SDK no move happens: the record becomes STORAGE_TYPE_KEYSTORE_M and the
        // pair stays in the keystore.
        KeyPair legacy = recordLegacyKeyStorePair();

        KeyPairManager manager = KeyPairManager.Builder.create(context);
        assertEquals(legacy.getPublic(), manager.getKeyPair("legacy").getPublic());
        assertTrue(inKeyStore("legacy"));
        assertEquals(KeyPairManager.STORAGE_TYPE_KEYSTORE_M, ConcreteKeyPairManager.getStorageType(context));
    }

    @Test
    public void aFailingKeyStoreFallsBackToThePreferences() throws Exception {
        KeyPairManager manager = KeyPairManager.Builder.create(context);
        // Removing the provider after the manager is built makes the manager's keystore calls
        // fail.
        Security.removeProvider("AndroidKeyStore");

        // The manager still returns a pair, returns the same one on the second call, and records
        // the preferences as its storage.
        KeyPair a = manager.getKeyPair("a");
        assertNotNull(a);
        assertEquals(a.getPublic(), manager.getKeyPair("a").getPublic());
        assertEquals(KeyPairManager.STORAGE_TYPE_SECURE_PREFERENCES, ConcreteKeyPairManager.getStorageType(context));
    }
}

/*
 * Runs one scenario for the secret key in two places: at the host's SDK, where it lives in the
 * keystore, and below API 23, where it is wrapped in the preferences. In both, the key persists
 * across managers, works with EncryptedStorage, and is replaced by clearSecretKey.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.zendetra.commonandroid.external.TwilioException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Key;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecretKeyManagerTest {

    @After
    public void restoreSdk() {
        Host.setSdk(Host.SDK);
    }

    private static void keyIsKeptClearedAndUsable(Context context) throws Exception {
        SecretKeyManager manager = SecretKeyManager.Builder.create(context);
        Key key = manager.getSecretKey();
        // A manager built separately returns the same key bytes, so the key comes from storage
        // each time.
        assertArrayEquals(key.getEncoded(), SecretKeyManager.Builder.create(context).getSecretKey().getEncoded());

        EncryptedStorage storage = new EncryptedStorage(context.getSharedPreferences("values", Context.MODE_PRIVATE));
        storage.putString(key, "id", "installation-1");
        assertEquals("installation-1", storage.getString(manager.getSecretKey(), "id"));

        manager.clearSecretKey();
        Key newKey = manager.getSecretKey();
        // Clearing yields a key with different bytes, and a value written under the old key no
        // longer decrypts.
        assertFalse(Arrays.equals(key.getEncoded(), newKey.getEncoded()));
        assertThrows(TwilioException.class, () -> storage.getString(newKey, "id"));
    }

    @Test
    public void keyInTheKeyStoreFromApi23() throws Exception {
        keyIsKeptClearedAndUsable(Host.start());
    }

    @Test
    public void keyWrappedInThePreferencesBelowApi23() throws Exception {
        Context context = Host.start();
        // The SDK is lowered after the host starts but before any manager is built.
        Host.setSdk(22);
        keyIsKeptClearedAndUsable(context);
    }
}

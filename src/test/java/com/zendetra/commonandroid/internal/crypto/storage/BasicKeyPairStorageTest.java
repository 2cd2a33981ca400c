/*
 * Exercises the preference-backed pair storage: creating, reading back, deleting and clearing
 * pairs, and how an alias with only one of its entries left is treated.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;

@RunWith(RobolectricTestRunner.class)
public class BasicKeyPairStorageTest {
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("pairs", Context.MODE_PRIVATE);
    private final BasicKeyPairStorage storage = new BasicKeyPairStorage(preferences);

    @Test
    public void pairsAreCreatedReadDeletedAndCleared() {
        assertNull(storage.getKeyPair("a"));

        KeyPair created = storage.createKeyPair("a");
        KeyPair read = storage.getKeyPair("a");
        assertEquals(created.getPublic(), read.getPublic());
        assertEquals(created.getPrivate(), read.getPrivate());
        assertEquals(2048, ((java.security.interfaces.RSAPublicKey) read.getPublic()).getModulus().bitLength());

        storage.deleteKeyPair("a");
        assertNull(storage.getKeyPair("a"));

        storage.createKeyPair("b");
        storage.createKeyPair("c");
        // An unrelated entry added before clearAll must survive it, showing that clearing removes
        // only the storage's own pairs.
        preferences.edit().putString("other", "kept").apply();
        storage.clearAll();
        assertNull(storage.getKeyPair("b"));
        assertNull(storage.getKeyPair("c"));
        assertEquals("kept", preferences.getString("other", null));
    }

    @Test
    public void aLoneHalfCountsAsAbsent() {
        storage.createKeyPair("a");
        // Removing the "a_priv" entry is enough for alias "a" to read as absent.
        preferences.edit().remove("a_priv").apply();
        assertNull(storage.getKeyPair("a"));

        // Creating over the leftover entry succeeds, while an empty alias is refused with
        // IllegalArgumentException.
        assertNotNull(storage.createKeyPair("a"));
        assertThrows(IllegalArgumentException.class, () -> storage.createKeyPair(""));
    }
}

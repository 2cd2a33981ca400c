/*
 * Checks EncryptedStorage with a software AES key. Values round-trip, are not stored as plain
 * text, and can be removed, and an empty stored string counts as absent. A null value, a null key,
 * a wrong key and non-Base64 stored text each fail with a specific code.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.crypto.AESCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Key;

@RunWith(RobolectricTestRunner.class)
public class EncryptedStorageTest {
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("values", Context.MODE_PRIVATE);
    private final EncryptedStorage storage = new EncryptedStorage(preferences);
    /**
     * A software key from AESCipher needs no keystore stub, so these tests run without Host.start.
     */
    private final Key key = new AESCipher().generateKey();

    @Test
    public void valuesRoundTripAndAreRemoved() {
        storage.putString(key, "id", "installation-1");
        // The accented character takes two bytes in UTF-8, so this checks that non-ASCII text
        // survives the round trip.
        storage.putString(key, "name", "caf\u00e9");
        assertEquals("installation-1", storage.getString(key, "id"));
        assertEquals("caf\u00e9", storage.getString(key, "name"));
        // The raw preference holds cipher text, so the plain value cannot be found in it.
        assertFalse(preferences.getString("id", "").contains("installation"));
        assertTrue(storage.isStringStored("id"));

        storage.remove("id");
        assertFalse(storage.isStringStored("id"));
        assertNull(storage.getString(key, "id"));

        // An empty string written directly counts as not stored, and reading it gives null instead
        // of a decryption error.
        preferences.edit().putString("empty", "").apply();
        assertFalse(storage.isStringStored("empty"));
        assertNull(storage.getString(key, "empty"));
    }

    @Test
    public void badInputAndAnotherKeyFail() {
        TwilioException nullValue = assertThrows(TwilioException.class, () -> storage.putString(key, "id", null));
        assertEquals(TwilioException.INVALID_ARGUMENT_ERROR, nullValue.getCode());
        assertEquals("Invalid value", nullValue.getBody());

        // A null key is reported as CRYPTO_ERROR, not as an invalid argument.
        TwilioException noKey = assertThrows(TwilioException.class, () -> storage.putString(null, "id", "v"));
        assertEquals(TwilioException.CRYPTO_ERROR, noKey.getCode());

        storage.putString(key, "id", "v");
        // A second random key fails the GCM tag check, which comes back as CRYPTO_ERROR.
        Key otherKey = new AESCipher().generateKey();
        assertEquals(TwilioException.CRYPTO_ERROR,
                assertThrows(TwilioException.class, () -> storage.getString(otherKey, "id")).getCode());

        // Text that is not Base64 is also reported as CRYPTO_ERROR rather than as an argument
        // error.
        preferences.edit().putString("id", "not base64!").apply();
        assertEquals(TwilioException.CRYPTO_ERROR,
                assertThrows(TwilioException.class, () -> storage.getString(key, "id")).getCode());
    }
}

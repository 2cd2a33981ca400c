/*
 * Checks the preference-backed secret key storage below API 23. A created key reads back with the
 * same bytes, and an empty stored string counts as no key.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Key;

@RunWith(RobolectricTestRunner.class)
public class BasicSecretKeyStorageTest {

    @After
    public void restoreSdk() {
        Host.setSdk(Host.SDK);
    }

    @Test
    public void aCreatedKeyIsReadBackAndAnEmptyEntryIsAbsent() throws Exception {
        Context context = Host.start();
        // Below 23 the wrapping pair lives in the encrypted preferences.
        Host.setSdk(22);
        SharedPreferences preferences = context.getSharedPreferences("secret_keys", Context.MODE_PRIVATE);
        // The SDK is lowered before the key pair manager is built, so the manager chooses the
        // preferences.
        BasicSecretKeyStorage storage = new BasicSecretKeyStorage(preferences, KeyPairManager.Builder.create(context));

        assertNull(storage.getSecretKey("k"));
        Key created = storage.createSecretKey("k");
        assertArrayEquals(created.getEncoded(), storage.getSecretKey("k").getEncoded());

        // An empty string in place of the stored key makes getSecretKey return null rather than
        // fail.
        preferences.edit().putString("k", "").apply();
        assertNull(storage.getSecretKey("k"));
    }
}

/*
 * Walks the library the way an app would: it installs a stub keystore and sets an ANDROID_ID, gets
 * two RSA pairs by alias, and reads back the storage type that was recorded. It then obtains the
 * AES secret key and stores and reads two strings through EncryptedStorage with that key. The key
 * pair manager must exist before the storage type is read, and the secret key must be obtained
 * before any value is written or read. The last step shows a null value being refused.
 */
package com.zendetra.example;

import android.content.Context;
import android.provider.Settings;

import com.zendetra.commonandroid.external.TwilioException;
import com.zendetra.commonandroid.internal.crypto.storage.ConcreteKeyPairManager;
import com.zendetra.commonandroid.internal.crypto.storage.EncryptedStorage;
import com.zendetra.commonandroid.internal.crypto.storage.KeyPairManager;
import com.zendetra.commonandroid.internal.crypto.storage.SecretKeyManager;
import com.zendetra.commonandroid.stubs.AndroidKeyStoreStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Key;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

/**
 * The library used as an app would use it, under Robolectric as the host. Run it with
 * {@code mvn -q -Pexample test}; it prints what came back and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The host's part: a device has a keystore and an ANDROID_ID.
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // Pairs are made on first request, so each alias in the loop gets its own 2048-bit RSA
        // pair.
        KeyPairManager keyPairManager = KeyPairManager.Builder.create(context);
        for (String alias : new String[]{"signing", "backup"}) {
            KeyPair keyPair = keyPairManager.getKeyPair(alias);
            System.out.println("key pair " + alias + ": " + keyPair.getPublic().getAlgorithm() + " "
                    + ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() + " bits");
        }
        // The type printed is the one the manager recorded while it was built and used above.
        System.out.println("storage type: " + ConcreteKeyPairManager.getStorageType(context));

        // The builder makes its own key pair manager, which below API 23 holds the pair that wraps
        // this key.
        Key secretKey = SecretKeyManager.Builder.create(context).getSecretKey();
        // A key held by a device's keystore does not reveal its bytes, so only its algorithm is shown.
        System.out.println("secret key: " + secretKey.getAlgorithm());

        EncryptedStorage storage = new EncryptedStorage(context.getSharedPreferences("example", Context.MODE_PRIVATE));
        storage.putString(secretKey, "user", "ada@example.com");
        storage.putString(secretKey, "token", "t-42");
        System.out.println("user: " + storage.getString(secretKey, "user"));
        System.out.println("token: " + storage.getString(secretKey, "token"));
        try {
            // A null value is refused with the INVALID_ARGUMENT_ERROR code and the body "Invalid
            // value", as EncryptedStorageTest checks.
            storage.putString(secretKey, "user", null);
        } catch (TwilioException e) {
            System.out.println("null value: code " + e.getCode() + ", " + e.getMessage());
        }
    }
}

/*
 * Generates RSA key pairs inside the Android keystore through the pre-API-23 KeyPairGeneratorSpec
 * path. The provider itself keeps each pair under its alias, together with a self-signed
 * certificate, so there is no separate save step. Reading, deleting and clearing delegate to
 * helpers inherited from BaseAndroidKeyStoreStorage. ConcreteKeyPairManager replaces this storage
 * when it meets it: it switches to KeyPairStorageM on API 23 and later, and otherwise copies the
 * keys into BasicKeyPairStorage.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import com.zendetra.commonandroid.external.TwilioException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Obtains or creates RSA keys which are backed by the Android keystore implementation.
 */
@Deprecated
public class KeyPairStorageJB extends BaseAndroidKeyStoreStorage implements KeyPairStorage {

    private final static String ALGORITHM = "RSA";
    private final static int KEY_SIZE = 2048;
    private static final String AUTHY_SDK_COMMON_NAME = "CN=AuthySDKKeyPair";
    private final Context context;

    KeyPairStorageJB(Context context) {
        // The application context is kept, so the storage does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
    }

    @Override
    public KeyPair getKeyPair(String alias) {
        return getKeyPairEntry(alias);
    }

    @Override
    public KeyPair createKeyPair(String alias) throws TwilioException {
        try {
            // The certificate is valid from now until 100 years later, both dates taken from the
            // same Calendar.
            Calendar calendar = Calendar.getInstance();
            Date startDate = calendar.getTime();
            calendar.add(Calendar.YEAR, 100);
            Date endDate = calendar.getTime();

            // The subject and serial number fill the self-signed certificate that the keystore
            // creates alongside the key.
            KeyPairGeneratorSpec.Builder builder =
                    new KeyPairGeneratorSpec.Builder(context).setAlias(alias)
                            .setStartDate(startDate)
                            .setEndDate(endDate)
                            .setSerialNumber(BigInteger.ONE)
                            .setSubject(new X500Principal(AUTHY_SDK_COMMON_NAME));

            // setKeySize exists only from KitKat (API 19); on earlier versions the provider's
            // default size applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                builder.setKeySize(KEY_SIZE);

            KeyPairGeneratorSpec spec = builder.build();

            // Naming the keystore provider makes the generated pair persist there under the alias.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM, ANDROID_KEY_STORE);

            generator.initialize(spec);

            return generator.generateKeyPair();
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            // Provider, algorithm and parameter failures are all reported as KEYPAIR_ERROR with
            // the cause attached.
            throw new TwilioException(e, TwilioException.KEYPAIR_ERROR);
        }
    }

    @Override
    public void deleteKeyPair(String alias) {
        deleteKey(alias);
    }

    @Override
    public void clearAll() {
        deletePrivateKeyEntries();
    }
}

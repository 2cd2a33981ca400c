/*
 * Keeps RSA key pairs in SharedPreferences as two Base64 strings per alias: the X.509-encoded
 * public key and the PKCS#8-encoded private key. createKeyPair generates a 2048-bit pair and saves
 * it through save. getKeyPair rebuilds a pair only when both entries exist, and returns null
 * otherwise. deleteKeyPair and clearAll remove entries. save is package-visible, so other classes
 * in this package can write a pair made elsewhere into the same layout. Every write goes through
 * apply(), which updates the in-memory preferences at once and writes them to disk later.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.zendetra.commonandroid.external.TwilioException;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

/**
 * Obtains or creates RSA key pairs which are backed by SharedPreferences.
 */
public class BasicKeyPairStorage implements KeyPairStorage {
    private final static String ALGO = "RSA";
    private final static int KEY_SIZE = 2048;

    /**
     * For alias "device" the entries are "device_pub" and "device_priv".
     */
    private final static String PUBLIC_KEY_SUFFIX = "_pub";
    private final static String PRIVATE_KEY_SUFFIX = "_priv";
    /**
     * One SecureRandom per instance is reused for every key generation.
     */
    private SecureRandom secureRandom;

    private final SharedPreferences sharedPreferences;

    public BasicKeyPairStorage(SharedPreferences sharedPreferences) {
        this.secureRandom = new SecureRandom();
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * A lone half counts as absent, so getKeyPair returns null and a later createKeyPair
     * overwrites both entries.
     */
    private boolean isKeyPairStored(String alias) {
        return sharedPreferences.contains(alias + PUBLIC_KEY_SUFFIX) && sharedPreferences.contains(alias + PRIVATE_KEY_SUFFIX);
    }

    @Override
    public KeyPair getKeyPair(String alias) throws TwilioException {


        // Returning null rather than throwing when nothing is stored lets callers treat null as a
        // signal to create a pair.
        if (isKeyPairStored(alias)) {
            KeyPair keyPair;

            try {
                keyPair = getKeyPairFromSharedPrefs(alias);
            } catch (NoSuchAlgorithmException|InvalidKeySpecException e) {
                // Only algorithm and key-spec failures are wrapped here, as KEYPAIR_ERROR with the
                // original cause attached.
                throw new TwilioException(e, TwilioException.KEYPAIR_ERROR);
            }
            return keyPair;
        }

        return null;
    }

    @Override
    public KeyPair createKeyPair(String alias) throws TwilioException {
        // TextUtils.isEmpty rejects both null and "", so no entries named just "_pub" or "_priv"
        // are written.
        if (TextUtils.isEmpty(alias)) {
            throw new IllegalArgumentException("alias must be a non-empty string");
        }

        KeyPair keyPair;
        KeyPairGenerator keyGen;
        try {
            keyGen = KeyPairGenerator.getInstance(ALGO);
            keyGen.initialize(KEY_SIZE, secureRandom);
            keyPair = keyGen.genKeyPair();
            save(alias, keyPair);
        } catch (NoSuchAlgorithmException e) {
            throw new TwilioException(e, TwilioException.KEYPAIR_ERROR);
        }

        return keyPair;
    }

    void save(String alias, KeyPair keyPair) {
        PrivateKey privateKey = keyPair.getPrivate();
        // Base64.DEFAULT output may contain line breaks; getKeyPairFromSharedPrefs decodes with
        // the same flag, which accepts them.
        String b64PrivKey = new String(Base64.encode(privateKey.getEncoded(), Base64.DEFAULT));
        PublicKey publicKey = keyPair.getPublic();
        String b64PubKey = new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));

        // Both halves go into one editor, so they are applied together.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(alias + PUBLIC_KEY_SUFFIX, b64PubKey);
        editor.putString(alias + PRIVATE_KEY_SUFFIX, b64PrivKey);
        editor.apply();
    }

    private KeyPair getKeyPairFromSharedPrefs(String alias) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGO);

        String b64PublicKey = sharedPreferences.getString(alias + PUBLIC_KEY_SUFFIX, "");
        String b64PrivateKey = sharedPreferences.getString(alias + PRIVATE_KEY_SUFFIX, "");

        // Each half is decoded with the spec matching the format that getEncoded produced for it
        // in save: X.509 for the public key and PKCS#8 for the private key.
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(b64PublicKey, Base64.DEFAULT)));
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(b64PrivateKey, Base64.DEFAULT)));

        return new KeyPair(publicKey, privateKey);
    }

    @Override
    public void deleteKeyPair(String alias) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Removing a key that does not exist does nothing, so this is harmless for unknown
        // aliases.
        editor.remove(alias + PUBLIC_KEY_SUFFIX);
        editor.remove(alias + PRIVATE_KEY_SUFFIX);

        editor.apply();
    }

    @Override
    public void clearAll() {
        Map<String, ?> all = sharedPreferences.getAll();

        for (String aliasKey : all.keySet()) {
            // For example, "device_pub" qualifies only if "device_priv" also exists; the alias
            // "device" is then passed to deleteKeyPair. Other preference entries are left alone.
            if (aliasKey.contains(PUBLIC_KEY_SUFFIX) && all.containsKey(aliasKey.replace(PUBLIC_KEY_SUFFIX, PRIVATE_KEY_SUFFIX))) {
                String alias = aliasKey.replace(PUBLIC_KEY_SUFFIX, "");
                deleteKeyPair(alias);
            }
        }


    }
}

/*
 * Stand-in for the Android keystore, which Robolectric (the host here) lacks. It is not the
 * device's keystore: keys are made in software by the JDK and held in memory, with no hardware,
 * no access control and no persistence. Only what the library calls is served: a KeyStore, an
 * RSA KeyPairGenerator and an AES KeyGenerator named "AndroidKeyStore". Compiled for the tests and
 * the example only, never into the library.
 */
package com.zendetra.commonandroid.stubs;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Serves a keystore and two key generators that share one in-memory map from alias to entry. A
 * generator must first be initialized with a spec naming an alias; it then stores each new key
 * under that alias, replacing any entry already there. The keystore reads and deletes from that
 * same map. install must run before any lookup by this name, and each install starts from an empty
 * map.
 */
public final class AndroidKeyStoreStub extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private final Map<String, KeyStore.Entry> entries = new LinkedHashMap<>();
    private final Set<String> unrecoverable = new HashSet<>();

    private AndroidKeyStoreStub() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        putService(new StubService("KeyStore", NAME, Store::new));
        putService(new StubService("KeyPairGenerator", "RSA", RsaGenerator::new));
        putService(new StubService("KeyGenerator", "AES", AesGenerator::new));
    }

    /**
     * Registers a new, empty keystore, as a device's is at app start; one registered before is
     * replaced.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStub());
    }

    /**
     * Makes the key under the alias unreadable, as a device's keystore leaves a key whose stored
     * blob it can no longer decrypt: reading its entry throws.
     */
    public static void makeUnrecoverable(String alias) {
        ((AndroidKeyStoreStub) Security.getProvider(NAME)).unrecoverable.add(alias);
    }

    private final class StubService extends Provider.Service {
        private final Supplier<Object> factory;

        StubService(String type, String algorithm, Supplier<Object> factory) {
            super(AndroidKeyStoreStub.this, type, algorithm, AndroidKeyStoreStub.class.getName() + "$" + type, null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }

    /**
     * The alias and the key size that a generator's spec asks for.
     */
    private static final class Request {
        final String alias;
        final int keySize;

        /**
         * Only the alias and the size are read from the spec, so any purposes, block modes and
         * paddings it sets are ignored and the keys can be used for anything, while the Android
         * keystore enforces them whenever the key is used.
         */
        Request(AlgorithmParameterSpec params, int defaultSize) throws InvalidAlgorithmParameterException {
            int size;
            if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
                size = ((KeyGenParameterSpec) params).getKeySize();
            } else if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
                size = ((KeyPairGeneratorSpec) params).getKeySize();
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported spec: " + params);
            }
            keySize = size > 0 ? size : defaultSize;
        }
    }

    private final class Store extends KeyStoreSpi {
        /**
         * Any stream is ignored here, while the Android keystore rejects a non-null one.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android keystore cannot be exported");
        }

        @Override
        public Enumeration<String> engineAliases() {
            // A snapshot, so that callers may delete while they iterate.
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws UnrecoverableKeyException {
            if (unrecoverable.contains(alias))
                throw new UnrecoverableKeyException("The key under " + alias + " cannot be recovered");
            return entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = entries.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry)
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            if (entry instanceof KeyStore.SecretKeyEntry)
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = entries.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        /**
         * Always null, while the Android keystore gives the date the entry was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * The Android keystore accepts imported keys and certificates, while here only the
         * generators can fill the store.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the generators only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the generators only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Keys are made by the generators only");
        }
    }

    private final class RsaGenerator extends KeyPairGeneratorSpi {
        private Request request;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("The Android keystore needs a spec with an alias");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            request = new Request(params, 2048);
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(request.keySize);
                // This JDK private key exports its encoding, unlike a key held in the Android
                // keystore, whose getEncoded gives null.
                KeyPair keyPair = generator.generateKeyPair();
                Certificate[] chain = {new PublicKeyCertificate(keyPair.getPublic())};
                entries.put(request.alias, new KeyStore.PrivateKeyEntry(keyPair.getPrivate(), chain));
                return keyPair;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final class AesGenerator extends KeyGeneratorSpi {
        private Request request;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("The Android keystore needs a spec with an alias");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("The Android keystore needs a spec with an alias");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            request = new Request(params, 128);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(request.keySize);
                SecretKey key = generator.generateKey();
                entries.put(request.alias, new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The certificate that a device's keystore makes beside a pair, reduced to what the library
     * reads of it: the public key. It is not signed.
     */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("Not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("Not signed");
        }

        @Override
        public String toString() {
            return "Certificate of " + publicKey;
        }
    }
}

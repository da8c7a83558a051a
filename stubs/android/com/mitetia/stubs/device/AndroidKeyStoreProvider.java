package com.mitetia.stubs.device;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the device's keystore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with only what the app uses of it. Its KeyPairGenerators (EC, RSA) take a
 * KeyGenParameterSpec and keep the pair under the spec's alias for the life of the process; its
 * KeyStore (loaded with null) hands back an alias's private key and a certificate holding its
 * public key. Every entry is a key entry, so none is a certificate entry (as on Android).
 * The test harness (RunningApp) installs it where Android's part is played; the app does not.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "the device's key store (stand-in)");
        add("KeyStore", "AndroidKeyStore", Store::new);
        add("KeyPairGenerator", "EC", () -> new Generator("EC"));
        add("KeyPairGenerator", "RSA", () -> new Generator("RSA"));
    }

    private void add(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, spi.getClass().getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return spi.get(); }
        });
    }

    /** Makes the pair with the JVM's own generator, from the spec's curve or key size, and keeps it under the spec's alias. */
    private static final class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyPairGenerator pairs;
        private String alias;

        Generator(String algorithm) { this.algorithm = algorithm; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            try {
                pairs = KeyPairGenerator.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) { throw new InvalidAlgorithmParameterException(e); }
            if (spec.getAlgorithmParameterSpec() != null) pairs.initialize(spec.getAlgorithmParameterSpec(), random);
            else pairs.initialize(spec.getKeySize(), random);
            alias = spec.getKeystoreAlias();
        }

        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is needed"); }

        @Override public KeyPair generateKeyPair() {
            KeyPair pair = pairs.generateKeyPair();
            keys.put(alias, pair);
            return pair;
        }
    }

    /** The certificate of a key entry: only its public key is read. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }

        @Override public PublicKey getPublicKey() { return key; }
        @Override public String toString() { return "certificate of " + key; }
        @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
    }

    private static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }

        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }

        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}

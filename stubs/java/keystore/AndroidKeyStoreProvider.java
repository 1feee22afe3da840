/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and the AES and HmacSHA256 KeyGenerators that take a
 * KeyGenParameterSpec, only what KeyStoreHelper calls. Cipher and Mac come from the providers that
 * Robolectric already has. Providers are JVM-wide: install() before use, uninstall() after.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    static final String NAME = "AndroidKeyStore";
    // Generated keys by alias; the keystore reads what the generators put here, as on the device
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for the device's AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyGenerator.HmacSHA256", HmacSha256.class.getName());
    }

    // Starts with an empty keystore, like a fresh install
    public static void install() {
        KEYS.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static void uninstall() {
        Security.removeProvider(NAME);
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        // Keys come only from the generators, and there are no certificates
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { unsupported(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { unsupported(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { unsupported(); }
        @Override public void engineStore(OutputStream out, char[] password) { unsupported(); }

        private static void unsupported() {
            throw new UnsupportedOperationException("not in the AndroidKeyStore stand-in");
        }
    }

    // Makes a random key of the spec's size and keeps it under the spec's alias
    abstract static class Generator extends KeyGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore takes a KeyGenParameterSpec");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            engineInit(random);
        }

        @Override protected SecretKey engineGenerateKey() {
            // -1 means the spec left the size unset; both algorithms default to 256 bits
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] bytes = new byte[bits / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, algorithm);
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Aes extends Generator {
        public Aes() {
            super("AES");
        }
    }

    public static final class HmacSha256 extends Generator {
        public HmacSha256() {
            super("HmacSHA256");
        }
    }
}

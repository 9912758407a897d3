// Stand-in for the Android keystore (the "AndroidKeyStore" JCA provider of a device), which Robolectric lacks.
// Keys live in this JVM's memory for the whole run, as a device keystore outlives app restarts. Installed only by
// the JVM setting in stubs/java.security. The provider is loaded by the system class loader while the app's
// KeyGenParameterSpec comes from Robolectric's loader, so the spec is read by reflection.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private record Entry(Key key, PublicKey publicKey, Date created) {}

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Android keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Reads a getter of android.security.keystore.KeyGenParameterSpec, whichever class loader defined it. */
    private static Object spec(AlgorithmParameterSpec spec, String getter) throws InvalidAlgorithmParameterException {
        if (spec == null || !spec.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        try { return spec.getClass().getMethod(getter).invoke(spec); }
        catch (ReflectiveOperationException error) { throw new InvalidAlgorithmParameterException(error); }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            int size = (Integer) spec(params, "getKeySize");
            if (size != -1 && size != 128 && size != 192 && size != 256) throw new InvalidAlgorithmParameterException("AES key size " + size);
            // Only the size and alias are read from the spec. Purposes and other authorizations
            // are ignored, so the key can be used for anything, unlike Android, which enforces
            // them whenever the key is used.
            alias = (String) spec(params, "getKeystoreAlias");
            bits = size == -1 ? 256 : size;
        }

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[bits / 8];
            new SecureRandom().nextBytes(bytes);
            // A SecretKeySpec hands out its bytes through getEncoded, unlike an Android keystore
            // key, whose material stays in the keystore and whose getEncoded returns null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(alias, new Entry(key, null, new Date()));
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve;

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            Object given = spec(params, "getAlgorithmParameterSpec");
            curve = given instanceof AlgorithmParameterSpec ? (AlgorithmParameterSpec) given : new ECGenParameterSpec("secp256r1");
            // As in AesGenerator, the spec's purposes and other authorizations go unread and are
            // never enforced.
            alias = (String) spec(params, "getKeystoreAlias");
        }

        @Override public void initialize(int keysize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                // The pair comes from the ordinary software EC generator, so its private key
                // encodes, unlike an Android keystore private key, whose getEncoded returns null.
                ENTRIES.put(alias, new Entry(pair.getPrivate(), pair.getPublic(), new Date()));
                return pair;
            } catch (Exception error) { throw new IllegalStateException(error); }
        }
    }

    /** The certificate of a key pair entry, standing in for the self-signed one a device makes. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) { super("X.509"); this.key = key; }

        @Override public PublicKey getPublicKey() { return key; }
        /**
         * A device makes an encoded self-signed X.509 certificate; this one can be neither encoded
         * nor verified.
         */
        @Override public byte[] getEncoded() throws CertificateEncodingException { throw new CertificateEncodingException("Not encoded in the stand-in"); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "Certificate of " + key; }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The stream is ignored here, while Android's keystore rejects a non-null stream with an
         * IllegalArgumentException.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { Entry entry = ENTRIES.get(alias); return entry == null ? null : entry.key(); }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.publicKey() == null ? null : new PublicKeyCertificate(entry.publicKey());
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override public Date engineGetCreationDate(String alias) { Entry entry = ENTRIES.get(alias); return entry == null ? null : entry.created(); }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0].getPublicKey(), new Date()));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Android's keystore stores trusted certificate entries, but this stub refuses them, so
         * engineIsCertificateEntry is always false.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet())
                if (cert.getPublicKey().equals(entry.getValue().publicKey())) return entry.getKey();
            return null;
        }

        /** As on Android, entries are read without a protection parameter. */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Key key = engineGetKey(alias, null);
            if (key instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) key);
            if (key instanceof PrivateKey) return new KeyStore.PrivateKeyEntry((PrivateKey) key, engineGetCertificateChain(alias));
            return null;
        }
    }
}

// Stand-in: the device's "AndroidKeyStore" JCA provider, which Robolectric lacks (host part only; app code never names this class).
package hostkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * A provider named "AndroidKeyStore" for the JVM the tests and the start run on. It serves what the
 * app asks the device's keystore for: KeyStore "AndroidKeyStore", KeyGenerator "AES" and
 * KeyPairGenerator "EC", each configured by an android.security.keystore.KeyGenParameterSpec whose
 * alias names the entry. Keys live in this process's memory only and, unlike on a device, are
 * ordinary JDK keys (SunJCE/SunEC do the crypto). An EC entry's certificate is a stand-in that only
 * carries the public key. Call install() once before the app code runs.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Host stand-in for the Android Keystore provider");
        putService(new StandInService(this, "KeyStore", NAME, StoreSpi::new));
        putService(new StandInService(this, "KeyGenerator", "AES", AesGeneratorSpi::new));
        putService(new StandInService(this, "KeyPairGenerator", "EC", EcGeneratorSpi::new));
    }

    /** Registers the provider (once; a provider of that name from another class loader is replaced). */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreStandIn.class) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Forgets every key, as a fresh device would have none. */
    public static void clearKeys() {
        ENTRIES.clear();
    }

    private static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    private static final class StandInService extends Provider.Service {
        private final Supplier<Object> factory;

        StandInService(Provider provider, String type, String algorithm, Supplier<Object> factory) {
            super(provider, type, algorithm, AndroidKeyStoreStandIn.class.getName() + "$" + type, null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }

    private static KeyGenParameterSpec requireSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    /** The entries of this process; load(null) is the only way to open it, as on a device. */
    public static final class StoreSpi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry != null ? entry.key : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.certificate != null ? new Certificate[] {entry.certificate} : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null ? entry.certificate : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null ? new Date(entry.created.getTime()) : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The password is ignored and the key object is stored as given, whereas Android's
            // keystore rejects an entry given a non-empty password.
            ENTRIES.put(alias, new Entry(key, chain != null && chain.length > 0 ? chain[0] : null));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("AndroidKeyStore does not import encoded keys");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // A key entry under the same alias is overwritten here and its key lost, whereas
            // Android's keystore refuses with a KeyStoreException when the alias already holds a
            // key entry.
            ENTRIES.put(alias, new Entry(null, cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key == null && entry.certificate != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                if (cert.equals(entry.getValue().certificate)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be written to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new UnsupportedOperationException("AndroidKeyStore is loaded with load(null)");
            }
        }
    }

    /** KeyGenerator "AES": the key size comes from the spec (128 bits when it names none, as on Android). */
    public static final class AesGeneratorSpi extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            this.spec = requireSpec(params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("KeyGenerator not initialised");
            }
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                // Only the alias and key size are read from the spec: purposes, block modes,
                // paddings and user-authentication settings are not enforced, and getEncoded on
                // the key gives its raw bytes, whereas a key from Android's keystore is limited to
                // the spec's purposes and modes and is not extractable.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128, random);
                SecretKey key = generator.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(key, null));
                return key;
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** KeyPairGenerator "EC": the curve comes from the spec (secp256r1 when it names none, as on Android). */
    public static final class EcGeneratorSpi extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            this.spec = requireSpec(params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("KeyPairGenerator not initialised");
            }
            try {
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                KeyPair pair = null;
                // The first software provider that makes the curve (SunEC lacks its curves inside
                // Robolectric's sandbox; Conscrypt or Bouncy Castle has them).
                for (java.security.Provider provider : java.security.Security.getProviders("KeyPairGenerator.EC")) {
                    if (provider.getName().equals(NAME)) {
                        continue;
                    }
                    try {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
                        // The spec's key size is not consulted: with setKeySize(384) and no
                        // parameter spec this still makes a secp256r1 pair, whereas Android's
                        // keystore picks the curve from the key size, so 384 gives P-384 there.
                        generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"), random);
                        pair = generator.generateKeyPair();
                        break;
                    } catch (RuntimeException | InvalidAlgorithmParameterException e) {
                        // try the next provider
                    }
                }
                if (pair == null) {
                    throw new NoSuchAlgorithmException("no provider makes EC keys for " + curve);
                }
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new KeyOnlyCertificate(pair.getPublic())));
                return pair;
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Stands for the self-signed certificate a device's keystore makes for a new key pair. Only the
     * public key is real: getEncoded gives the key's X.509 SubjectPublicKeyInfo, not a certificate.
     */
    public static final class KeyOnlyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyOnlyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws InvalidKeyException, SignatureException {
            // No signature is checked: verify passes only for a key equal to this entry's own
            // public key, whereas a device's self-signed certificate is checked against its actual
            // signature.
            if (!publicKey.equals(key)) {
                throw new SignatureException("not signed by this key");
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws InvalidKeyException, SignatureException {
            verify(key);
        }

        @Override
        public String toString() {
            return "AndroidKeyStore stand-in certificate for " + publicKey.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }
}

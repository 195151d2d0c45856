/*
 * Creates or fetches one keystore AES key per alias and seals or opens strings with it. encrypt
 * goes through key(), which makes the key when it is missing, while decrypt only fetches the key,
 * so reading never creates one and a lost key fails instead. Text is UTF-8, and the IV and
 * ciphertext each travel as base64url without padding.
 */
package app.halo.session;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The AES-256/GCM key the account stores keep in the Android Keystore under one alias each, and
 * the encoding they share: the IV and ciphertext are stored as unpadded base64url, as
 * SqliteEventStoreWork writes the activation.
 */
final class KeystoreCipher {
    private final KeyStore keyStore;
    private final String alias;

    KeystoreCipher(KeyStore keyStore, String alias) {
        this.keyStore = keyStore;
        this.alias = alias;
    }

    /** The key, made on first use; it never leaves the keystore on a device. */
    synchronized Key key() throws GeneralSecurityException {
        // A null result means there is no key yet under alias.
        Key key = keyStore.getKey(alias, null);
        if (key != null) {
            return key;
        }
        // Generating through the keystore's own provider stores the new key in that keystore under
        // alias, so the next getKey finds it.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, keyStore.getProvider());
        // Limits the key to GCM with no padding, matching the AES/GCM/NoPadding transformation
        // that encrypt and decrypt request.
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /** {iv, ciphertext}; the cipher makes the IV, as the keystore requires for encryption. */
    String[] encrypt(String plaintext) throws GeneralSecurityException {
        // A fresh Cipher on each call, since encrypt is not synchronized and Cipher instances hold
        // per-operation state.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one for every message, which GCM needs
        // under a single key.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The IV is read from the cipher after sealing; the sealed bytes end with the GCM tag.
        return new String[] {encoder.encodeToString(cipher.getIV()), encoder.encodeToString(sealed)};
    }

    String decrypt(String iv, String ciphertext) throws GeneralSecurityException {
        // A missing key is reported as an error rather than replaced, because a new key could not
        // open the old ciphertext.
        Key key = keyStore.getKey(alias, null);
        if (key == null) {
            throw new GeneralSecurityException("keystore key " + alias + " is gone");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits, matching the default tag that encrypt appends. Malformed
        // base64 throws IllegalArgumentException, and an altered ciphertext fails the tag check
        // with a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.getUrlDecoder().decode(iv)));
        return new String(cipher.doFinal(Base64.getUrlDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
    }

    /** The Android Keystore, loaded. */
    static KeyStore androidKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore is opened with load(null), taking no stream or password.
            keyStore.load(null);
            return keyStore;
        } catch (Exception e) {
            throw new IllegalStateException("halo_keystore_unavailable", e);
        }
    }
}

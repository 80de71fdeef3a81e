/*
 * Stores byte values encrypted under string keys. encrypt makes sure the RSA key pair exists,
 * encrypts the data with the public key in blocks, and saves the Base64 blocks in
 * SharedPreferences. decrypt reads the blocks back and decrypts each one with the private key. The
 * pair lives in the Android key store under one alias, and the preferences hold only the encrypted
 * text.
 */
package com.obtarel.lcx.android.nativeplugin.core.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Encrypts values with an RSA key pair kept in the Android key store and keeps the encrypted
 * values in SharedPreferences.
 */
public class KeyStoreManager {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "LCXNativePluginKey";
    /**
     * LCXUserId uses the same preferences file and writes its own key there, so a key passed to
     * encrypt must differ from it.
     */
    private static final String PREFERENCES_NAME = "LCXNativePlugin";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * Largest input of one RSA 2048 PKCS#1 block (256 - 11 bytes).
     */
    private static final int BLOCK_SIZE = 245;
    /**
     * Base64 output never contains a comma, so splitting on it in decrypt recovers the blocks
     * exactly.
     */
    private static final String BLOCK_SEPARATOR = ",";

    private static KeyStoreManager instance;
    private final Context context;

    private KeyStoreManager(Context context) {
        this.context = context;
    }

    /**
     * One instance per application context: a process has one Application on a device, but a
     * new Application (as between Robolectric tests) gets a fresh instance.
     */
    public static synchronized KeyStoreManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new KeyStoreManager(appContext);
        }
        return instance;
    }

    /**
     * Generates the key pair unless the key store already holds it.
     */
    public void createKeyPair() throws Exception {
        KeyStore keyStore = loadKeyStore();
        // Checking the alias first keeps the existing pair, on which the values already stored
        // depend.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
        }
    }

    /**
     * Stores data under key as Base64 RSA blocks of at most BLOCK_SIZE input bytes, joined by
     * commas. Empty data still gives one block.
     */
    public void encrypt(byte[] data, String key) throws Exception {
        createKeyPair();
        PublicKey publicKey = loadKeyStore().getCertificate(KEY_ALIAS).getPublicKey();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        List<String> blocks = new ArrayList<>();
        int offset = 0;
        // For example, 500 bytes give blocks of 245, 245 and 10 bytes, each encrypted to its own
        // Base64 string. For empty data the first length is 0, one block is still made, and the
        // loop stops because 0 is not less than 0.
        do {
            int length = Math.min(BLOCK_SIZE, data.length - offset);
            blocks.add(Base64.encodeToString(cipher.doFinal(data, offset, length), Base64.NO_WRAP));
            offset += length;
        } while (offset < data.length);
        // commit writes synchronously, so the value is stored when encrypt returns, and it
        // replaces any value already under key.
        getPreferences().edit().putString(key, String.join(BLOCK_SEPARATOR, blocks)).commit();
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public byte[] decrypt(String key) throws Exception {
        String stored = getPreferences().getString(key, null);
        if (stored == null) {
            return null;
        }
        // decrypt does not create the key pair. Values exist only after encrypt, which creates the
        // pair first.
        PrivateKey privateKey = (PrivateKey) loadKeyStore().getKey(KEY_ALIAS, null);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Blocks are decrypted in their stored order and concatenated, which gives back the
        // original bytes.
        for (String block : stored.split(BLOCK_SEPARATOR)) {
            output.write(cipher.doFinal(Base64.decode(block, Base64.NO_WRAP)));
        }
        return output.toByteArray();
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

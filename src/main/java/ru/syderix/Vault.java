package ru.syderix;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * The app's one JSON document, encrypted with AES-GCM under a key that never leaves the Android
 * keystore. Callers lock on the vault around a load, change and save.
 */
public final class Vault {
    private static final String ALIAS = "syderix.vault.v1";
    private final File file;

    public Vault(Context context) {
        file = new File(context.getFilesDir(), "vault.bin");
    }

    /** A new vault holds only the config-less service profile, selected. */
    public synchronized JSONObject load() throws Exception {
        if (!file.exists()) return new JSONObject("{\"profiles\":[{\"name\":\"Сервис\"}],\"selected\":0}");
        byte[] data = Files.readAllBytes(file.toPath());
        // The first 12 bytes are the GCM nonce; the rest is the ciphertext with its tag.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        return new JSONObject(new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
    }

    /** Writes a temporary file first and renames it, so a failed write keeps the old vault. */
    public synchronized void save(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(cipher.getIV());
            output.write(sealed);
        }
        if (!temp.renameTo(file)) throw new IOException("Не удалось сохранить данные");
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).build());
            return generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }
}

/*
 * Encrypts a token and a password with an AES/CBC key held in the Android keystore, and keeps the
 * ciphertext and IV as Base64 strings in private shared preferences. It also signs ledger data
 * with a separate HMAC-SHA256 keystore key. The public save, load and clear methods pass fixed
 * pairs of preference names to three shared helpers, so both secrets use one AES key but have
 * their own entries. Results come back as strings instead of exceptions: "java-success" or the
 * decrypted text on success, and "error: " plus the message on failure. Loading works only after a
 * save, because saving is what creates both the AES key and the entries.
 */
package ru.galrarex.boarddog.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KeyStoreHelper {

    // --- Параметры ---
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Alias of the single AES key shared by the token and the password.
     */
    private static final String KEY_NAME = "MyAppTokenKey";
    private static final String PREF_NAME = "secure_storage";
    /**
     * Each secret has a data entry and an IV entry, which are written and removed together.
     */
    private static final String KEY_TOKEN = "token_value";
    private static final String KEY_TOKEN_IV = "token_iv";
    private static final String KEY_PASSWORD = "password_value";
    private static final String KEY_PASSWORD_IV = "password_iv";
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    /**
     * Separate alias, because this key is generated for signing only and cannot serve the AES
     * cipher.
     */
    private static final String LEDGER_KEY_NAME = "PokMiniAppsLedgerKey";

    // --- Открытые методы ---

    public static String saveToken(String token, Context context) {
        // Callers must check for the "error: " prefix, since failures are returned as strings
        // rather than thrown.
        return saveSecret(context, KEY_TOKEN, KEY_TOKEN_IV, token);
    }

    public static String loadToken(Context context) {
        return loadSecret(context, KEY_TOKEN, KEY_TOKEN_IV);
    }

    public static String clearToken(Context context) {
        return clearSecret(context, KEY_TOKEN, KEY_TOKEN_IV);
    }

    public static String savePassword(String password, Context context) {
        return saveSecret(context, KEY_PASSWORD, KEY_PASSWORD_IV, password);
    }

    public static String loadPassword(Context context) {
        return loadSecret(context, KEY_PASSWORD, KEY_PASSWORD_IV);
    }

    public static String clearPassword(Context context) {
        return clearSecret(context, KEY_PASSWORD, KEY_PASSWORD_IV);
    }

    // --- Внутренние методы ---

    private static String saveSecret(Context context, String dataKey, String ivKey, String textToEncrypt) {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // The keystore must be loaded before any query, and the Android keystore takes no
            // input stream.
            keyStore.load(null);

            // The key is created lazily on the first save and reused afterwards, so earlier
            // ciphertexts stay decryptable.
            if (!keyStore.containsAlias(KEY_NAME)) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        ANDROID_KEYSTORE
                );

                KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
                        KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(false)
                        .build();

                keyGenerator.init(keySpec);
                keyGenerator.generateKey();
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);

            // No IV is passed, so the cipher chooses a fresh one for each encryption, and it is
            // read back below for storage.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] iv = cipher.getIV();
            byte[] encryptedBytes = cipher.doFinal(textToEncrypt.getBytes("UTF-8"));

            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Both entries go through one editor so they change together, and apply writes to disk
            // asynchronously.
            prefs.edit()
                    .putString(ivKey, Base64.encodeToString(iv, Base64.DEFAULT))
                    .putString(dataKey, Base64.encodeToString(encryptedBytes, Base64.DEFAULT))
                    .apply();

            return "java-success";

        } catch (Exception e) {
            e.printStackTrace();
            // If the exception has no message, this yields "error: null".
            return "error: " + e.getMessage();
        }
    }

    private static String loadSecret(Context context, String dataKey, String ivKey) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String ivBase64 = prefs.getString(ivKey, null);
            String encryptedBase64 = prefs.getString(dataKey, null);

            // A missing half means the secret was never saved or has been cleared.
            if (ivBase64 == null || encryptedBase64 == null) {
                return "error: not found";
            }

            byte[] iv = Base64.decode(ivBase64, Base64.DEFAULT);
            byte[] encryptedBytes = Base64.decode(encryptedBase64, Base64.DEFAULT);

            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // The IV must be the one stored with this ciphertext. A mismatched IV or corrupted
            // data usually fails the padding check, which ends in the error return.
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            // Decoded as UTF-8 to match the encoding used when saving.
            return new String(decryptedBytes, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            return "error: " + e.getMessage();
        }
    }

    private static String clearSecret(Context context, String dataKey, String ivKey) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Only the preference entries go, and the AES key stays in the keystore for later
            // saves.
            prefs.edit().remove(ivKey).remove(dataKey).apply();
            return "java-success";
        } catch (Exception e) {
            e.printStackTrace();
            return "error: " + e.getMessage();
        }
    }

    // Подпись HMAC-SHA256 ключом из AndroidKeyStore, результат в Base64 без переносов
    public static String signLedger(String data) {
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            ks.load(null);

            // Generated on the first call and reused afterwards, so the same data always gives the
            // same signature.
            if (!ks.containsAlias(LEDGER_KEY_NAME)) {
                KeyGenerator kg = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                        ANDROID_KEYSTORE
                );

                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                        LEDGER_KEY_NAME,
                        KeyProperties.PURPOSE_SIGN
                ).build();

                kg.init(spec);
                kg.generateKey();
            }

            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKey key = (SecretKey) ks.getKey(LEDGER_KEY_NAME, null);
            mac.init(key);

            byte[] sig = mac.doFinal(data.getBytes("UTF-8"));
            // NO_WRAP keeps the signature on one line, unlike the DEFAULT mode used for stored
            // values. A 32-byte HMAC encodes to 44 characters.
            return Base64.encodeToString(sig, Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
            // An empty string marks failure, which cannot be mistaken for a real 44-character
            // signature.
            return "";
        }
    }
}

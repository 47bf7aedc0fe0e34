package app.crypto;

import android.content.SharedPreferences;

import com.pelrara.android.common.mdm.MDM;

import app.common.AppUtils;

import app.log.AppLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * Common functionality needed to complete encryption-related tasks.
 *
 */
public class CryptoUtils {

    public static SecureRandom random;

    // preference key holding the crypto version
    public final static String STORAGE_KEY_VERSION = "AppCryptoVersion";

    /**
     * Determine if the user has an MDM Key
     *
     * @param sharedPrefs the Shared Preferences
     * @return true if an MDM encryption key is stored, false otherwise
     */
    public static boolean hasMdmKey(SharedPreferences sharedPrefs) {
        return sharedPrefs.contains("com.pelrara.android.common.mdm_encryption_key");
    }

    /**
     * Whether MDM is managing encryption or not
     *
     * @return true if MDM encryption is available and a password is stored
     */
    public static boolean isMdmEncryptionActive(SharedPreferences sharedPrefs) {
        return MDM.instance().isMdmEncryptionAvailable() && PasswordStore.hasStoredPassword(sharedPrefs);
    }

    /**
     * Get the application's crypto version.
     *
     * @param sharedPrefs the SharedPreferences
     * @return the version
     */
    public static int getVersion(SharedPreferences sharedPrefs) {
        int verNum = 0;
        String verString = sharedPrefs.getString(STORAGE_KEY_VERSION, "0");
        if (verString != null) {
            verNum = Integer.parseInt(verString);
        }

        return verNum;
    }

    /**
     * Set the application crypto version if it has increased. It can never go down.
     *
     * @param sharedPrefs the SharedPreferences
     * @param newVersion  the new crypto version
     */
    public static void setVersion(SharedPreferences sharedPrefs, int newVersion) {
        if (newVersion > getVersion(sharedPrefs)) {
            sharedPrefs.edit()
                    .putString(STORAGE_KEY_VERSION, Integer.toString(newVersion))
                    .commit();
        }
    }

    public static boolean needsMdmMigration(SharedPreferences sharedPrefs) {
        if (!isMdmEncryptionActive(sharedPrefs)) {
            return false;
        } else if (hasMdmKey(sharedPrefs)) {
            return false;
        } else if (sharedPrefs.contains("com.pelrara.android.common.encryption_key")) {
            return true;
        }
        return false;
    }

    public static boolean hasIvPrefix(String cipherText) {
        if (cipherText.length() < 64) {
            return false;
        }

        // extract characters for the prefix
        String ivprefix = cipherText.substring(0, 32);
        byte[] prefrefix = AppUtils.hexToBytes(cipherText.substring(32, 64));
        byte[] deriviv = deriveIv(ivprefix);

        return Arrays.equals(deriviv, prefrefix);
    }

    public static byte[] randomBytes() {
        if (random == null) {
            random = new SecureRandom();
        }
        byte[] randomSalt = new byte[16];
        random.nextBytes(randomSalt);

        return randomSalt;
    }

    public static synchronized void encryptAndStore(byte[] plainText, String strSecret, SharedPreferences sharedPrefs, String dest) throws Exception {
        encryptAndStoreBytes(plainText, strSecret.getBytes("UTF-8"), sharedPrefs, dest);
    }

    /**
     * Encrypt and save the provided data.
     *
     * @param plainText the data to save
     * @param secret    the secret (password) to use
     * @param sharedPrefs  the Android SharedPreferences object
     * @param dest      the SharedPreferences row
     * @throws Exception if there are any problems encrypting the provided data
     */
    public static synchronized void encryptAndStoreBytes(byte[] plainText, byte[] secret, SharedPreferences sharedPrefs, String dest) throws Exception {
        Cipher saltCipher = selectCipher(sharedPrefs, "com.pelrara.android.common.supal1", AppCrypto.CBC_TRANSFORMS);
        setDigestAlgorithm(sharedPrefs, dest);

        IvParameterSpec iv = newRandomIv();
        saltCipher.init(Cipher.ENCRYPT_MODE, deriveKey(secret, getDigestAlgorithm(sharedPrefs, dest)), iv);

        String result = AppUtils.toHex(iv.getIV());  // the used iv, 32 characters for 16 bytes
        result += AppUtils.toHex(deriveIv(result));  // authenticator hex value, 32 characters for 16 bytes
        result += AppUtils.toHex(saltCipher.doFinal(plainText));  // encrypted data result

        sharedPrefs.edit()
                .putString(dest, result)
                .commit();
    }

    public static IvParameterSpec ivFromString(String ivString) {
        return new IvParameterSpec(CryptoUtils.deriveIv(ivString));
    }

    public static synchronized byte[] decryptStored(String secret, SharedPreferences sharedPrefs, String source) throws Exception {
        return decryptStoredBytes(secret.getBytes("UTF-8"), sharedPrefs, source);
    }

    /**
     * Decrypt and return the saved data.
     *
     * @param secret    the secret (password) to use
     * @param sharedPrefs  the Android SharedPreferences object
     * @param source    the SharedPreferences row
     * @return the stored byte array, or null if the row is missing
     * @throws Exception if there are any problems decrypting the saved information
     */
    public static synchronized byte[] decryptStoredBytes(byte[] secret, SharedPreferences sharedPrefs, String source) throws Exception {

        Cipher saltCipher;

        String data = sharedPrefs.getString(source, null);
        if (data == null) {
            AppLogger.fine("cannot find %s in prefs", source);
            return null;
        }

        if (hasIvPrefix(data)) {
            IvParameterSpec iv = new IvParameterSpec(AppUtils.hexToBytes(data.substring(0, 32)));
            data = data.substring(64);  // skip the iv and authenticator hex prefixes
            saltCipher = selectCipher(sharedPrefs, "com.pelrara.android.common.supal1", AppCrypto.CBC_TRANSFORMS);
            saltCipher.init(Cipher.DECRYPT_MODE, deriveKey(secret, getDigestAlgorithm(sharedPrefs, source)), iv);
        } else {
            saltCipher = Cipher.getInstance("AES");
            saltCipher.init(Cipher.DECRYPT_MODE, deriveKey(secret, getDigestAlgorithm(sharedPrefs, source)));
        }

        return saltCipher.doFinal(AppUtils.hexToBytes(data));
    }

    public static SecretKeySpec deriveKey(byte[] password, String mdAlgorithm) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance(mdAlgorithm);
        byte[] derivedKey = messageDigest.digest(password);

        return new SecretKeySpec(derivedKey, "AES");
    }

    public static String getDigestAlgorithm(SharedPreferences sharedPrefs, String storageKey) {
        return sharedPrefs.getString(storageKey + ".MDALG", "MD5");
    }

    public static IvParameterSpec newRandomIv() {
        return new IvParameterSpec(randomBytes());
    }

    /**
     * Derive 16 bytes from the SHA-256 hash of the given string.
     *
     * @param base the base data to use for the IV
     *
     * @return the first 16 bytes of the hash, or null if SHA-256 is unavailable
     */
    public static byte[] deriveIv(String base) {

        byte[] derivedVector = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] baseIv = messageDigest.digest(base.getBytes());

            derivedVector = Arrays.copyOfRange(baseIv, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            AppLogger.fine(e);
        }

        return derivedVector;
    }

    public static Cipher selectCipher(SharedPreferences sharedPrefs, String pref, String[] transforms) {
        int transformIndex = sharedPrefs.getInt(pref, -1);

        Cipher cipher = null;

        if (transformIndex != -1) {
            try {
                cipher = Cipher.getInstance(transforms[transformIndex]);
            } catch (NoSuchAlgorithmException ex) {
                AppLogger.fine(ex);
            } catch (NoSuchPaddingException ex) {
                AppLogger.fine(ex);
            }
        }

        if (cipher == null) {
            for (int i = 0; i < transforms.length; ++i) {
                try {
                    cipher = Cipher.getInstance(transforms[i]);
                    sharedPrefs.edit().putInt(pref, i).commit();
                    break;
                } catch (NoSuchAlgorithmException ex) {
                    AppLogger.fine("NoSuchAlgorithmException found when trying %s. Trying another...", transforms[i]);
                } catch (NoSuchPaddingException ex) {
                    AppLogger.fine("NoSuchPaddingException found when trying %s. Trying another...", transforms[i]);
                }
            }
            if (cipher == null) {
                AppLogger.fine("No algorithm found.");
            } else {
                AppLogger.fine("Using %s", cipher.getAlgorithm());
            }
        }

        return cipher;
    }

    public static String describeNull(Object o) {
        return (o != null) ? "not null" : "null";
    }

    /**
     * Set the message digest algorithm for a given storage key to SHA-256, unless it already is.
     *
     * @param sharedPrefs  SharedPreferences
     * @param storageKey   the preferences key for the particular content being encrypted
     */
    public static void setDigestAlgorithm(SharedPreferences sharedPrefs, String storageKey) {
        if (!"SHA-256".equals(getDigestAlgorithm(sharedPrefs, storageKey))) {
            sharedPrefs.edit().putString(storageKey + ".MDALG", "SHA-256").commit();
        }
    }
}

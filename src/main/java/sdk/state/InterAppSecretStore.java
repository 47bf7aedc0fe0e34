/*
 * Keeps a map of shared secrets as one AES-encrypted JSON string under a single entry in the
 * default preferences, encrypted with the key from ContextProvider. storeKey decrypts the existing
 * map or starts an empty one, drops the old entry, writes the new secret under the fixed SDK entry
 * and encrypts the result back. getKey decrypts the same blob and reads that fixed entry, falling
 * back to the entry named by the package. clearKeys removes the whole entry, so a later getKey
 * returns null.
 */
package sdk.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import security.ContextProvider;
import app.logging.AppLogger;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

/**
 * This class stores the MDM shared secret in application preferences.
 */

public class InterAppSecretStore {

    public static final String SDK_SHARED_KEY = "maas360_sdk_key";
    public static final String PREF_KEY = "MaaS360SDKInterAppSecret";

    public static final String TAG = "h";

    /**
     * Corrupted padding is rethrown rather than overwritten. A blob that decrypts but is not valid
     * JSON becomes an empty map through toMap, so the store is rebuilt holding only the new
     * secret.
     */
    public static void storeKey(Context context, String oldKey, String newKey) throws BadPaddingException {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        Map<String, String> keysMap = null;
        String sharedKeyBlob = pref.getString(PREF_KEY, null);

        if (TextUtils.isEmpty(sharedKeyBlob)) {
            AppLogger.logInfo(TAG, "Set call. Empty key map in SDK, set new key.");
            keysMap = new HashMap<String, String>();

        } else {
            try {
                byte[] sharedKeyDecrypted = IpcCryptoUtils.decryptBytes(ContextProvider.getSecretKey(), sharedKeyBlob);
                String decryptedBlobString = new String(sharedKeyDecrypted);
                keysMap = IpcCryptoUtils.toMap(decryptedBlobString);
            } catch (BadPaddingException badPaddingException) {
                AppLogger.logError(TAG, "Corrupted data.");
                throw badPaddingException;
            }
        }

        // Remove the old key for an app
        if (!TextUtils.isEmpty(oldKey)) {
            keysMap.remove(oldKey);
        }
        keysMap.put(SDK_SHARED_KEY, newKey);
        String toSave = IpcCryptoUtils.toJson(keysMap);
        String finalToStore = IpcCryptoUtils.encryptBytes(ContextProvider.getSecretKey(), toSave.getBytes());
        editor.putString(PREF_KEY, finalToStore);
        // commit writes synchronously, so the new blob is persisted before storeKey returns.
        editor.commit();
    }

    /**
     * Clears the app keys from the pref store.
     */
    public static void clearKeys(Context context) {

        AppLogger.logInfo(TAG, "Deleting all keys from SDK.");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREF_KEY);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored or the padding check fails. The fixed SDK entry takes
     * priority, and the package entry is used only when that one is empty. For example, the map
     * {maas360_sdk_key: "", com.x: "s"} with packageName com.x returns "s".
     */
    public static String getKey(Context context, String packageName) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String sharedKeyBlob = pref.getString(PREF_KEY, null);

        if (TextUtils.isEmpty(sharedKeyBlob)) {
            AppLogger.logInfo(TAG, "Get call. Empty shared secret");
            return null;
        }
        Map<String, String> keysMap = null;
        try {
            byte[] sharedKeyDecrypted = IpcCryptoUtils.decryptBytes(ContextProvider.getSecretKey(), sharedKeyBlob);
            String decryptedBlobString = new String(sharedKeyDecrypted);
            keysMap = IpcCryptoUtils.toMap(decryptedBlobString);
        } catch (BadPaddingException badPaddingException) {
            AppLogger.logError(TAG, "Corrupted data.");
            // If data is corrupted, return null.
            return null;
        }
        String toReturn = keysMap.get(SDK_SHARED_KEY);
        if (TextUtils.isEmpty(toReturn) && !TextUtils.isEmpty(packageName)) {
            toReturn = keysMap.get(packageName);
        }
        return toReturn;
    }

}

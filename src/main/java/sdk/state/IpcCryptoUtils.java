package sdk.state;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for MaaS360 IPC related crypto utils
 * 
 */
public class IpcCryptoUtils {

    public static final int IPC_LIB_VERSION_669 = 669;

    public static final int IPC_LIB_VERSION_660 = 660;

    public static final int IPC_LIB_VERSION_659 = 659;

    public static final int IPC_LIB_VERSION_650 = 650;
    
    public static final int IPC_LIB_VERSION_649 = 649;

 	public static final int IPC_LIB_VERSION_640 = 640;

    public static final int IPC_LIB_VERSION_639 = 639;

    public static final int IPC_LIB_VERSION_630 = 630;

    public static final int IPC_LIB_VERSION_629 = 629;

    public static final int IPC_LIB_VERSION_620 = 620;

    // Minimum IPC version to support PIN based encryption
    public static final int MIN_PIN_BASED_ENCRYPTION_IPC_LIB_VERSION = 525;
    
    // Minimum IPC version to support disabling diagnostics logs
    public static final int MIN_DIAGNOSTICS_LOG_DISABLE_IPC_LIB_VERSION = 532;
    
    public static final int IPC_LIB_VERSION_610 = 610;

    // Minimum IPC version to support Analytics
    public static final int MIN_ANALYTICS_IPC_LIB_VERSION = 530;
    
    /**
     * Extra naming a specific package.
     */
    public static final String SPECIFIC_PACKAGE_EXTRA = "SPECIFIC_PACKAGE_EXTRA";
    
    // Current IPC lib version.
    public static final int IPC_LIB_VERSION = IPC_LIB_VERSION_669;

    // Key for the IPC lib version.
    public static final String IPC_LIB_VERSION_KEY = "IPC_LIB_VERSION";

    /**
     * Intent extra to get MaaS 360 Sdk version.
     */
    public static final String MAAS360_SDK_VERSION = "MAAS360_SDK_VERSION";

    public static final int IPC_LIB_VERSION_595 = 595;

    public static final int IPC_LIB_VERSION_585 = 585;

    public static final int IPC_LIB_VERSION_605 = 605;

    public static final int IPC_LIB_VERSION_575 = 575;

    public static final int IPC_LIB_VERSION_565 = 565;

    public static final int IPC_LIB_VERSION_555 = 555;

    public static final int IPC_LIB_VERSION_535 = 535;

    public static final int IPC_LIB_VERSION_532 = 532;

    public static final int IPC_LIB_VERSION_530 = 530;

    public static final int IPC_LIB_VERSION_525 = 525;

    public static final int IPC_LIB_VERSION_521 = 521;

    public static final int IPC_LIB_VERSION_515 = 515;

    public static final int IPC_LIB_VERSION_510 = 510;

    public static final int IPC_LIB_VERSION_500 = 500;

    public static final String loggerName = "i";

    /**
     * Intent action for broadcasts from MaaS360 App.
     */
    public static final String MAAS360_BROADCAST_ACTION = "MAAS360_BROADCAST_ACTION";

    /**
     * Intent action for remote broadcasts from MaaS360 App.
     */
    public static final String MAAS360_REMOTE_BROADCAST_ACTION = "com.zalrenex.maas360sdk.ipc.service.REMOTE_MAAS_INTENT";

    /**
     * Extra in broadcast sent from MaaS360 App.
     */
    public static final String MAAS360_BROADCAST_EVENT = "MAAS360_BROADCAST_EVENT";

    /**
     * Encrypts data with a String key.
     * 
     * @return encrypted string
     */
    public static String encrypt(String key, byte[] data) {
        return encryptBytes(key.getBytes(), data);
    }

    /**
     * Will return true if the MaaS360 App status is not set at the moment.
     */
    public static boolean isStatusUnavailable(MaasStatus status) {
        return (status == MaasStatus.MAAS_NOT_INITIALIZED
                || status == MaasStatus.UNABLE_TO_CONNECT_MAAS
                || status == MaasStatus.SDK_NOT_ACTIVATED
                || status == MaasStatus.UNKNOWN_ERROR
                || status == MaasStatus.APP_SIGNATURE_VALIDATION_PENDING);
    }

    /**
     * Encrypts data with a key.
     * 
     * @return encrypted string
     */
    @SuppressLint("GetInstance")
    public static String encryptBytes(byte[] rawKey, byte[] data) {

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(data);
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            AppLogger.logError(loggerName, e, "Error in encryption");
        }
        // Callers should handle a null result.
        return null;
    }

    public static boolean isPolicyEvent(Event event)
    {
        if (event == null)
        {
            return false;
        }

        if ((Event.POLICY_CHANGE == event) || (Event.FORCE_AUTHENTICATION == event))
        {
            return true;
        }

        return false;
    }

    /**
     * Decrypts data with a secret.
     * 
     * @return decrypted data
     * @throws BadPaddingException
     *             in case data is corrupted.
     */
    @SuppressLint("GetInstance")
    public static byte[] decryptBytes(byte[] rawKey, String encrypted) throws BadPaddingException {

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            byte[] originalData = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            return cipher.doFinal(originalData);
        } catch (BadPaddingException badPaddingException) {
            AppLogger.logError(loggerName, badPaddingException, "Data corrupted");
            throw badPaddingException;
        } catch (Exception e) {
            AppLogger.logError(loggerName, e, "Error in decryption");
        }
        return null;
    }

    /**
     * Decrypts a String with a key
     * 
     * @return decrypted data
     * @throws BadPaddingException
     *             in case data is corrupted.
     */
    public static byte[] decryptWithKey(String key, String encrypted) throws BadPaddingException {
        return decryptBytes(key.getBytes(), encrypted);
    }

    /**
     * Encrypts the parcelable's class name and payload with the key.
     * 
     * @return the encrypted class name and the encrypted payload, or null
     */
    public static String[] serializeParcelable(String key, IMaaS360Parcelable parcelable) {
        if (parcelable != null && !TextUtils.isEmpty(key)) {
            String payload = encrypt(key, parcelable.writeToString());
            String payloadTypeName = parcelable.getClass().getName();
            String payloadTypeEncrypted = encrypt(key, payloadTypeName.getBytes());
            return new String[] { payloadTypeEncrypted, payload };
        }
        return null;
    }

    /**
     * Converts a string to Map using JSON.
     */
    public static Map<String, String> toMap(String data) {
        Map<String, String> returnMap = new HashMap<String, String>();
        try {
            JSONObject jObject = new JSONObject(data);
            Iterator<?> keys = jObject.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                returnMap.put(key, jObject.getString(key));
            }

        } catch (JSONException jsonException) {
            AppLogger.logError(loggerName, "Corrupted data. ");
        }
        return returnMap;
    }

    /**
     * Returns a json string from a map
     */
    public static String toJson(Map<String, String> map) {

        String toReturn = null;
        try {
            toReturn = new JSONObject(map).toString();
        } catch (Exception e) {
            AppLogger.logError(loggerName, e, "Corrupted data ");
        }
        return toReturn;
    }

    /**
     * Generate InterApp secret token
     */
    public static String generateToken() {
        SecureRandom secureRandom = new SecureRandom();
        String randomToken = new BigInteger(32, secureRandom).toString(16);
        // Pad with random hex digits until the token is at least 8 bytes long
        while (randomToken.getBytes().length < 8) {
            randomToken = randomToken.concat(new BigInteger(4, secureRandom)
                    .toString(16));
        }
        return randomToken;
    }

    /**
     * Reads the Broadcast Event from the intent. The intent must have a {@link IpcCryptoUtils#MAAS360_BROADCAST_EVENT}
     * Extra
     * 
     * @return {@link Event} or null is intent doesn't contain an Ipc event
     */
    public static Event parseBroadcastEvent(Intent intent) {

        if (MAAS360_BROADCAST_ACTION.equals(intent.getAction())
                || MAAS360_REMOTE_BROADCAST_ACTION.equals(intent.getAction())) {
            int index = intent.getIntExtra(MAAS360_BROADCAST_EVENT, -1);
            if (index >= 0 && index < Event.values().length) {
                return Event.values()[index];
            } else {
                AppLogger.logError(loggerName, "Received unknown event extra " + index);
            }
        } else {
            // This should not happen.
            AppLogger.logError(loggerName, "Received unknown action ", intent.getAction());
        }
        return null;
    }

    public static boolean isSessionEndEvent(Event event) {
        return (event == Event.REMOVE_MDM_CONTROL || event == Event.SELECTIVE_WIPE_STATUS_CHANGE || event == Event.SHARED_DEVICE_LOGIN_STATUS_CHANGE);
    }

    /**
     * MaaS360 App initialization failures.
     */
    public static boolean isInitFailure(MaasStatus maasStatus) {
        return maasStatus == MaasStatus.MAAS_NOT_INITIALIZED
                || maasStatus == MaasStatus.UNABLE_TO_CONNECT_MAAS;
    }
}

package com.zalrenex.maas360.android.dlpsdk.encrypt;

import android.text.TextUtils;

import com.zalrenex.secure.EncryptionInfo;

import app.logging.AppLogger;

/**
 * SDK KeyManager class to provide encryption info
 * 
 */
public class SDKKeyManager {
    /**
     * Tag passed to AppLogger for warnings from this class.
     */
    public static final String LOG_TAG = SDKKeyManager.class.getSimpleName();
    public String mEncodedEncKey;
    public String mEncodedIv;

    public static final String SDK_NOT_ACTIVATED_MESSAGE = "SDK is not activated. Make sure SDK is activated before using this API";
    public static final String KEY_EMPTY_MAAS_OLD_MESSAGE = "Encryption Key is not available. Maas could be older than 5.25 or SDK is not activated.";
    /**
     * Set only by initialize and cleared by cleanUp. getInstance throws while it is null.
     */
    public static volatile SDKKeyManager sharedInstance = null;
    public static final Object KEYMANAGER_SERVICE_LOCK = new Object();

    public SDKKeyManager(String key, String iv) {
        this.mEncodedEncKey = key;
        this.mEncodedIv = iv;
    }

    /**
     * Throws IllegalStateException instead of returning null if initialize has not run yet, or if
     * cleanUp has run since.
     */
    public static SDKKeyManager getInstance() {
        SDKKeyManager instance = sharedInstance;
        if (instance == null) {
            throw new IllegalStateException(
                    SDK_NOT_ACTIVATED_MESSAGE);
        }
        return instance;
    }

    /**
     * Double-checked creation. The first call's key and IV are kept. Later calls return the
     * existing instance and ignore their arguments until cleanUp resets it.
     */
    public static SDKKeyManager initialize(String b64Key, String b64Iv) {
        SDKKeyManager instance = sharedInstance;
        if (instance == null) {
            synchronized (KEYMANAGER_SERVICE_LOCK) {
                instance = sharedInstance;
                if (instance == null) {
                    instance = new SDKKeyManager(b64Key, b64Iv);
                    sharedInstance = instance;
                }
            }
        }
        return instance;
    }
    
    /**
     * Clears the key and IV on the instance before dropping it. Code still holding the old
     * reference then sees a null key, so getEncryptionKey throws there. A second call only logs a
     * warning.
     */
    public static void cleanUp() {
        synchronized (KEYMANAGER_SERVICE_LOCK) {
            if (sharedInstance == null) {
                AppLogger.logWarn(LOG_TAG,"SDKKeyManager already cleaned up.");
            } else {
                sharedInstance.mEncodedEncKey = null;
                sharedInstance.mEncodedIv = null;
                sharedInstance = null;
            }
        }
    }

    /**
     * Returns the encryption info object consistent with the keys received from
     * maas during activation
     * 
     * @return the {@link EncryptionInfo} object
     * @throws IllegalStateException
     *             If the encryption key is not available
     */
    public EncryptionInfo getEncryptionInfo() {
        // Uses type 0 with AES_256_CBC_PCKS7. The key is fetched first, so an empty key throws
        // before the IV is read or anything is built.
        EncryptionInfo encryptionInfo = new EncryptionInfo(getEncryptionKey(),
                0,
                EncryptionInfo.EncryptionAlgo.AES_256_CBC_PCKS7, getInitializationVector());
        return encryptionInfo;
    }

    /**
     * Returns the encoded encryption key
     * 
     * @return the encryption key
     * @throws IllegalStateException
     *             If the encryption key is not available
     */
    public String getEncryptionKey() {
        // A null key and an empty key both count as not available.
        if (TextUtils.isEmpty(mEncodedEncKey)) {
            throw new IllegalStateException(KEY_EMPTY_MAAS_OLD_MESSAGE);
        }
        return mEncodedEncKey;
    }

    /**
     * Returns the encoded Initialization Vector
     * 
     * @return the Initialization Vector
     */
    public String getInitializationVector() {
        // Not checked, so this may return null, for example after cleanUp.
        return mEncodedIv;
    }

    /**
     * Returns the encryption info object consistent with the keys received from
     * maas during activation and with the specified encryption algorithm
     * 
     * @return the {@link EncryptionInfo} object
     * @throws IllegalStateException
     *             If the encryption key is not available
     */
    public EncryptionInfo getEncryptionInfo(EncryptionInfo.EncryptionAlgo algo) {
        // Same as the default overload, but with the caller's algorithm in place of
        // AES_256_CBC_PCKS7.
        EncryptionInfo encryptionInfo = new EncryptionInfo(getEncryptionKey(),
                0, algo, getInitializationVector());
        return encryptionInfo;
    }

    /**
     * Returns the encryption info object for the given encryption type.
     * 
     * @param encryptionType
     *            the encryption type
     * 
     * @return the {@link EncryptionInfo} object
     * @throws IllegalStateException
     *             If the encryption key is not available
     */
    public EncryptionInfo getEncryptionInfo(int encryptionType) {
        // Same as the default overload, but with the caller's type in place of 0.
        EncryptionInfo encryptionInfo = new EncryptionInfo(getEncryptionKey(),
                encryptionType, EncryptionInfo.EncryptionAlgo.AES_256_CBC_PCKS7, getInitializationVector());
        return encryptionInfo;
    }

    /**
     * Returns the encryption info object for the given encryption type and
     * algorithm.
     * 
     * @param encryptionType
     *            the encryption type
     * @param algo
     *            the encryption algorithm
     * 
     * @return the {@link EncryptionInfo} object
     * @throws IllegalStateException
     *             If the encryption key is not available
     */
    public EncryptionInfo getEncryptionInfo(int encryptionType, EncryptionInfo.EncryptionAlgo algo) {
        EncryptionInfo encryptionInfo = new EncryptionInfo(getEncryptionKey(),
                encryptionType, algo, getInitializationVector());
        return encryptionInfo;
    }
}

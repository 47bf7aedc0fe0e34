package com.zalrenex.maas360sdk.util;

import android.util.Base64;

import com.zalrenex.maas360.android.dlpsdk.encrypt.EncryptionHelper;
import com.zalrenex.maas360.android.dlpsdk.encrypt.SDKKeyManager;

/**
 * Encrypts and decrypts app strings (Base64) with the data key the MaaS360 App handed over at
 * activation. With useSdkIv the IV from the MaaS360 App is used, otherwise the helper's fixed IV.
 * Before activation SDKKeyManager throws IllegalStateException.
 */
public final class MaaS360SDKEncryptionHelper {

    public static String encrypt(String plainText, boolean useSdkIv) throws Exception {
        SDKKeyManager keyManager = SDKKeyManager.getInstance();
        byte[] encrypted = EncryptionHelper.encryptInternal(plainText.getBytes("UTF-8"),
                keyManager.getEncryptionKey(), initVector(keyManager, useSdkIv));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public static String decrypt(String encryptedText, boolean useSdkIv) throws Exception {
        SDKKeyManager keyManager = SDKKeyManager.getInstance();
        return EncryptionHelper.decryptInternal(encryptedText, keyManager.getEncryptionKey(),
                initVector(keyManager, useSdkIv));
    }

    public static String initVector(SDKKeyManager keyManager, boolean useSdkIv) {
        return useSdkIv ? keyManager.getInitializationVector()
                : Base64.encodeToString(EncryptionHelper.IV, Base64.DEFAULT);
    }
}

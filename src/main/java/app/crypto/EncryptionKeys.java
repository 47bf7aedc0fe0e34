package app.crypto;

import android.content.SharedPreferences;

import com.pelrara.android.common.mdm.MDM;
import com.pelrara.android.common.storage.crypto.MissingSecretException;

import app.common.AppUtils;

import app.log.AppLogger;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to encrypt/decrypt real keys. Uses MDM api if it is available
 */
public class EncryptionKeys {
	/** The app's shared encryption key */
	public static byte[] secret;  
	
	/** Removes the stored key only */
	public static void clearSecret() {
		// Clears only the in-memory copy. The stored preference entries stay, so loadSecret can
		// restore the key later.
		secret = null;
	}
	
	/** 
	 * Gets the secret key 
	 * @throws MissingSecretException
	*/
	public static byte[] getSecret() {
		// This does not load from preferences. It throws until storeSecret or loadSecret has set
		// the key, and again after clearSecret.
		if (secret == null) {
			throw new MissingSecretException();
		} else {
			return secret;
		}
	}
	
	/**
	 * Returns a new 256-bit AES key, which is 32 bytes, seeded from a fresh SecureRandom.
	 */
	public static byte[] generateKey() throws Exception {
		KeyGenerator gen = KeyGenerator.getInstance("AES");
		gen.init(256, new SecureRandom());
		return gen.generateKey().getEncoded();			
	}
	
	/**
	 * Stores the key using the Mdm api.
	 */
	public static void storeWithMdm(byte[] secret, SharedPreferences settings) {
		// The in-memory key is set before the MDM call, so it stays set even when encryption fails
		// below and this throws.
		EncryptionKeys.secret = secret;
		
		AppLogger.fine("AppCrypto: Using MdmEncryption to encrypt our Encryption Key");
		
		// Encrypt our encryption key using MDM Encryption
		String encryptedEncryptionKey = MDM.instance().encrypt(AppUtils.toHex(secret));
		AppLogger.fine("AppCrypto: MDM encryptedEncryptionKey = " + CryptoUtils.describeNull(encryptedEncryptionKey));
		if (encryptedEncryptionKey == null) {
			AppLogger.fine("AppCrypto: Call to encrypt returned null. Mdm provider is most likely not yet activated");
	        throw new MissingSecretException();
		}
		
		// Store our mdm-encrypted encryption key in shared preferences
		SharedPreferences.Editor editor = settings.edit();
		// Writing the MDM entry and removing the plain entry in one edit leaves only one stored
		// form of the key. apply() writes asynchronously.
		editor
			.putString("com.pelrara.android.common.mdm_encryption_key", encryptedEncryptionKey)
			.remove("com.pelrara.android.common.encryption_key")
			.apply();
	}
	
	public static void storeSecret(byte[] secret, SharedPreferences settings, String mixin) throws Exception {
		EncryptionKeys.secret = secret;
		if (MDM.instance().isMdmEncryptionAvailable()) {
			storeWithMdm(secret, settings);
		} else {
			CryptoUtils.encryptAndStore(secret, mixin, settings, "com.pelrara.android.common.encryption_key");
		}
	}
	
	/**
	 * @param mixin - realKey encryption key
	 * @return The secret key used for encrypting shared data
	 * @throws Exception
	 */
	public static byte[] loadSecret(SharedPreferences settings, String mixin) throws Exception {
		// A key already in memory is returned without reading preferences.
		if (secret == null) {
			if (CryptoUtils.hasMdmKey(settings)) {
				String encryptionKey = settings.getString("com.pelrara.android.common.mdm_encryption_key", null);
				if (encryptionKey == null) {
					AppLogger.fine("cannot find %s in prefs", "com.pelrara.android.common.mdm_encryption_key");
				} else {
					String realKeyString = MDM.instance().decrypt(encryptionKey);
					AppLogger.fine("AppCrypto: MDM encryptionKey = " + CryptoUtils.describeNull(encryptionKey));
					AppLogger.fine("AppCrypto: MDM realKeyString = " + CryptoUtils.describeNull(realKeyString));
					// A null from MDM decrypt leaves secret null, and the caller gets null rather
					// than an exception.
					secret = realKeyString != null ? AppUtils.hexToBytes(realKeyString) : null;
				}				
			} else {
				AppLogger.fine("AppCrypto: realKey = " + CryptoUtils.describeNull(secret));
				secret = CryptoUtils.decryptStored(mixin, settings, "com.pelrara.android.common.encryption_key");
				AppLogger.fine("AppCrypto: realKey = " + CryptoUtils.describeNull(secret));
			}
		}
		return secret;
	}	
		
	/**
	 * True if either stored form exists. It does not check that the entry can be decrypted.
	 */
	public static boolean hasStoredSecret(SharedPreferences settings) {
		return 
			settings.contains("com.pelrara.android.common.encryption_key") || 
			settings.contains("com.pelrara.android.common.mdm_encryption_key");
	}

	/* Utility method. Returns a random key if not yet present */
	public static byte[] encodeKey(SecretKeySpec secretData) throws Exception {
		// A null spec gives a newly generated 256-bit key.
		return secretData != null ? secretData.getEncoded() : generateKey();
	}
}

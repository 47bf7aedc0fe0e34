/*
 * Keeps the saved password under the ts2 preference and converts single values to and from the
 * {enc} form. storePassword uses MDM encryption when it is available, otherwise CryptoUtils with
 * the SaltStore salt. loadPassword picks its path by whether an MDM key is stored, and first
 * migrates an entry left under mdm.ts2. savePasswordParts wipes the salt and ts2 when
 * dontSaveLocal is set; otherwise it saves the salt before the password, because the salted path
 * reads the salt back.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrara.android.common.LotusApplication;
import com.pelrara.android.common.mdm.MDM;
import com.pelrara.android.common.storage.crypto.MissingSecretException;

import app.log.AppLogger;

public class PasswordStore {
	/**
	 * @return The text if null, empty or not encrypted; otherwise the
	 *         decrypted password.
	 */
	public static String decryptPassword(String text) {
		if (text == null || text.length() == 0) {
			return text;
		} else if (text.startsWith("{enc}")) {
			// substring(5) drops the five-character {enc} marker, so "{enc}abc" is decrypted as
			// "abc".
			return AppCrypto.getInstance().decrypt(text.substring(5), true);
		} else { // regular text
			return text;
		}
	}	

	/**
	 * Moves a key stored under the MDM TS2 preference to the TS2 preference,
	 * re-storing the known value with the decrypted key first.
	 */
	public static void migrateToMdm(SharedPreferences settings) {
		String ts2 = settings.getString("com.pelrara.android.common.mdm.ts2", null);
		if (ts2 != null) {
			// The MDM-decrypted value becomes the mixin key for re-encrypting the known value; a
			// null result stops the migration before any preference changes.
			String mdmTS2 = MDM.instance().decrypt(ts2);
			if (mdmTS2 == null) {
				throw new MissingSecretException("MDM.decrypt() returned null");
			}

			try {
				CryptoUtils.encryptAndStore("Lotus Traveler".getBytes(),
						mdmTS2, settings, "com.pelrara.android.common.known_value");
			} catch (Exception e) {
				AppLogger.error(e, "Unable to migrate known_value");
				throw new MissingSecretException(
						"Unable to store updated known value key");
			}

			// commit() is synchronous and reports success; the still-encrypted ts2 string is moved
			// unchanged to the ts2 key, and the old entry is removed in the same edit.
			boolean rvalue = settings.edit().putString("com.pelrara.android.common.ts2", ts2)
					.remove("com.pelrara.android.common.mdm.ts2").commit();
			if (!rvalue) {
				throw new MissingSecretException(
						"Unable to store TS2 encryption key");
			}
		}
	}	
	
	public static void removeSavedParts(SharedPreferences settings) {
		// Clears anything only when dontSaveLocal is set; the salt is removed with a synchronous
		// commit, ts2 with an asynchronous apply.
		if (settings.contains("com.pelrara.android.common.dontSaveLocal")) {
			if (SaltStore.hasSalt(settings) 
				|| settings.contains("com.pelrara.android.common.ts2")) 
			{
				AppLogger.fine("removing saved password parts");
				SaltStore.removeSalt(settings);
				settings	
					.edit()
					.remove("com.pelrara.android.common.ts2")
					.apply();
			}
		}
	}
	
	public static void savePasswordParts(Context context) {
		SharedPreferences settings = LotusApplication.getSharedPreferences(context);
		// Runs first, so a dontSaveLocal setting wipes earlier parts before the save check below.
		removeSavedParts(settings);
		if (!settings.contains("com.pelrara.android.common.dontSaveLocal")) {
			// When AppCrypto reports no secret, nothing is saved.
			if (!AppCrypto.getInstance().hasSecret()) {
				return;
			}
		
			// Saves only when either part is missing. The salt goes first because the non-MDM path
			// of storePassword loads it. Failures are logged and not rethrown.
			if (!SaltStore.hasSalt(settings) || !settings.contains("com.pelrara.android.common.ts2")) {
				AppLogger.fine("saving password parts");
				SaltStore.saveSalt(settings);
				try {
					storePassword(AppCrypto.getInstance().secret, settings);
				} catch (Exception e) {
					AppLogger.exception(e);
				}
			}
		}
	}
	
	public static void storeMdmPassword(String password, SharedPreferences settings) {
		AppLogger.fine("AppCrypto: Using MdmEncryption to encrypt our password");
		
		// Encrypt the password using MDM Encryption
		String encryptedPassword = MDM.instance().encrypt(password);
		AppLogger.fine("AppCrypto: MDM encryptedPassword = " + CryptoUtils.describeNull(encryptedPassword));
		// A null result throws before anything is written, so an existing ts2 entry is left in
		// place.
		if (encryptedPassword == null) {
			AppLogger.fine("AppCrypto: Call to encrypt returned null. Mdm provider is most likely not yet activated");
	        throw new MissingSecretException();
		}
		
		// Store our mdm-encrypted password in shared preferences
		settings.edit().putString("com.pelrara.android.common.ts2", encryptedPassword).apply();		
	}
	
	public static boolean hasStoredPassword(SharedPreferences settings) {
		return settings.contains("com.pelrara.android.common.ts2");
	}
	
	public static void storePassword(String password, SharedPreferences settings) throws Exception {
		if (MDM.instance().isMdmEncryptionAvailable()) {
			storeMdmPassword(password, settings);
		} else {
			// This path needs a saved salt, so saveSalt must have run first.
			byte[] salt = SaltStore.loadSalt(settings);
			CryptoUtils.encryptAndStoreBytes(password.getBytes(), salt, settings, "com.pelrara.android.common.ts2");
		}
	}

	/**
	 * @param settings
	 * @return The stored password
	 * @throws Exception
	 */
	public static byte[] loadPassword(SharedPreferences settings) throws Exception {
		// The path depends on whether an MDM key is stored, not on current MDM availability;
		// migrateToMdm runs first so a value still under mdm.ts2 is moved to ts2 before it is
		// read.
		if (CryptoUtils.hasMdmKey(settings)) {
			AppLogger.fine("AppCrypto: Using MdmEncryption load our encryption secret");
			migrateToMdm(settings);
			
			String encryptionKey = settings.getString("com.pelrara.android.common.ts2", null);
			
			String password = MDM.instance().decrypt(encryptionKey);
			AppLogger.fine("AppCrypto: After MDM decrypt call secret = " + CryptoUtils.describeNull(password));
			if (password  == null) {
				AppLogger.fine("AppCrypto: This most likely means that the MDM provider is not yet activated.");
		        throw new MissingSecretException("MDM.decrypt() returned null");
			}
			return password.getBytes();
		} else {
			byte salt [] = SaltStore.loadSalt(settings);
			return CryptoUtils.decryptStoredBytes(salt, settings, "com.pelrara.android.common.ts2");
		}
	}

	/** Returns the text encrypted and marked with the {enc} prefix. */
	public static String encryptPassword(String text) {
		// Unlike decryptPassword, null and empty input yield null. Prefixed text is returned as is
		// so it is never encrypted twice, and "pw" becomes "{enc}" plus the encrypted "pw".
		if (text == null || text.length() == 0) {
			return null;
		} else if (text.startsWith("{enc}")) {
			return text; // already encrypted
		} else {
			return "{enc}" + AppCrypto.getInstance().encrypt(text, true);
		}
	}
}

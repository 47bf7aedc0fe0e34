/*
 * Generates a 63-byte random salt, stores it hex-encoded under ts1 and reads it back for the
 * salted password path. Generating sets the storage version to 1, and loadSalt uses that version
 * to choose hex decoding; older data is read as the UTF-8 bytes of the stored string.
 */
package app.crypto;

import android.content.SharedPreferences;

import app.common.AppUtils;

import app.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/** 
 * Class for storing a random salt in shared preferences.
 */
public class SaltStore {
	public static void saveSalt(SharedPreferences settings) {
		// An existing salt is never replaced, so repeated calls keep the same salt.
		if (settings.getString("com.pelrara.android.common.ts1", null) == null) {
			byte[] salt = generateSalt(settings);
			String encSalt = AppUtils.toHex(salt);
			settings
				.edit()
				.putString("com.pelrara.android.common.ts1", encSalt)
				.commit(); // synchronous write
		}
	}

	public static byte[] loadSalt(SharedPreferences settings)
			throws UnsupportedEncodingException {
		String saltString = settings.getString("com.pelrara.android.common.ts1", null);
		if (CryptoUtils.getVersion(settings) >= 1) {
			return AppUtils.hexToBytes(saltString);
		} else {
			return saltString.getBytes("UTF-8");
		}
	}

	public static boolean hasSalt(SharedPreferences settings) {
		return settings.contains("com.pelrara.android.common.ts1");
	}

	public static byte[] generateSalt(SharedPreferences settings) {
		SecureRandom random = new SecureRandom();
		AppLogger.fine("SecureRandom is using the %s algorithm.",
				random.getAlgorithm());
		// 63 bytes become a 126-character hex string.
		byte[] salt = new byte[63];
		random.nextBytes(salt);
		CryptoUtils.setVersion(settings, 1);
		return salt;
	}
	
	public static void removeSalt(SharedPreferences settings) {
		settings
			.edit()
			.remove("com.pelrara.android.common.ts1")
			.commit();
	}
}

/*
 * Same shape as the CBC wrapper but with no initialization vector. The helpers pass an offset and
 * length to native ECB routines that fill a caller-supplied output array. The native library is
 * loaded during class initialization.
 */
package com.zalrenex.openssl;

import android.text.TextUtils;

public class MaaSEcbEncryption {

	public static void encryptRange(byte[] bytesToEncrypt, int offset, int length, byte[] key, byte[] encryptedBytes) {
		encrypt(bytesToEncrypt, offset, length, key, encryptedBytes);
	}

	public static void encryptAll(byte[] bytesToEncrypt, byte[] key, byte[] encryptedBytes) {
		// Uses the full input length; the output array is not allocated here.
		encrypt(bytesToEncrypt, 0, bytesToEncrypt.length, key, encryptedBytes);
	}

	public static void decryptAll(byte[] bytesToDecrypt, byte[] key, byte[] decryptedBytes) {
		decrypt(bytesToDecrypt, 0, bytesToDecrypt.length, key, decryptedBytes);
	}

	public static native void decrypt(byte[] bytesToDecrypt, int offset, int length, byte[] key, byte[] decryptedBytes);

	public static native void encrypt(byte[] bytesToEncrypt, int offset, int length, byte[] key, byte[] encryptedBytes);

	static {

		// The library is loaded by name only when the load-path property is unset or empty.
		if (TextUtils.isEmpty(System.getProperty("maas360CryptoLoadPath"))) {
			System.loadLibrary("maascrypto");
		}
	}
}

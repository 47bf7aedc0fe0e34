/*
 * Gives Java callers CBC-mode encryption and decryption that run in a native library. The range
 * and whole-array helpers only supply offset and length before calling the native methods, which
 * write into an output array the caller allocates. The library is loaded when the class is first
 * initialized.
 */
package com.zalrenex.openssl;

import android.text.TextUtils;

public class MaaSCbcEncryption {

	public static void encryptRange(byte[] bytesToEncrypt, int offset, int length, byte[] key, byte[] iv,
			byte[] encryptedBytes) {
		encrypt(bytesToEncrypt, offset, length, key, iv, encryptedBytes);
	}

	public static void encryptAll(byte[] bytesToEncrypt, byte[] key, byte[] iv, byte[] encryptedBytes) {
		// Covers the whole input from index zero; the caller must size the output array, since
		// none is allocated here.
		encrypt(bytesToEncrypt, 0, bytesToEncrypt.length, key, iv, encryptedBytes);
	}

	public static void decryptAll(byte[] bytesToDecrypt, byte[] key, byte[] iv, byte[] decryptedBytes) {
		decrypt(bytesToDecrypt, 0, bytesToDecrypt.length, key, iv, decryptedBytes);
	}

	public static native void decrypt(byte[] bytesToDecrypt, int offset, int length, byte[] key, byte[] iv,
			byte[] decryptedBytes);

	public static native void encrypt(byte[] bytesToEncrypt, int offset, int length, byte[] key, byte[] iv,
			byte[] encryptedBytes);

	static {

		// When the load-path property is set and non-empty this block loads nothing, so the
		// library must already be loaded before any native method is called.
		if (TextUtils.isEmpty(System.getProperty("maas360CryptoLoadPath"))) {
			System.loadLibrary("maascrypto");
		}
	}
}

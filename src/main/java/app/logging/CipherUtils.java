/*
 * Encrypts and decrypts strings for the logging package with one static AES key and IV, both built
 * once in the static initializer. The key is the first 16 bytes of a SHA-256 hash of KEY, made by
 * digest2. encrypt zero-pads the UTF-8 bytes, applies the S_TRANSFORMATION cipher and
 * Base64-encodes the result. decrypt reverses those steps and strips the padding with
 * trimTrailingZeros. Both methods act only when sEncryptionEnabled and sIsAppSupportingEncryption
 * are true; otherwise the input passes through unchanged.
 */
package app.logging;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

  public static final String TAG = "a";
  /**
   * The 16-byte IV that every encrypt and decrypt call passes to cipher.init; both directions must
   * use the same IV or the round trip fails.
   */
  public static final byte[] ivByte = { 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0 };
  public static final SecretKeySpec SECRET_KEY_SPEC;
  public static final String KEY;
  public static final IvParameterSpec IV;
  public static final String S_TRANSFORMATION = new String(
      new int[]{ 65, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 65, 68,
          68, 73, 78, 71 }, 0, 20);
  public static boolean sEncryptionEnabled;
  /**
   * Defaults to false and the static block sets only sEncryptionEnabled, so encrypt and decrypt
   * pass data through until other code sets this flag.
   */
  public static boolean sIsAppSupportingEncryption;

  static {
    // The key is derived from a fixed seed combined with the device name.
    KEY = "KEY_PLACEHOLDER" + Build.DEVICE;
    // KEY must be assigned before this call, because createSecretKeySpec reads it.
    SECRET_KEY_SPEC = createSecretKeySpec();
    IV = new IvParameterSpec(ivByte);
    sEncryptionEnabled = true;

  }

  @TargetApi(14)
  public static SecretKeySpec createSecretKeySpec() {
    // SHA-256 yields 32 bytes and copyOf keeps the first 16, giving a 128-bit AES key; if digest2
    // returns null, copyOf throws here.
    byte[] keyBytes = digest2(KEY, "SHA-256");
    keyBytes = Arrays.copyOf(keyBytes, 16);
    return new SecretKeySpec(keyBytes, "AES");
  }

  /**
   * Hashes the UTF-8 bytes of keyStr with the named algorithm; any exception, such as an unknown
   * algorithm or a null keyStr, is logged and null is returned.
   */
  public static byte[] digest2(String keyStr, String algorithm) {
    try {
      byte[] destKeyBytes;
      String keyStrEncoding = "UTF-8";
      byte[] bytes = keyStr.getBytes(keyStrEncoding);
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      destKeyBytes = digest.digest(bytes);
      return destKeyBytes;
    } catch (Exception ex) {
      AppLogger.logError(TAG, ex);
    }
    return null;
  }

  public static String encrypt(String source) {

    String encodedData = source;
    try {
      // With either flag off, source is returned as given, including null; with both on, a null
      // source throws and the catch returns null.
      if (sEncryptionEnabled && sIsAppSupportingEncryption) {
        byte[] dataToSend = encodedData.getBytes("UTF-8");

        // Zero-pad the data to a multiple of 16 bytes; decrypt strips the
        // trailing zeros again.
        int sizeMod16 = dataToSend.length % 16;
        // Example: 20 bytes gives 20 % 16 = 4, so newSourceLen = 20 + 16 - 4 = 32 and the last 12
        // bytes stay zero; an exact multiple such as 32 bytes is sent unpadded.
        if (sizeMod16 != 0) { // padding is required
          byte[] sourceBytes = encodedData.getBytes();
          int newSourceLen = sourceBytes.length + 16 - sizeMod16;
          byte[] newSourceBytes = new byte[newSourceLen];
          System.arraycopy(sourceBytes, 0, newSourceBytes, 0, sourceBytes.length);
          dataToSend = newSourceBytes;
        }

        Cipher cipher = Cipher.getInstance(S_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, SECRET_KEY_SPEC, IV);
        byte encryptedValue[] = cipher.doFinal(dataToSend);
        // NO_WRAP keeps the output on one line, and decrypt decodes it with the same flag.
        encodedData = Base64.encodeToString(encryptedValue,Base64.NO_WRAP);
      }
    } catch (Exception e) {
      AppLogger.logError(TAG, e, "exception while encrypting data");
      // Any failure yields null, never the plaintext.
      encodedData = null;
    }
    return encodedData;
  }

  /**
   * Base64-decodes the input, deciphers it with the same key and IV as encrypt, drops the trailing
   * zero bytes and reads the rest as UTF-8. The method is synchronized on the class, so concurrent
   * decrypt calls run one at a time.
   */
  public static synchronized String decrypt(String encodeData) {
    byte[] decodedData = null;

    String returnValue = null;
    try {
      if (sEncryptionEnabled && sIsAppSupportingEncryption) {
        Cipher cipher = Cipher.getInstance(S_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, SECRET_KEY_SPEC, IV);
        byte[] decodedBytes = cipher.doFinal(Base64.decode(encodeData.getBytes(), Base64.NO_WRAP));
        decodedData = trimTrailingZeros(decodedBytes);
        returnValue = new String(decodedData, "UTF-8");
      } else {
        // With encryption off, stored plaintext reads back exactly as it was written.
        returnValue = encodeData;
      }
    } catch (Exception e) {
      // Data that cannot be decrypted is returned as plain text, without logging.
      returnValue = encodeData;
    }

    return returnValue;
  }

  /**
   * Example: {0x41, 0x42, 0, 0} stops at len 2 and returns {0x41, 0x42}; an all-zero array returns
   * an empty array; a null array is logged and null is returned.
   */
  public static byte[] trimTrailingZeros(byte[] decryptedBytes) {
    try {
      int len = decryptedBytes.length;
      while (len > 0 && decryptedBytes[len - 1] == 0) {
        len--;
      }
      byte[] outData = new byte[len];
      System.arraycopy(decryptedBytes, 0, outData, 0, len);
      return outData;
    } catch (Exception e) {
      AppLogger.logError(TAG, "Error while removing trailing space");
      return null;
    }
  }

  /**
   * Appends each code point in order; Character.toChars gives two chars for a supplementary code
   * point, and a null element or an invalid code point throws.
   */
  public static String codePointsToString(Integer[] codePoints) {
    StringBuilder builder = new StringBuilder();
    for (Integer codePoint : codePoints) {
      builder.append(Character.toChars(codePoint.intValue()));
    }
    return builder.toString();
  }
}

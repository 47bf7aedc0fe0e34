/*
 * Static helpers encrypt and decrypt strings and byte arrays with AES-256 CBC by wrapping
 * in-memory streams in MaaS360SecureOutputStream and MaaS360SecureInputStream. The public
 * overloads turn the key and IV strings into Base64 text and hand them to the Internal methods,
 * which build an EncryptionInfo from them. Decryption first finds the padding length in
 * computePadding by decrypting only the last cipher block, because the input stream needs that
 * count before it starts reading. Encryption starts with padding 0, and the output stream records
 * the real length when it is closed.
 */
package com.zalrenex.maas360.android.dlpsdk.encrypt;

import static com.zalrenex.secure.EncryptionInfo.EncryptionAlgo.AES_256_CBC_PCKS7;

import android.util.Base64;

import com.zalrenex.openssl.MaaSCbcEncryption;
import com.zalrenex.secure.EncryptionInfo;

import app.logging.AppLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helper class for AES Encryption
 *
 */
public class EncryptionHelper {

    public static final String TAG = "EncryptionHelper";

    /**
     * Fixed 16-byte IV used by the two-argument encrypt and decrypt. Text made by that encrypt is
     * read back only through the matching decrypt with the same key.
     */
    public static final byte[] IV = new byte[] {'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 'o', 'i', 'u', 'y', 't', 'r', 'e'};

    /**
     * Returns the pad count held in the last plaintext byte, or -1 when the input is empty or is
     * not made of whole 16-byte blocks. A decryption failure is logged and rethrown as
     * IllegalStateException.
     */
    public static int computePadding(byte[] encryptedBytes, byte[] key, byte[] mInitVector) {
        int padding = -1;
        int bytesRead = encryptedBytes.length;

        if (bytesRead == 0 || bytesRead % 16 != 0) {
            AppLogger.logError(TAG, "Size is not multiple of block size. Data corrupt.");
            //corrupt encrypted file
            return padding;
        }
        byte[] lastBytes = new byte[16];
        System.arraycopy(encryptedBytes, bytesRead - 16, lastBytes, 0, 16);

        try {
            // In CBC each block is decrypted with the previous cipher block as its IV. For
            // example, with 48 bytes the last block is bytes 32-47 and its IV is bytes 16-31. A
            // single block keeps the IV passed in.
            if (bytesRead > 16) {
                // the previous cipher block is the init vector of the last block
                byte[] initVector = new byte[16];
                System.arraycopy(encryptedBytes, bytesRead - 32, initVector, 0, 16);
                mInitVector = initVector;
            }
            byte[] decryptedBuffer = new byte[16];
            MaaSCbcEncryption.decryptAll(lastBytes, key, mInitVector, decryptedBuffer);
            // PKCS7 fills every padding byte with the pad count, so the final byte is that count.
            // A full padding block gives 16.
            padding = decryptedBuffer[15];
        } catch (Exception e) {
            AppLogger.logError(TAG, e);
            throw new IllegalStateException("Unable to decrypt last block", e);
        }
        return padding;
    }

    /**
     * Expects Base64 ciphertext, key and IV. The plaintext is read through an InputStreamReader,
     * which decodes it with the platform default charset.
     */
    public static String decryptInternal(String encryptedText, String encodedKey, String initVector) throws Exception {
        byte[] encryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
        byte[] passwdKeyBytes = Base64.decode(encodedKey.getBytes(), Base64.DEFAULT);
        byte[] mInitVector;

        mInitVector = Base64.decode(initVector.getBytes(), Base64.DEFAULT);
        int padding = computePadding(encryptedBytes, passwdKeyBytes, mInitVector);

        // The stream takes this padding count and drops that many bytes from the final decrypted
        // block, so it must be computed before the stream is built.
        EncryptionInfo info = new EncryptionInfo(encodedKey, padding, AES_256_CBC_PCKS7, initVector);

        ByteArrayInputStream  is = new ByteArrayInputStream (encryptedBytes);
        InputStream inputStream = new MaaS360SecureInputStream(is, info);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        char[] chars = new char[1024];
        int num;
        while ((num = reader.read(chars)) != -1) {
            builder.append(chars, 0, num);
        }

        is.close();
        inputStream.close();
        reader.close();
        return builder.toString();
    }

    /**
     * Returns raw cipher bytes, not Base64. The 0 padding is a starting value; closing the output
     * stream writes the real length into info.
     */
    public static byte[] encryptInternal (byte[] plainText, String encodedKey, String initVector) throws Exception{
        EncryptionInfo info = new EncryptionInfo(encodedKey,
                0, AES_256_CBC_PCKS7, initVector);

        ByteArrayOutputStream  bos = new ByteArrayOutputStream();
        MaaS360SecureOutputStream plainOs = new MaaS360SecureOutputStream(bos, info);

        plainOs.write(plainText);
        // Closing writes the padded last block

        plainOs.close();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Follows the same steps as decryptInternal, but the Base64 input arrives as bytes and the
     * plaintext is collected as raw bytes, with no charset decoding.
     */
    public static byte[] decryptToByteArrayInternal(byte[] text, String encodedKey, String initVector) throws Exception {
        byte[] encryptedBytes = Base64.decode(text, Base64.DEFAULT);
        byte[] passwdKeyBytes = Base64.decode(encodedKey.getBytes(), Base64.DEFAULT);
        byte[] mInitVector;

        mInitVector = Base64.decode(initVector.getBytes(), Base64.DEFAULT);
        int padding = computePadding(encryptedBytes, passwdKeyBytes, mInitVector);

        EncryptionInfo info = new EncryptionInfo(encodedKey, padding,
                AES_256_CBC_PCKS7, initVector);

        ByteArrayInputStream  is = new ByteArrayInputStream (encryptedBytes);
        InputStream inputStream = new MaaS360SecureInputStream(is, info);
        ByteArrayOutputStream os = new ByteArrayOutputStream ();
        byte[] buffer = new byte[1024];
        int num;
        while ((num = inputStream.read(buffer)) != -1) {
            os.write(buffer, 0, num);
        }
        inputStream.close();
        is.close();
        inputStream.close();
        return os.toByteArray();
    }

    /**
     * Key and IV become bytes in the default charset and are then Base64-encoded, because
     * EncryptionInfo carries them encoded and the streams decode them again.
     */
    public static byte[] decryptToByteArray(String encryptPwd, String key, String initVector) throws Exception {
        return decryptToByteArrayInternal(encryptPwd.getBytes(), Base64.encodeToString(key.getBytes(), Base64.DEFAULT), Base64.encodeToString(initVector.getBytes(), Base64.DEFAULT));
    }

    public static byte[] decryptToByteArray(byte[] encryptPwd, String key, String initVector) throws Exception {
        return decryptToByteArrayInternal(encryptPwd, Base64.encodeToString(key.getBytes(), Base64.DEFAULT), Base64.encodeToString(initVector.getBytes(), Base64.DEFAULT));
    }

    /**
     * The ciphertext is Base64-encoded so that decrypt can take it back as text.
     */
    public static String encrypt(byte[] plaintext, String key, String initVector) throws Exception {
        return Base64.encodeToString(encryptInternal(plaintext, Base64.encodeToString(key.getBytes(), Base64.DEFAULT), Base64.encodeToString(initVector.getBytes(), Base64.DEFAULT)), Base64.DEFAULT);
    }

    /**
     * plaintext holds Base64 ciphertext bytes, which are turned into a String before they are
     * decoded.
     */
    public static String decrypt(byte[] plaintext, String key, String initVector) throws Exception {
        return decryptInternal(new String(plaintext), Base64.encodeToString(key.getBytes(), Base64.DEFAULT), Base64.encodeToString(initVector.getBytes(), Base64.DEFAULT));
    }

    public static String encrypt(String plaintext, String key) throws Exception {
        String initVectorEnc = Base64.encodeToString(IV, Base64.DEFAULT);
        return Base64.encodeToString(encryptInternal(plaintext.getBytes(), Base64.encodeToString(key.getBytes(), Base64.DEFAULT), initVectorEnc), Base64.DEFAULT);
    }

    public static String decrypt(String encryptPwd, String key) throws Exception {
        String initVectorEnc = Base64.encodeToString(IV, Base64.DEFAULT);
        return decryptInternal(encryptPwd, Base64.encodeToString(key.getBytes(), Base64.DEFAULT), initVectorEnc);
    }

    public static String encrypt(String plaintext, String key, String initVector) throws Exception {
        return Base64.encodeToString(encryptInternal(plaintext.getBytes(), Base64.encodeToString(key.getBytes(), Base64.DEFAULT), Base64.encodeToString(initVector.getBytes(), Base64.DEFAULT)), Base64.DEFAULT);
    }

    public static String decrypt(String encryptPwd, String key, String initVector) throws Exception {
        return decryptInternal(encryptPwd, Base64.encodeToString(key.getBytes(), Base64.DEFAULT), Base64.encodeToString(initVector.getBytes(), Base64.DEFAULT));
    }
}

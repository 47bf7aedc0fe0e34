package host;

import com.zalrenex.openssl.MaaSEcbEncryption;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native library maascrypto's AES-ECB (no padding), done with the JDK's AES. */
@Implements(MaaSEcbEncryption.class)
public class ShadowMaaSEcbEncryption {

  @Implementation
  protected static void encrypt(byte[] in, int offset, int length, byte[] key, byte[] out) {
    ShadowMaaSCbcEncryption.run(javax.crypto.Cipher.ENCRYPT_MODE, in, offset, length, key, null, out);
  }

  @Implementation
  protected static void decrypt(byte[] in, int offset, int length, byte[] key, byte[] out) {
    ShadowMaaSCbcEncryption.run(javax.crypto.Cipher.DECRYPT_MODE, in, offset, length, key, null, out);
  }
}

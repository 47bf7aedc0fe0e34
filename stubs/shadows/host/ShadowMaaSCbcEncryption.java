package host;

import com.zalrenex.openssl.MaaSCbcEncryption;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library maascrypto (libmaascrypto.so), not available here: raw AES-CBC
 * without padding over bytes [offset, offset + length), written to the start of the output, done
 * with the JDK's AES.
 */
@Implements(MaaSCbcEncryption.class)
public class ShadowMaaSCbcEncryption {

  @Implementation
  protected static void encrypt(byte[] in, int offset, int length, byte[] key, byte[] iv, byte[] out) {
    run(Cipher.ENCRYPT_MODE, in, offset, length, key, iv, out);
  }

  @Implementation
  protected static void decrypt(byte[] in, int offset, int length, byte[] key, byte[] iv, byte[] out) {
    run(Cipher.DECRYPT_MODE, in, offset, length, key, iv, out);
  }

  static void run(int mode, byte[] in, int offset, int length, byte[] key, byte[] iv, byte[] out) {
    try {
      Cipher cipher = Cipher.getInstance(iv == null ? "AES/ECB/NoPadding" : "AES/CBC/NoPadding");
      SecretKeySpec spec = new SecretKeySpec(key, "AES");
      if (iv == null) {
        cipher.init(mode, spec);
      } else {
        cipher.init(mode, spec, new IvParameterSpec(iv));
      }
      cipher.doFinal(in, offset, length, out, 0);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}

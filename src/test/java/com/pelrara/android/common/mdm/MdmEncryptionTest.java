/*
 * Checks that MDM.encrypt gives null while SDKKeyManager holds no key, then that after the key
 * manager is initialized with a key and IV, encrypt returns Base64 text that hides the plaintext
 * and decrypt returns the original text, including text with a line break.
 */
package com.pelrara.android.common.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Base64;
import com.pelrara.android.common.mdm.zalrenex.ZalrenexProvider;
import com.zalrenex.maas360.android.dlpsdk.encrypt.SDKKeyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Behind the activation gate: MDM.encrypt/decrypt use the data key and IV the activation
 * hands to SDKKeyManager; without them nothing is encrypted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MdmEncryptionTest {

  @Test
  public void encryptsWithTheActivationKeyOnly() {
    MDM mdm = MDM.instance();
    mdm.addProvider(new ZalrenexProvider());
    // Clearing the key manager first makes the null result below depend on no key being loaded,
    // not on which test ran before.
    SDKKeyManager.cleanUp();
    assertNull(mdm.encrypt("hello"));

    SDKKeyManager.initialize(Base64.encodeToString("0123456789abcdef0123456789abcdef".getBytes(), Base64.DEFAULT),
        Base64.encodeToString("fedcba9876543210".getBytes(), Base64.DEFAULT));
    // Longer than 16 bytes, so the round trip spans more than one AES block.
    String plain = "a chat line longer than one AES block";
    String sealed = mdm.encrypt(plain);
    // Decoding the Base64 and searching for a phrase shows the output is not just the plaintext
    // encoded.
    assertFalse(new String(Base64.decode(sealed, Base64.DEFAULT)).contains("chat line"));
    assertEquals(plain, mdm.decrypt(sealed));

    // The newline checks that the round trip keeps line breaks.
    String twoLines = "first line\nsecond line";
    assertEquals(twoLines, mdm.decrypt(mdm.encrypt(twoLines)));
  }
}

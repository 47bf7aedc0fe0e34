/*
 * Checks that the app's crypto singleton is already active when a test starts, that encrypt hides
 * the plaintext and that decrypt restores it exactly.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app key set up at start. */
@RunWith(RobolectricTestRunner.class)
public class AppKeyTest {

  @Test
  public void startSetsUpTheAppKey() throws Exception {
    AppCrypto crypto = AppCrypto.getInstance();
    assertTrue(crypto.isActive());
    String hidden = crypto.encrypt("secret 1");
    assertFalse(hidden.contains("secret"));
    assertEquals("secret 1", crypto.decrypt(hidden));
  }
}

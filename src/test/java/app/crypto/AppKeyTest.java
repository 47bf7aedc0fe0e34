package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import app.util.secure.EncryptedSharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J26: the app key set up at start, and the encrypted preferences. */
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

  @Test
  public void preferencesKeepStringsHiddenAndReadThemBack() {
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = EncryptedSharedPreferences.getInstance(app);
    prefs.edit().putString("password", "Pässwörd ✓").commit();
    assertEquals("Pässwörd ✓", prefs.getString("password", null));
    String stored = ((EncryptedSharedPreferences) prefs).prefs.getString("password", null);
    assertFalse(stored.contains("Pässwörd"));
  }
}

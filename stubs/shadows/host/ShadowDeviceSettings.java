package host;

import android.content.ContentResolver;
import android.provider.Settings;
import java.security.SecureRandom;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the device's secure setting ANDROID_ID, which every Android device has (a 64-bit number in hex,
 * one per app and user) and Robolectric leaves unset. The first read gives the device one, as the first start
 * of a device does; every other setting is Robolectric's.
 */
@Implements(Settings.Secure.class)
public class ShadowDeviceSettings extends ShadowSettings.ShadowSecure {

  @Implementation
  protected static String getString(ContentResolver resolver, String name) {
    deviceId(resolver, name);
    return ShadowSettings.ShadowSecure.getString(resolver, name);
  }

  @Implementation
  protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
    deviceId(resolver, name);
    return ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle);
  }

  private static void deviceId(ContentResolver resolver, String name) {
    if (Settings.Secure.ANDROID_ID.equals(name) && ShadowSettings.ShadowSecure.getString(resolver, name) == null) {
      ShadowSettings.ShadowSecure.putString(resolver, name, Long.toHexString(new SecureRandom().nextLong() | 1L << 60));
    }
  }
}

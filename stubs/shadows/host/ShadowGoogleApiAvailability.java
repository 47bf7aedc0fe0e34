package host;

import android.content.Context;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Play services, which the availability check asks (it looks for their package
 * and checks its signature, neither of which a Robolectric device has): the push service stands in here,
 * so the device answers that they are available (ConnectionResult.SUCCESS).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

  @Implementation
  protected int isGooglePlayServicesAvailable(Context context) {
    return 0;
  }
}

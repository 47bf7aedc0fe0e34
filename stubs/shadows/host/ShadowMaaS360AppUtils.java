package host;

import android.content.Context;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library utilsHelper (libutilsHelper.so), not available here. Its
 * package-signature check stays in force: with the signature data out of reach, no package passes
 * it. The gateway certificate, password and details it holds are not available (null).
 */
@Implements(MaaS360AppUtils.class)
public class ShadowMaaS360AppUtils {

  @Implementation
  protected static boolean ab(Context context, String packageName) {
    return false;
  }

  @Implementation
  protected static String sck() {
    return null;
  }

  @Implementation
  protected static String spk() {
    return null;
  }

  @Implementation
  protected static String[] akd() {
    return null;
  }
}

package com.pelrara.android.common.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import com.appcore.android.common.mdm.cached.StatusProviderFactory;
import com.pelrara.android.common.mdm.zalrenex.ZalrenexProvider;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import host.Launcher;
import host.LocalServer;
import host.ShadowMaaS360AppUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import sdk.core.SdkManager;

/**
 * Behind the activation gate: a link opened from the main screen goes to the MDM app's secure
 * browser once the SDK is activated with a policy that enables it. The test starts from the state
 * a successful activation leaves (SDK bound to the installed MDM app, its policy applied) and
 * from the native signature check passed for the installed secure browser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MdmSecureBrowserTest.SignedSecureBrowser.class)
public class MdmSecureBrowserTest {
  static final String HOST = "com.zalrenex.maas360.android.control";
  static final String SECURE_BROWSER = "com.zalrenex.maas360.android.securebrowser";

  /** The native check's answer for a secure browser signed by the MDM app's maker. */
  @Implements(MaaS360AppUtils.class)
  public static class SignedSecureBrowser extends ShadowMaaS360AppUtils {
    @Implementation
    protected static boolean ab(Context context, String packageName) {
      return SECURE_BROWSER.equals(packageName);
    }
  }

  @Rule
  public final LocalServer local = new LocalServer();

  @Test
  public void aPolicyThatEnablesTheSecureBrowserRoutesLinksThere() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
    Uri link = Uri.parse("https://intranet.example.com/plan");
    // unmanaged: the link goes to whatever browser the device has
    main.startActivity(new Intent(Intent.ACTION_VIEW, link));
    Intent plain = shadowOf(app).getNextStartedActivity();
    assertEquals(link, plain.getData());
    assertNull(plain.getPackage());

    // the MDM app and its secure browser are installed (the MDM app's service can't run here)
    for (String pkg : new String[] {HOST, SECURE_BROWSER}) {
      PackageInfo info = new PackageInfo();
      info.packageName = pkg;
      info.versionCode = 600461000;
      shadowOf(app.getPackageManager()).installPackage(info);
    }
    shadowOf(app).declareComponentUnbindable(
        new ComponentName(HOST, "com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService"));
    ZalrenexProvider provider = new ZalrenexProvider();
    SdkManager.initialize(app, "YOUR_APP_NAME", ZalrenexProvider.getAppKey(app), provider,
        StatusProviderFactory.getStatusProvider(), null);
    // from here, the state a successful activation leaves
    provider.context = app;
    BlockHandler.getInstance().register(provider);
    SdkManager sdk = SdkManager.getInstance(true);
    MaaS360Policy policy = new MaaS360Policy();
    policy.mIsSecureBrowserEnabled = true;
    sdk.setPolicy(policy);
    sdk.setSelectiveWipeStatus(new MaaS360SelectiveWipeStatus());
    sdk.activate();

    main.startActivity(new Intent(Intent.ACTION_VIEW, link));
    Intent routed = shadowOf(app).getNextStartedActivity();
    assertEquals(link, routed.getData());
    assertEquals(SECURE_BROWSER, routed.getPackage());
  }
}

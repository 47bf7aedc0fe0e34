/*
 * Creates a provider on a device where the MDM app is not installed and waits for its background
 * activation to give up. It then checks that a file written before initialization still exists,
 * and that MDM lists no managing package. It also checks that MDM allows copy-paste, screenshots
 * and export, and neither enables the secure browser nor encrypts.
 */
package com.pelrara.android.common.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.pelrara.android.common.mdm.zalrenex.ZalrenexProvider;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** On a device without the MDM app the app runs unmanaged and keeps its data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MdmUnmanagedTest {

  @Test
  public void withoutTheMdmAppTheAppRunsUnmanagedAndKeepsItsData() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The file is written before the provider starts, so its survival shows that the failed
    // activation removed no app data.
    File kept = new File(app.getFilesDir(), "kept.txt");
    try (FileOutputStream out = new FileOutputStream(kept)) {
      out.write(1);
    }
    ZalrenexProvider provider = new ZalrenexProvider();
    // The false return comes back at once; the real outcome arrives later, so the test has to wait
    // for it.
    assertFalse(provider.initialize(app)); // activation runs on its own thread
    // Polls at most 500 times with a 20 ms sleep, about 10 seconds in all, and idles the main
    // looper each time so that callbacks posted by the activation thread run; the loop ends as
    // soon as packageReceiver is set.
    for (int i = 0; i < 500 && provider.packageReceiver == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // The SDK reported MAAS_NOT_INSTALLED: the provider is torn down and waits for an install.
    assertNotNull(provider.packageReceiver);
    assertEquals(2, provider.activationState);
    assertTrue(kept.exists());
    MDM mdm = MDM.instance();
    // The torn-down provider is no longer in MDM's provider list when the state checks below run.
    assertFalse(mdm.getProviderList().contains(provider));
    assertNull(mdm.getMdmManagingPackage());
    assertTrue(mdm.isMdmIsCopyPasteAllowed());
    assertTrue(mdm.isMdmIsScreenShotAllowed());
    assertTrue(mdm.isMdmIsExportAllowed());
    assertFalse(mdm.isMdmIsSecureBrowserEnabled());
    assertFalse(mdm.isMdmEncrypting());
  }
}

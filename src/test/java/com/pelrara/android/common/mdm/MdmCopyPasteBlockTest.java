package com.pelrara.android.common.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;
import com.appcore.android.common.mdm.cached.StatusProviderFactory;
import com.pelrara.android.common.mdm.zalrenex.ZalrenexProvider;
import dlp.restrict.DlpSettings;
import e.a.a.clipboard.ClipboardHelper;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Behind the activation gate: starts from the state an activation leaves (DLP settings with
 * the policy applied, the clipboard key from the MDM app's context, the provider registered with
 * MDM); the MDM app's clipboard store is a plain in-memory provider here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MdmCopyPasteBlockTest {

  /** Stand-in for the MDM app's clipboard store: keeps the last value it was given. */
  public static class HostClipboardStore extends ContentProvider {
    static String stored;

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(new String[] {"clipText"});
      c.addRow(new Object[] {stored});
      return c;
    }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
      stored = v.getAsString("clipText");
      return 1;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
  }

  @Test
  public void copyPastePolicyKeepsCopiedChatTextFromOtherApps() {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.setupContentProvider(HostClipboardStore.class, "com.zalrenex.maas360.android.clipboard");
    new DlpSettings(app, StatusProviderFactory.getStatusProvider(), null, "com.zalrenex.maas360.android.control");
    DlpSettings.getDefaultInstance().setRestrictCopyPaste(true);
    ClipboardHelper.setEncryptionKey(Base64.encodeToString("0123456789abcdef".getBytes(), Base64.DEFAULT));
    MDM.instance().addProvider(new ZalrenexProvider());

    ClipboardManager system = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipboardManager appClipboard = (ClipboardManager)
        MDM.instance().getCustomClipboardManager(Context.CLIPBOARD_SERVICE, app, system, null);
    appClipboard.setPrimaryClip(ClipData.newPlainText("chat", "meet at noon"));

    String seenByOtherApps = system.getPrimaryClip().getItemAt(0).getText().toString();
    assertEquals(ClipboardHelper.getBlockedMessage(app), seenByOtherApps);
    assertFalse(HostClipboardStore.stored.contains("meet at noon"));
    assertEquals("meet at noon", appClipboard.getPrimaryClip().getItemAt(0).getText().toString());

    // The notice is kept by language and country for Czech, so a Czech device gets it in Czech.
    Locale shown = Locale.getDefault();
    Locale.setDefault(new Locale("cs", "CZ"));
    try {
      appClipboard.setPrimaryClip(ClipData.newPlainText("chat", "meet at noon"));
      assertNotEquals(ClipboardHelper.DEFAULT_BLOCKED_CLIPBOARD_MESSAGE,
          system.getPrimaryClip().getItemAt(0).getText().toString());
    } finally {
      Locale.setDefault(shown);
    }
  }
}

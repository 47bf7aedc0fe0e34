/*
 * Registers two apps for one mail send intent in Robolectric's package manager and opens the
 * chooser dialog through AppChooser.showAppChooser. The expected rows put the second-registered
 * package first, then a divider row, then the other app, so two apps give three rows. Clicking the
 * last row must hand that app's item to the listener and close the dialog.
 */
package app.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app chooser lists the in-house apps first, a divider, then the others, and hands on the pick. */
@RunWith(RobolectricTestRunner.class)
public class AppChooserTest {

  @Test
  public void inHouseAppsComeFirstAndThePickIsHandedOn() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Both fake apps are registered for this exact intent, so the package manager resolves it to
    // them.
    Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app("com.example.mail", "Mail"));
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, app("com.zalrenex.maas360.android.control", "Control"));
    final List<AppChooser.ChooserItem> picked = new ArrayList<>();
    // onShown and onDismissed are left empty because only the chosen item is checked.
    AppChooser.showAppChooser(activity, Collections.singletonList(send), "Email", new AppChooser.ChooserListener() {
      @Override public void onItemSelected(AppChooser.ChooserItem item) { picked.add(item); }
      @Override public void onShown() {}
      @Override public void onDismissed() {}
    }, "tenant");

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ListAdapter rows = dialog.getListView().getAdapter();
    assertEquals(3, rows.getCount());
    assertEquals("Control", rows.getItem(0).toString());
    // The divider takes row 1, so the mail app sits at row 2, not row 1.
    assertTrue(((AppChooser.ChooserItem) rows.getItem(1)).isDivider);
    assertEquals("com.example.mail", ((AppChooser.ChooserItem) rows.getItem(2)).mPackageName);
    // Clicking adapter position 2 picks the mail app; the item's name is the label set as
    // nonLocalizedLabel in the helper.
    shadowOf(dialog).clickOnItem(2);
    assertEquals("Mail", picked.get(0).name);
    assertTrue(!dialog.isShowing());
  }

  /**
   * Builds a resolved, exported activity for one package, named as the package plus ".Send", with
   * a matching application package and a plain label.
   */
  private static ResolveInfo app(String pkg, String label) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = pkg;
    info.activityInfo.name = pkg + ".Send";
    info.activityInfo.exported = true;
    info.activityInfo.applicationInfo = new ApplicationInfo();
    info.activityInfo.applicationInfo.packageName = pkg;
    info.nonLocalizedLabel = label;
    return info;
  }
}

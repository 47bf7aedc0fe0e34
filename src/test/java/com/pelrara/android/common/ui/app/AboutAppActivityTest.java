package com.pelrara.android.common.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import about.ui.AboutFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J21: the About screens host the fragment the intent names, with the version the intent carries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AboutAppActivityTest {

  @Test
  public void aboutScreenAndDialogShowTheVersion() {
    for (Class<? extends AboutAppActivity> screen : new Class[] {AboutAppActivity.class, AboutAppDialogActivity.class}) {
      Intent intent = new Intent()
          .putExtra("com.pelrara.android.common.app.AAA.fragmentClass", AboutFragment.class.getName())
          .putExtra(AboutFragment.VERSION_KEY, "9.1.2");
      AboutAppActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
      ShadowLooper.idleMainLooper();
      AboutFragment about = (AboutFragment) activity.getSupportFragmentManager().getFragments().get(0);
      assertEquals("Version: 9.1.2", about.versionView.getText().toString());
      assertFalse(activity.isFinishing());
      if (activity instanceof AboutAppDialogActivity) {
        // Closing the dialog closes its host screen.
        about.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
      }
    }
  }
}

package com.ibm.android.sametime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import app.session.SametimePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J14: a settings screen opens and a value changed on it is read back by the code that uses it. */
@RunWith(RobolectricTestRunner.class)
public class STPreferencesTest {

  @Test
  public void chatScreenTextDirectionReachesTheSettings() {
    shadowOf(Looper.getMainLooper()).idle();
    SametimePreferences settings = SametimePreferences.getInstance();
    assertNotNull("the application's start makes the settings", settings);

    Bundle args = new Bundle();
    args.putString("settings", "chat");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), STPreferences.class)
        .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, STPreferences.SettingsFragment.class.getName())
        .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args)
        .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
    ActivityController<STPreferences> controller = Robolectric.buildActivity(STPreferences.class, intent).setup();
    STPreferences activity = controller.get();
    shadowOf(Looper.getMainLooper()).idle();

    STPreferences.SettingsFragment fragment = null;
    for (Fragment f : activity.getFragmentManager().getFragments()) {
      if (f instanceof STPreferences.SettingsFragment) {
        fragment = (STPreferences.SettingsFragment) f;
      }
    }
    assertNotNull(fragment);
    ListPreference direction = (ListPreference) fragment.findPreference("textDirection");
    direction.setValue("2");
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, settings.getTextDirection());
    controller.pause().stop().destroy();
  }
}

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

import com.ibm.android.sametime.STNotificationManager;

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

    ActivityController<STPreferences> controller = open("chat");
    STPreferences.SettingsFragment fragment = fragmentOf(controller.get());
    ListPreference direction = (ListPreference) fragment.findPreference("textDirection");
    direction.setValue("2");
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, settings.getTextDirection());
    controller.pause().stop().destroy();
  }

  @Test
  public void everySettingsScreenOpens() {
    shadowOf(Looper.getMainLooper()).idle();
    // a process makes its notification channels once; here statics outlive each test's application
    STNotificationManager.getInstance().createChannels();
    // (the audiovisual screen loads only where voice and video can be used)
    for (String screen : new String[] {"general", "contact", "chat", "voiceoptions", "notifications", "troubleshooting"}) {
      ActivityController<STPreferences> controller = open(screen);
      STPreferences.SettingsFragment fragment = fragmentOf(controller.get());
      assertNotNull(screen, fragment.getPreferenceScreen());
      controller.pause().stop().destroy();
    }
  }

  private static ActivityController<STPreferences> open(String screen) {
    Bundle args = new Bundle();
    args.putString("settings", screen);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), STPreferences.class)
        .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, STPreferences.SettingsFragment.class.getName())
        .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args)
        .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
    ActivityController<STPreferences> controller = Robolectric.buildActivity(STPreferences.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  private static STPreferences.SettingsFragment fragmentOf(STPreferences activity) {
    for (Fragment f : activity.getFragmentManager().getFragments()) {
      if (f instanceof STPreferences.SettingsFragment) {
        return (STPreferences.SettingsFragment) f;
      }
    }
    throw new AssertionError("no settings fragment");
  }
}

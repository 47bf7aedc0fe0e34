package com.ibm.android.sametime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import app.session.SametimePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J4: a community's server port and proxy settings are edited on its connectivity screen and kept. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

  @Test
  public void editedPortIsKeptAndProxyAuthStaysUsable() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(Looper.getMainLooper()).idle();
    app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
    SametimePreferences settings = SametimePreferences.getInstance();
    Intent link = new Intent(Intent.ACTION_VIEW,
        Uri.parse("sametime://bob@chat.example.com:80?action=AddCommunity&communityName=Office"))
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setClass(app, ManageCommunityPreference.class)
        .putExtra(ManageCommunityPreference.INTENT_FRESH_INSTALL, true);
    Robolectric.buildActivity(ManageCommunityPreference.class, link).setup();
    shadowOf(Looper.getMainLooper()).idle();
    int index = settings.getCommunityCount() - 1;

    ManageCommunityPreference list = Robolectric.buildActivity(ManageCommunityPreference.class).setup().get();
    list.openCommunity(index);
    Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
    Connectivity screen = Robolectric.buildActivity(Connectivity.class, edit).setup().get();

    ((EditTextPreference) screen.findPreferenceByKey("tmp.login.port")).setText("8443");
    CheckBoxPreference proxyAuth = (CheckBoxPreference) screen.findPreferenceByKey("tmp.proxy.authEnabled");
    proxyAuth.setChecked(true);
    shadowOf(Looper.getMainLooper()).idle();
    // ticking proxy authentication leaves its own box usable (it sets the proxy user name field)
    assertTrue(proxyAuth.isEnabled());

    screen.onBackPressed();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
    list.onActivityResult(2, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

    assertEquals(8443, settings.getCommunity(index).getInt("serverPort"));
    assertEquals("Office", settings.getCommunity(index).getCommunityName());
  }
}

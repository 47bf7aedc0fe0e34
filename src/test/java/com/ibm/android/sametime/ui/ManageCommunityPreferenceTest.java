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

import app.session.CommunityPreference;
import app.session.SametimePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J4: a provisioning link adds a community, and the community list removes it again. */
@RunWith(RobolectricTestRunner.class)
public class ManageCommunityPreferenceTest {

  @Test
  public void aLinkAddsACommunityThatCanBeRemoved() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(Looper.getMainLooper()).idle();
    // the state the licence gate leaves once accepted
    app.getSharedPreferences("eula", 0).edit().putBoolean("eula.accepted", true).commit();
    SametimePreferences settings = SametimePreferences.getInstance();
    int before = settings.getCommunityCount();

    Intent link = new Intent(Intent.ACTION_VIEW,
        Uri.parse("sametime://alice:secret@chat.example.com:8443?action=AddCommunity&communityName=Work&ssl=true"))
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setClass(app, ManageCommunityPreference.class)
        .putExtra(ManageCommunityPreference.INTENT_FRESH_INSTALL, true);
    ManageCommunityPreference added = Robolectric.buildActivity(ManageCommunityPreference.class, link).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(added.isFinishing());
    assertEquals(before + 1, settings.getCommunityCount());
    CommunityPreference work = settings.getCommunity(before);
    assertEquals("Work", work.getCommunityName());
    assertEquals("chat.example.com", work.getString("serverHost"));
    assertEquals("alice", work.getString("userName"));
    assertEquals("Work", settings.getActiveCommunity().getCommunityName());

    ManageCommunityPreference list = Robolectric.buildActivity(ManageCommunityPreference.class).setup().get();
    list.pressedItemIndex = before;
    list.showDialog(19); // SHOW_REMOVE_CONFIRM
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(before, settings.getCommunityCount());
  }
}

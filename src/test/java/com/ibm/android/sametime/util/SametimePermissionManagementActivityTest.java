/*
 * Builds the permission activity directly from an intent carrying the permission and its source,
 * with a bare Application. Setup first does what the application's start would do for the logger
 * and the prompt store. The test clicks the button, checks the camera request, and feeds back a
 * denial. It then checks that the activity finishes with RESULT_FIRST_USER and that the refusal is
 * recorded. A second visit must label the button as settings.
 */
package com.ibm.android.sametime.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import com.ibm.android.sametime.R;
import com.pelrara.android.common.LotusApplication;

import app.common.PermissionPrompts;
import app.log.AppLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * A refused permission with no rationale to show is kept, and the next visit offers the system settings (the
 * granted path from the launcher: SettingsFromLauncherTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SametimePermissionManagementActivityTest {

  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // what the application's start sets up for the logger and the prompts
    AppLogger.initialize(app);
    // The shared preferences the prompt store is initialized with.
    prefs = LotusApplication.getSharedPreferences(app);
    PermissionPrompts.initialize(SametimePermissionManagementActivity.class, prefs);
    // The static field is set to null before each test, so state left from another test does not
    // carry over.
    PermissionPrompts.dontPromptAgain = null;
  }

  /**
   * A null source is allowed. setup drives the activity through create, start and resume.
   */
  private SametimePermissionManagementActivity open(String permission, String source) {
    Intent intent = new Intent(app, SametimePermissionManagementActivity.class)
        .putExtra(PermissionPrompts.permissionExtra, permission)
        .putExtra(PermissionPrompts.fromPreferencesExtra, source);
    return Robolectric.buildActivity(SametimePermissionManagementActivity.class, intent).setup().get();
  }

  @Test
  public void asksForTheCameraAndKeepsARefusal() {
    SametimePermissionManagementActivity activity = open(Manifest.permission.CAMERA, null);
    // The reason shown matches the permission named in the intent.
    assertEquals(app.getString(R.string.permission_camera), ((TextView) activity.findViewById(R.id.reason_text)).getText().toString());

    activity.findViewById(R.id.button).performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
    // Request code 1 is the code fed back with the result below.
    assertEquals(1, request.requestCode);

    // The denial is delivered with the same code and the permissions actually requested.
    activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
    // No rationale to show: the refusal is kept, and the next visit offers the system settings.
    assertTrue(PermissionPrompts.isDontPrompt(Manifest.permission.CAMERA));
    // With the refusal recorded, the same activity now offers a button labelled with the settings
    // string instead of a fresh request.
    SametimePermissionManagementActivity again = open(Manifest.permission.CAMERA, null);
    assertEquals(app.getString(R.string.settings), ((Button) again.findViewById(R.id.button)).getText().toString());
  }
}

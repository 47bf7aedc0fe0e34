package com.ibm.android.sametime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen monitor counts the screen as off from screen-off until the user unlocks it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMonitorTest {

  @Test
  public void screenCountsAsOffUntilTheUserUnlocks() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(Looper.getMainLooper()).idle();
    ScreenMonitor monitor = ScreenMonitor.getInstance(); // registered by the application's start
    KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

    shadowOf(keyguard).setinRestrictedInputMode(true);
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(monitor.isScreenOn());

    // on again behind the lock screen: still off for the app
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(monitor.isScreenOn());

    shadowOf(keyguard).setinRestrictedInputMode(false);
    app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(monitor.isScreenOn());
    assertEquals(0, monitor.getScreenOffSeconds());
  }
}

/*
 * Exercises the notification singleton against the shadow notification manager. Each
 * showSimpleNotification with the same id raises that id's entry in notificationCounts, and
 * sending the notification's delete intent brings it back to 0 once the main looper runs. A
 * message with an unclosed image tag still becomes both the text and the ticker.
 */
package com.ibm.android.sametime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Message notifications count their messages until the user dismisses them. */
@RunWith(RobolectricTestRunner.class)
public class STNotificationManagerTest {

  @Test
  public void dismissingANotificationResetsItsCount() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    STNotificationManager notices = STNotificationManager.getInstance();
    Intent open = new Intent(app, Login.class);
    notices.showSimpleNotification(1, "first", open, STNotificationManager.channelChat);
    notices.showSimpleNotification(1, "second", open, STNotificationManager.channelChat);
    // The array is indexed by notification id: two calls with id 1 give 2 at index 1.
    assertEquals(2, notices.notificationCounts[1]);

    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification shown = shadowOf(nm).getNotification(1);
    // Sending the delete intent stands in for the user dismissing it; the main looper is idled
    // before the count is read, so a reset posted to it has run.
    shown.deleteIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, notices.notificationCounts[1]);
  }

  @Test
  public void messageWithUnclosedImageTagIsStillNotified() {
    Context app = RuntimeEnvironment.getApplication();
    STNotificationManager notices = STNotificationManager.getInstance();
    Intent open = new Intent(app, Login.class);
    // Id 2 keeps this count apart from id 1 in the other test, as both use the same singleton.
    notices.showSimpleNotification(2, "look <img src=a.png", open, STNotificationManager.channelChat);

    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification shown = shadowOf(nm).getNotification(2);
    // The raw string, with its open <img tag, comes through unchanged as text and ticker alike.
    assertEquals("look <img src=a.png", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("look <img src=a.png", shown.tickerText.toString());
  }
}

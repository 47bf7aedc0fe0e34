package com.ibm.android.sametime.firebase;

import static host.Launcher.await;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.push.FcmRegistry;
import app.session.SametimeSession;

import com.google.firebase.messaging.RemoteMessage;
import com.ibm.android.sametime.ui.SametimeMain;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;
import host.LocalServer;
import stubs.chatserver.PushMode;

/**
 * From the launcher: carol logs in, which registers the device's push token, and the screen locks, so the
 * server holds her events and pushes notices for the token instead; each notice reaches the app's push service
 * as the push client hands it a message. A chat message from dave and an announcement from erin (plain HTTP
 * clients) show as notifications naming them, and a tap on dave's opens his chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PushFromLauncherTest {
    @Rule
    public final LocalServer local = new LocalServer();
    /** (device token, message fields) of each notice the server pushed */
    private final Queue<Object[]> pushed = new ConcurrentLinkedQueue<>();

    @After
    public void stop() {
        SametimeSession.clearCurrent();
    }

    @Test
    public void messagesWhileLockedArriveAsPushNotifications() throws Exception {
        PushMode.of(local.server).setDelivery((token, message) -> pushed.add(new Object[] {token, message}));
        String dave = local.connect("dave");
        String erin = local.connect("erin");
        Activity main = new Launcher().loginToMain(local.server.getPort(), "carol", "carol-pw");
        SametimeSession session = SametimeSession.getCurrent();
        await("push registered", () -> session.isPushEnabled());
        String token = FcmRegistry.getInstance().getRegistrationId(main);
        assertNotNull(token);

        shadowOf((KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        await("push mode", () -> PushMode.of(local.server).inPushMode("carol") && session.getChatService().getServiceState() == 2);
        FCMListenerService fcm = Robolectric.buildService(FCMListenerService.class).create().get();
        NotificationManager notices = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        local.request("POST", "chat", "userId=carol&msg=call+me+back", dave);
        deliver(fcm, token);
        assertEquals("New messages from Dave Dunn", title(notices, 1));
        local.request("POST", "user/alerts", "receivers=carol&message=lunch+at+noon&isAllowed=false", erin);
        deliver(fcm, token);
        assertEquals("New announcements from Erin Evans", title(notices, 4));

        // the screen unlocks and carol taps dave's notification: his chat, with his message
        shadowOf((KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ((SametimeMain) main).onNewIntent(shadowOf(shadowOf(notices).getNotification(1).contentIntent).getSavedIntent());
        await("dave's chat", () -> main.findViewById(id(main, "id", "chat_history")) != null
                && shows(main.findViewById(id(main, "id", "chat_history")), "call me back"));
    }

    /** The next notice pushed, for the app's token, handed to the app's push service as the push client would. */
    @SuppressWarnings("unchecked")
    private void deliver(FCMListenerService fcm, String token) throws InterruptedException {
        await("a push", () -> !pushed.isEmpty());
        Object[] notice = pushed.poll();
        assertEquals(token, notice[0]);
        Bundle fields = new Bundle();
        for (Map.Entry<String, String> field : ((Map<String, String>) notice[1]).entrySet()) {
            fields.putString(field.getKey(), field.getValue());
        }
        fcm.onMessageReceived(new RemoteMessage(fields));
    }

    private static String title(NotificationManager notices, int id) {
        Notification notice = shadowOf(notices).getNotification(id);
        return notice == null ? null : String.valueOf(notice.tickerText);
    }
}

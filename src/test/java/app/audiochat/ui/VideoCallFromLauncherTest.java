package app.audiochat.ui;

import static host.Launcher.awaitTicking;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import app.av.callback.STAvApi;
import app.listeners.Group;
import app.listeners.Person;
import app.session.SametimeSession;
import com.ibm.android.sametime.ui.VideoChat;

import host.Launcher;
import host.Sessions;

import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.chatserver.ChatServer;

/** J18 from the launcher: with video allowed, a video call from the chat with bob opens the video chat screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallFromLauncherTest {
    private ChatServer server;
    private String bob;
    private String arch;

    @Before
    public void start() throws Exception {
        server = new ChatServer(0, Paths.get("stubs/server/accounts.txt"), 2000);
        server.avPolicy = "2";
        server.start();
        bob = Sessions.request(server.getPort(), "POST", "user/connect", "username=bob&password=bob-pw&loginMethod=byPassword", null);
        Sessions.request(server.getPort(), "POST", "user/capability?props="
                + URLEncoder.encode("[{\"voiceChat\":\"true\"},{\"audioVideo\":\"true\"}]", "UTF-8"), "", bob);
        arch = Launcher.phoneForCalls();
        // the phone has a front camera
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void stop() {
        System.setProperty("os.arch", arch);
        server.stop();
    }

    private static void tap(Activity main, Predicate<Object> row) {
        ListView list = main.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.test(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    @Test
    public void videoCallFromTheChatOpensTheVideoChatScreen() throws Exception {
        Activity main = new Launcher().loginToMain(server.getPort(), "alice", "alice-pw");
        SametimeSession session = SametimeSession.getCurrent();
        STAvApi api = session.getAvCallManager().getVoiceClient();
        awaitTicking("softphone registered", () -> api.isSoftphoneRegistered(STAvApi.SoftphoneType.SOFTPHONE_AVCLIENT_ID));
        awaitTicking("bob online in Team", () -> shows(main.getWindow().getDecorView(), "Team")
                && session.getConversations().getContact("bob").isAudioVideoOnline());
        tap(main, item -> item instanceof Group && "Team".equals(((Group) item).getName()));
        tap(main, item -> item instanceof Person && "bob".equals(((Person) item).getId()));
        awaitTicking("the chat view", () -> main.findViewById(id(main, "id", "chat_input")) != null);

        assertTrue(Launcher.chooseMenuItem(main, "video_chat"));
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !VideoChat.class.getName().equals(started.getComponent().getClassName()));
        assertTrue("the video chat screen started", started != null);
        VideoChat video = Robolectric.buildActivity(VideoChat.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.fragment.isAdded() && video.fragment.getView().isShown());
    }
}

package app.audiochat.ui;

import static host.Launcher.awaitTicking;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import app.av.callback.STAvApi;
import app.session.SametimeSession;
import com.ibm.android.sametime.ui.VideoChat;

import host.Launcher;
import host.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the launcher: with video allowed, a video call from the chat with bob opens the video chat screen; once bob
 * answers, the action bar mutes and unmutes the microphone (bob sees both, the muted icon follows).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallFromLauncherTest {
    @Rule
    public final LocalServer local = new LocalServer();
    private String bob;
    private String arch;

    @Before
    public void start() throws Exception {
        local.server.avPolicy = "2";
        bob = local.connect("bob");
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
    }

    @Test
    public void videoCallFromTheChatOpensTheVideoChatScreen() throws Exception {
        Activity main = CallFromLauncherTest.callBob(local, bob, "video_chat");
        STAvApi api = SametimeSession.getCurrent().getAvCallManager().getVoiceClient();
        Intent started = Launcher.started(VideoChat.class.getName());
        assertTrue("the video chat screen started", started != null);
        VideoChat video = Robolectric.buildActivity(VideoChat.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.fragment.isAdded() && video.fragment.getView().isShown());

        // bob answers; alice mutes and unmutes her microphone from the video screen's action bar
        StringBuilder seen = new StringBuilder();
        String callId = local.awaitCall(bob, seen);
        local.request("POST", "conference/user", "userids=none&prop=invite&callid=" + callId + "&response=accept", bob);
        local.request("POST", "conference/user?confname=" + callId + "&userid=bob&prop=join&external=false", "", bob);
        awaitTicking("call active", () -> api.isCallActive(callId));
        View mute = video.findViewById(Launcher.id(video, "id", "videoAction_muteAudio"));
        View mutedIcon = video.findViewById(Launcher.id(video, "id", "mute_audio_icon"));
        assertFalse("the microphone starts unmuted", mute.isSelected());
        mute.performClick();
        awaitTicking("bob sees alice muted", () -> mute.isSelected() && mutedIcon.getVisibility() == View.VISIBLE
                && seen.append(local.poll(bob)).indexOf("participantMuted") >= 0);
        mute.performClick();
        awaitTicking("bob sees alice unmuted", () -> seen.append(local.poll(bob)).indexOf("participantUnmuted") >= 0);
        assertTrue("the muted icon goes with the unmute", !mute.isSelected() && mutedIcon.getVisibility() != View.VISIBLE);
    }
}

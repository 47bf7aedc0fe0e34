/*
 * Runs under Robolectric a voice call from alice, logged in through the launcher, to bob, who
 * drives the server's call and conference endpoints over HTTP. The call goes through answer, mute,
 * an audio-focus loss that holds it, and hang-up. Each step checks both the app's views and the
 * events polled from bob's stream, and the test ends on the recent calls page. callBob sets bob's
 * capabilities and waits for alice's softphone and bob's presence before choosing the menu entry.
 * The Before and After methods change the phone setup and put os.arch back.
 */
package app.audiochat.ui;

import static host.Launcher.awaitTicking;
import static host.Launcher.id;
import static host.Launcher.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import app.av.callback.STAvApi;
import app.session.SametimeSession;
import com.ibm.android.sametime.ui.ChatDrawerMain;

import host.Launcher;
import host.LocalServer;
import host.engine.ShadowMfwsdk;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the launcher: alice calls bob (a plain HTTP client of the server) from the chat with him. */
@RunWith(RobolectricTestRunner.class)
public class CallFromLauncherTest {
    @Rule
    public final LocalServer local = new LocalServer();
    private String bob;
    private String arch;

    @Before
    public void start() throws Exception {
        bob = local.connect("bob");
        // The value kept here is what stop writes back into os.arch.
        arch = Launcher.phoneForCalls();
    }

    @After
    public void stop() {
        // An After method runs even when the test fails, so the changed property is not left
        // behind for the next test.
        System.setProperty("os.arch", arch);
    }

    @Test
    public void callFromTheChatIsAnsweredHeldAndEndsInRecentCalls() throws Exception {
        Activity main = callBob(local, bob, "voice_chat");
        STAvApi api = SametimeSession.getCurrent().getAvCallManager().getVoiceClient();
        StringBuilder seen = new StringBuilder();
        // seen is shared by awaitCall and every later wait, so event text from all of bob's polls
        // piles up in one buffer.
        String callId = local.awaitCall(bob, seen);
        // bob first accepts the invitation, then joins the conference named by the call id; the
        // wait below expects an active call only after both requests.
        local.request("POST", "conference/user", "userids=none&prop=invite&callid=" + callId + "&response=accept", bob);
        local.request("POST", "conference/user?confname=" + callId + "&userid=bob&prop=join&external=false", "", bob);
        // The call must be active in the voice client and the end-call button must be shown, so
        // both the engine and the call screen are checked.
        awaitTicking("call active in the call screen", () -> api.isCallActive(callId)
                && main.findViewById(id(main, "id", "endcall_sametime_audio")).isShown());
        assertEquals("Bob Baker", ((TextView) main.findViewById(id(main, "id", "person_name"))).getText().toString());

        View mute = main.findViewById(id(main, "id", "mute_btn"));
        mute.performClick();
        // The wait needs both the button's selected state on alice's side and a participantMuted
        // event in bob's stream.
        awaitTicking("bob sees alice muted", () -> mute.isSelected() && seen.append(local.poll(bob)).indexOf("participantMuted") >= 0);

        // a phone call takes the audio: the call is held
        AudioManager audio = (AudioManager) main.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Sends AUDIOFOCUS_LOSS to the listener of the last audio-focus request, as another app
        // taking the audio would.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A held call must show in three places: the engine's call state, the mute button hidden,
        // and a participantPaused event for bob.
        awaitTicking("held on both sides", () -> "held".equals(ShadowMfwsdk.callState(callId)) && !mute.isShown()
                && seen.append(local.poll(bob)).indexOf("participantPaused") >= 0);

        // Hanging up must produce callTerminated for bob and clear the engine's record of the
        // call, which the next wait checks as a null state.
        main.findViewById(id(main, "id", "endcall_sametime_audio")).performClick();
        awaitTicking("bob sees the call end", () -> seen.append(local.poll(bob)).indexOf("callTerminated") >= 0);
        // the main screen goes back to the voice calls page, whose recent list now holds the call
        awaitTicking("bob in recent calls", () -> ShadowMfwsdk.callState(callId) == null
                && ((ChatDrawerMain) main).getCurrentFragment() instanceof AudioChatPagerFragment
                && recentList((AudioChatPagerFragment) ((ChatDrawerMain) main).getCurrentFragment()) != null
                && shows(recentList((AudioChatPagerFragment) ((ChatDrawerMain) main).getCurrentFragment()), "Bob Baker"));
    }

    /** alice from the launcher, once her softphone is registered and bob (able to take calls) is online in Team, picks this entry in the chat with him. */
    static Activity callBob(LocalServer local, String bob, String entry) throws Exception {
        // bob declares voice-chat and audio-video capability, URL-encoded into the query, so that
        // the presence checks below can pass.
        local.request("POST", "user/capability?props=" + URLEncoder.encode("[{\"voiceChat\":\"true\"},{\"audioVideo\":\"true\"}]", "UTF-8"), "", bob);
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        SametimeSession session = SametimeSession.getCurrent();
        // Both waits must succeed before the menu entry is chosen, so the call starts with alice
        // registered and bob shown as able to take voice and audio-video calls.
        awaitTicking("softphone registered", () -> session.getAvCallManager().getVoiceClient().isSoftphoneRegistered(STAvApi.SoftphoneType.SOFTPHONE_AVCLIENT_ID));
        awaitTicking("bob online in Team", () -> shows(main.getWindow().getDecorView(), "Team")
                && session.getConversations().getContact("bob").isVoiceChatOnline() && session.getConversations().getContact("bob").isAudioVideoOnline());
        Launcher.openChat(main, "Team", "bob");
        // Fails the test at once if chooseMenuItem returns false for the entry.
        assertTrue(Launcher.chooseMenuItem(main, entry));
        return main;
    }

    /**
     * The recent calls list is the pager's last page. Null comes back while that page is not an
     * AudioChatListFragment, so the wait above retries instead of failing.
     */
    private static View recentList(AudioChatPagerFragment pager) {
        Object list = pager.getPage(pager.pageCount - 1);
        return list instanceof AudioChatListFragment ? ((AudioChatListFragment) list).getView() : null;
    }
}

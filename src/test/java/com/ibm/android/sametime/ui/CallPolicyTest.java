/*
 * Sets the server's audio-video policy to 0 and has bob report voice and video capability, then
 * logs alice in from the launcher and opens her chat with bob. The voice client must not have done
 * its setup, and neither call menu item may be chosen. The value phoneForCalls returns in start is
 * written back to os.arch in stop.
 */
package com.ibm.android.sametime.ui;

import static host.Launcher.awaitTicking;
import static host.Launcher.shows;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import app.session.SametimeSession;

import host.Launcher;
import host.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the launcher: with calls not allowed by the user's policy, the chat with a contact offers no call. */
@RunWith(RobolectricTestRunner.class)
public class CallPolicyTest {
    @Rule
    public final LocalServer local = new LocalServer();
    private String arch;

    @Before
    public void start() throws Exception {
        local.server.avPolicy = "0";
        String bob = local.connect("bob");
        // The capability props are a JSON array, URL-encoded into the query string; the body is
        // empty.
        local.request("POST", "user/capability?props="
                + java.net.URLEncoder.encode("[{\"voiceChat\":\"true\"},{\"audioVideo\":\"true\"}]", "UTF-8"), "", bob);
        arch = Launcher.phoneForCalls();
    }

    @After
    public void stop() {
        System.setProperty("os.arch", arch);
    }

    @Test
    public void noCallOfferedWhenThePolicyAllowsNone() throws Exception {
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        SametimeSession session = SametimeSession.getCurrent();
        // Waiting until Team shows and bob is voice-chat online means a missing call option comes
        // from the policy, not from bob being offline.
        awaitTicking("bob online in Team", () -> shows(main.getWindow().getDecorView(), "Team")
                && session.getConversations().getContact("bob").isVoiceChatOnline());
        Launcher.openChat(main, "Team", "bob");

        assertFalse(session.getAvCallManager().getVoiceClient().isAvSetupDone());
        // chooseMenuItem returns false for both voice_chat and video_chat, so neither call can be
        // started from the menu.
        assertFalse(Launcher.chooseMenuItem(main, "voice_chat"));
        assertFalse(Launcher.chooseMenuItem(main, "video_chat"));
    }
}

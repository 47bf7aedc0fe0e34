/*
 * Drives an incoming call from start to finish. The local server rule plays the far side, and
 * bob's requests go to it as plain HTTP. The app, running under Robolectric, reacts by showing a
 * dialog to alice. Each step waits with awaitTicking until the voice API, the engine shadow's call
 * state and bob's poll stream all agree, so the test does not depend on thread timing. Setup swaps
 * the os.arch property through Launcher.phoneForCalls, and teardown puts back the value it
 * returned.
 */
package com.ibm.android.sametime.ui;

import static host.Launcher.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.av.callback.STAvApi;
import app.session.SametimeSession;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** From the launcher: bob (a plain HTTP client of the server) calls alice; she answers one call from the dialog and declines another. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    @Rule
    public final LocalServer local = new LocalServer();
    /**
     * The value connect returns for bob, passed with each of bob's requests and polls.
     */
    private String bob;
    /**
     * The value phoneForCalls returned, written back into os.arch after each test.
     */
    private String arch;

    @Before
    public void start() throws Exception {
        bob = local.connect("bob");
        arch = Launcher.phoneForCalls();
    }

    @After
    public void stop() {
        System.setProperty("os.arch", arch);
    }

    /** bob starts a call and invites alice; returns the dialog her screen shows. */
    private AlertDialog bobCalls(String callId) throws Exception {
        // Clears Robolectric's record of dialogs, so the wait below only sees the dialog raised by
        // this call and not one left from an earlier call.
        ShadowAlertDialog.reset();
        // bob joins the conference, starts it with URL-encoded JSON media properties, and only
        // then invites alice.
        local.request("POST", "conference/user?confname=" + callId + "&userid=bob&prop=join&external=false", "", bob);
        local.request("POST", "conference?confname=" + callId + "&userid=bob&start=true&props="
                + URLEncoder.encode("[{\"mediaflag\":\"1\"}]", "UTF-8"), "", bob);
        local.request("POST", "conference/user?userids=alice&prop=invite&response=null&callid=" + callId, "", bob);
        // The dialog must exist and also be showing before it is returned.
        awaitTicking("the incoming-call dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void oneCallAnsweredFromTheDialogAnotherDeclined() throws Exception {
        Activity main = new Launcher().loginToMain(local.server.getPort(), "alice", "alice-pw");
        STAvApi api = SametimeSession.getCurrent().getAvCallManager().getVoiceClient();
        // No call is placed until the voice client reports its softphone registered.
        awaitTicking("softphone registered", () -> api.isSoftphoneRegistered(STAvApi.SoftphoneType.SOFTPHONE_AVCLIENT_ID));

        AlertDialog dialog = bobCalls("c0ffee0001");
        // The message is the string resource formatted with bob's display name, "Bob Baker".
        assertEquals(main.getString(com.ibm.android.sametime.R.string.WANTS_TO_VOICE_CHAT, "Bob Baker"),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Everything bob's polls return is kept here and searched as a whole, so an answer split
        // across polls still matches. The buffer is shared with the decline wait further down.
        StringBuilder seen = new StringBuilder();
        // Since && short-circuits, bob is polled only once the call is active and the engine says
        // "connected". An inviteResponse of 1 is the accept.
        awaitTicking("the call active", () -> api.isCallActive("c0ffee0001")
                && "connected".equals(ShadowMfwsdk.callState("c0ffee0001"))
                && seen.append(local.poll(bob)).indexOf("\"inviteResponse\":1") >= 0);
        local.request("POST", "conference/user?userids=bob&dialout=false&prop=hangup&callid=c0ffee0001", "", bob);
        // After bob hangs up, the call must leave the API, and the engine shadow must drop its
        // state to null.
        awaitTicking("the call ended", () -> !api.isCallActive("c0ffee0001") && ShadowMfwsdk.callState("c0ffee0001") == null);

        bobCalls("c0ffee0002").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // An inviteResponse of 0 is the decline. It is searched in the same buffer, which still
        // holds the earlier accept.
        awaitTicking("bob told of the decline", () -> seen.append(local.poll(bob)).indexOf("\"inviteResponse\":0") >= 0);
        // A declined invite leaves no conference call behind.
        assertTrue(api.getConferenceCall("c0ffee0002") == null);
    }
}

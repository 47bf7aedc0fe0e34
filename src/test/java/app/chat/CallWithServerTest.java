package app.chat;

import static host.Launcher.awaitTicking;
import static org.junit.Assert.assertEquals;

import host.LocalServer;
import host.Sessions;
import android.database.Cursor;
import app.av.callback.STAvApi;
import app.session.SametimeSession;
import host.engine.ShadowMfwsdk;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the logged-in user calls a contact whose session is a plain HTTP client of the replacement local.server. */
@RunWith(RobolectricTestRunner.class)
public class CallWithServerTest {
  @Rule
  public final LocalServer local = new LocalServer();
  private SametimeSession session;
  private String bobCookie;
  private String arch;

  @Before
  public void start() throws Exception {
    arch = host.Launcher.phoneForCalls();
  }

  @After
  public void stop() {
    System.setProperty("os.arch", arch);
    if (session != null) {
      session.getAvCallManager().getVoiceClient().shutdownEnvironment();
    }
    SametimeSession.clearCurrent();
  }

  /** alice logged in with AV set up (her softphone registered), bob logged in over plain HTTP. */
  private STAvApi loggedInWithAv() throws Exception {
    bobCookie = local.connect("bob");
    login("alice", "alice-pw");
    awaitTicking("logged in", () -> session.getConversations().getContact("bob") != null && session.getChatService().isReady());
    STAvApi api = session.getAvCallManager().getVoiceClient();
    assertEquals(0, session.getAvCallManager().placeCall(null)); // AV set-up, as SametimeMain runs it after login
    awaitTicking("softphone registered", () -> api.isSoftphoneRegistered(STAvApi.SoftphoneType.SOFTPHONE_AVCLIENT_ID));
    return api;
  }

  @Test
  public void callAcceptedByTheContactEndsInRecentCalls() throws Exception {
    STAvApi api = loggedInWithAv();
    AvCallManager av = session.getAvCallManager();
    local.request("POST", "user/capability?props=" + java.net.URLEncoder.encode("[{\"voiceChat\":\"true\"}]", "UTF-8"), "", bobCookie);
    awaitTicking("bob reachable by voice", () -> session.getConversations().getContact("bob").isVoiceChatOnline());
    assertEquals(0, av.startChat("bob", false));
    StringBuilder seen = new StringBuilder();
    String callId = local.awaitCall(bobCookie, seen);

    local.request("POST", "conference/user", "userids=none&prop=invite&callid=" + callId + "&response=accept", bobCookie);
    local.request("POST", "conference/user?confname=" + callId + "&userid=bob&prop=join&external=false", "", bobCookie);
    awaitTicking("call active", () -> api.isCallActive(callId));
    assertEquals("connected", ShadowMfwsdk.callState(callId));
    av.setMuted(true);
    awaitTicking("bob sees alice muted", () -> seen.append(local.poll(bobCookie)).indexOf("participantMuted") >= 0);
    assertEquals(0, api.holdCall(true));
    awaitTicking("bob sees alice on hold", () -> "held".equals(ShadowMfwsdk.callState(callId)) && seen.append(local.poll(bobCookie)).indexOf("participantPaused") >= 0);

    av.endCall();
    awaitTicking("call ended", () -> ShadowMfwsdk.callState(callId) == null && !api.isCallActive(callId));
    awaitTicking("bob sees the call end", () -> seen.append(local.poll(bobCookie)).indexOf("callTerminated") >= 0);
    awaitTicking("in recent calls", () -> {
      try (Cursor c = session.getStore().queryVoiceHistory(10)) {
        return c.moveToFirst() && "bob".equals(c.getString(c.getColumnIndexOrThrow(CallHistoryStore.HistoryDbHelper.Columns.PARTICIPANT_ID)));
      }
    });
  }

  /** bob declines: alice's client is told and tears its call down (media leg included). */
  @Test
  public void callDeclinedByTheContact() throws Exception {
    STAvApi api = loggedInWithAv();
    assertEquals(0, session.getAvCallManager().startChat("bob", false));
    StringBuilder seen = new StringBuilder();
    String callId = local.awaitCall(bobCookie, seen);
    local.request("POST", "conference/user", "userids=none&prop=invite&callid=" + callId + "&response=reject", bobCookie);
    // the leave reaches the server over HTTP after the client drops the call: the leg ends then
    awaitTicking("call gone", () -> api.getConferenceCall(callId) == null && ShadowMfwsdk.callState(callId) == null);
  }

  /** bob calls; alice answers as the incoming-call dialog does; bob hangs up. */
  @Test
  public void incomingCallAnsweredAndEndedByTheCaller() throws Exception {
    STAvApi api = loggedInWithAv();
    String callId = "c0ffee0001";
    local.request("POST", "conference/user?confname=" + callId + "&userid=bob&prop=join&external=false", "", bobCookie);
    local.request("POST", "conference?confname=" + callId + "&userid=bob&start=true&props=" + java.net.URLEncoder.encode("[{\"mediaflag\":\"1\"}]", "UTF-8"), "", bobCookie);
    local.request("POST", "conference/user?userids=alice&prop=invite&response=null&callid=" + callId, "", bobCookie);
    awaitTicking("the call offered", () -> api.getConferenceCall(callId) != null);

    assertEquals(0, session.getAvCallManager().handleCallAction(1585, callId, false));
    awaitTicking("call active", () -> api.isCallActive(callId));
    StringBuilder seen = new StringBuilder();
    awaitTicking("bob told", () -> seen.append(local.poll(bobCookie)).indexOf("\"inviteResponse\":1") >= 0);

    local.request("POST", "conference/user?userids=bob&dialout=false&prop=hangup&callid=" + callId, "", bobCookie);
    awaitTicking("call ended", () -> ShadowMfwsdk.callState(callId) == null && !api.isCallActive(callId));
  }

  private void login(String user, String password) throws InterruptedException {
    session = host.Sessions.login(local.server.getPort(), user, password);
  }

}

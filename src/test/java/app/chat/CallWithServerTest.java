package app.chat;

import static host.Launcher.awaitTicking;
import static org.junit.Assert.assertEquals;

import host.LocalServer;
import host.Sessions;
import app.av.callback.STAvApi;
import app.session.SametimeSession;
import host.engine.ShadowMfwsdk;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logged-in user calls a contact whose session is a plain HTTP client of the replacement server, who declines. */
@RunWith(RobolectricTestRunner.class)
public class CallWithServerTest {
  @Rule
  public final LocalServer local = new LocalServer();
  private SametimeSession session;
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

  /** bob declines: alice's client is told and tears its call down (media leg included). */
  @Test
  public void callDeclinedByTheContact() throws Exception {
    String bobCookie = local.connect("bob");
    session = Sessions.login(local.server.getPort(), "alice", "alice-pw");
    STAvApi api = avReady(session);
    assertEquals(0, session.getAvCallManager().startChat("bob", false));
    String callId = local.awaitCall(bobCookie, new StringBuilder());
    local.request("POST", "conference/user", "userids=none&prop=invite&callid=" + callId + "&response=reject", bobCookie);
    // the leave reaches the server over HTTP after the client drops the call: the leg ends then
    awaitTicking("call gone", () -> api.getConferenceCall(callId) == null && ShadowMfwsdk.callState(callId) == null);
  }

  /** Once alice's session has logged in (bob known): AV set up, as SametimeMain runs it after login, until her softphone is registered. */
  static STAvApi avReady(SametimeSession session) throws InterruptedException {
    awaitTicking("logged in", () -> session.getConversations().getContact("bob") != null && session.getChatService().isAvSupported());
    STAvApi api = session.getAvCallManager().getVoiceClient();
    assertEquals(0, session.getAvCallManager().placeCall(null));
    awaitTicking("softphone registered", () -> api.isSoftphoneRegistered(STAvApi.SoftphoneType.SOFTPHONE_AVCLIENT_ID));
    return api;
  }
}

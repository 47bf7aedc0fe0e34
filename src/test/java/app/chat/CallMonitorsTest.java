package app.chat;

import static host.Launcher.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import app.av.callback.STAvApi;
import app.session.SametimeSession;
import org.junit.After;
import org.junit.Before;
import host.LocalServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * During a call with bob (a plain HTTP client of the server): a wired headset takes the speaker off and back, a
 * Bluetooth one likewise with the call mode; a meeting about to start ends the call (CallStateChangedReceiver), and so
 * does the phone going off hook (PhoneCallListener); with video over Wi-Fi only, AV ends off Wi-Fi and comes back with
 * it (ConnectivityChangedReceiver).
 */
@RunWith(RobolectricTestRunner.class)
public class CallMonitorsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  @Rule
  public final LocalServer local = new LocalServer();
  private SametimeSession session;
  private String bob;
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

  @Test
  public void headsetsMeetingsAndPhoneCallsActOnTheCall() throws Exception {
    bob = local.connect("bob");
    session = host.Sessions.login(local.server.getPort(), "alice", "alice-pw");
    STAvApi api = CallWithServerTest.avReady(session);
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    String first = answer("c0ffee0001", api);
    assertTrue("the speaker is on for the call", audio.isSpeakerphoneOn());
    app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    idle();
    assertFalse(audio.isSpeakerphoneOn());
    app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    idle();
    assertTrue(audio.isSpeakerphoneOn());
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
    idle();
    assertFalse(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_IN_CALL, audio.getMode()); // SCO started
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
    idle();
    assertTrue(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

    // the meetings app says a conference is about to start
    app.sendBroadcast(new Intent("com.ibm.sametime.CallStateChange").putExtra("com.ibm.sametime.BroadcastingApp", "sametime_meetings")
        .putExtra("com.ibm.sametime.eventType", "conferenceCallAboutToStart"));
    awaitTicking("the call ended for the meeting", () -> !api.isCallActive(first));

    // with video over Wi-Fi only, Wi-Fi goes and the phone moves to mobile data: AV ends; Wi-Fi comes back: calls ring again
    session.getSettings().setWifiOnlyVideoChats(true);
    network(false, ConnectivityManager.TYPE_MOBILE);
    awaitTicking("AV shut down off Wi-Fi", () -> !api.isSoftphoneRegistered(STAvApi.SoftphoneType.SOFTPHONE_AVCLIENT_ID));
    network(true, ConnectivityManager.TYPE_WIFI);
    awaitTicking("softphone registered again", () -> api.isSoftphoneRegistered(STAvApi.SoftphoneType.SOFTPHONE_AVCLIENT_ID));
    String second = answer("c0ffee0002", api);
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    awaitTicking("the call ended for the phone call", () -> !api.isCallActive(second));
  }

  /** bob calls alice, and alice answers as the incoming-call dialog does. */
  private String answer(String callId, STAvApi api) throws Exception {
    local.request("POST", "conference/user?confname=" + callId + "&userid=bob&prop=join&external=false", "", bob);
    local.request("POST", "conference?confname=" + callId + "&userid=bob&start=true&props=" + java.net.URLEncoder.encode("[{\"mediaflag\":\"1\"}]", "UTF-8"), "", bob);
    local.request("POST", "conference/user?userids=alice&prop=invite&response=null&callid=" + callId, "", bob);
    awaitTicking("the call offered", () -> api.getConferenceCall(callId) != null);
    assertEquals(0, session.getAvCallManager().handleCallAction(1585, callId, false));
    awaitTicking("call active", () -> api.isCallActive(callId));
    return callId;
  }

  /** The platform's report of a network change: Wi-Fi on or off, the active network (named by its SSID or APN), then CONNECTIVITY_ACTION. */
  private void network(boolean wifi, int type) {
    ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifi);
    NetworkInfo active = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    shadowOf(active).setExtraInfo(wifi ? "\"office\"" : "internet");
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

}

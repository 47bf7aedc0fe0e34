/*
 * Drives audio calls through STAvApi while a ConferenceCallback records each outgoing request as a
 * string instead of sending it. Server replies are fed in through
 * AvCallbackHandler.handleCallback, and the main looper is advanced after each one so the work
 * they post runs before the next step. Each test starts from the state setUp builds: a new
 * STAvApi, the recorder installed as the controller's proxy, and the environment set up with the
 * provider list and SIP properties. Assertions read STAvApi state and look for substrings in the
 * recorded requests; tearDown shuts the environment down and removes the proxy.
 */
package app.av.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.ibm.android.sametime.av.TestApplication;
import host.engine.ShadowMfwsdk;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Audio calls through STAvApi, ConferenceController and StpManager against the engine stand-in: the cases the launcher tests don't reach. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AvCallTest {
    private static final String SERVICE = "com.ibm.mediaserver.telephony.conferencing.service.ConferenceService";
    /**
     * Each entry is method, command, url and the parameter list joined by spaces, so a substring
     * passed to sent can match any of these parts.
     */
    private final List<String> requests = new ArrayList<>();
    private STAvApi api;

    /** Records each request the controller hands to the chat server. */
    private final ConferenceCallback server = new ConferenceCallback() {
        // The parameters are kept through the list's toString, which is why checks look for
        // "name=value" text.
        public void sendRequest(String method, String url, int cmd, List nvps) { requests.add(method + " " + cmd + " " + url + " " + nvps); }
        public void refreshSAMLResponse() {}
        public String getSamlResponse() { return null; }
        public String getToken() { return null; }
        public boolean isSipTrunkingAllowed() { return false; }
        public String getSoftphoneDevice() { return null; }
        public String getEndpointForLogin() { return null; }
        public int getProtocolVersion() { return 9; }
        public boolean isSutEnabled() { return false; }
        public boolean isSmartCloud() { return false; }
        public HashMap getOptions() { return new HashMap(); }
        public String getSessionUser() { return null; }
    };

    @Before
    public void setUp() throws Exception {
        api = new STAvApi("https://chat.example", RuntimeEnvironment.getApplication());
        // The proxy is installed before setUpEnvironment, so it is already in place when set-up
        // runs.
        ConferenceController.setProxy(server);
        setUpEnvironment();
    }

    /** AV set-up as the call manager runs it, with the server's provider replies. */
    private void setUpEnvironment() throws Exception {
        String arch = System.getProperty("os.arch");
        // The override lasts only for set-up; the finally block puts back the JVM's own value even
        // when the assertion fails.
        System.setProperty("os.arch", "aarch64"); // the ABI a phone reports
        try {
            assertEquals(0, api.setupEnvironmentDefault("alice", "secret", "D", null, false, "https://chat.example"));
        } finally {
            System.setProperty("os.arch", arch);
        }
        // Both replies key on the same SERVICE id, so the SIP host, port and transport are tied to
        // the conference service named in the provider list.
        server("providerList", "{providerIDs:[{svcId:'" + SERVICE + "',svcName:'Conference'}]}");
        server("providerProperties", "{providerProperties:[{'" + SERVICE + "':[{propId:'av.sipPRServerHost',propVal:'sip.example'},"
                + "{propId:'av.sipPRServerPort',propVal:'5060'},{propId:'av.sipPRServerTransportProtocol',propVal:'TCP'}]}]}");
    }

    @After
    public void tearDown() {
        // Shutdown runs while the proxy is still set, and the proxy is cleared afterwards.
        api.shutdownEnvironment();
        ConferenceController.setProxy(null);
    }

    private void server(String operation, String json) throws Exception {
        AvCallbackHandler.handleCallback("conference", operation, new JSONObject(json));
        // Runs the main looper's tasks due within one second, delayed ones included, so the reply
        // has been handled before the caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private boolean sent(String part) {
        for (String r : requests) {
            if (r.contains(part)) return true;
        }
        return false;
    }

    /** The call manager keeps one STAvApi: after a shutdown, a new setup must register again. */
    @Test
    public void setsUpAgainAfterShutdown() throws Exception {
        api.shutdownEnvironment();
        // Lets the tasks posted by the shutdown run before registration is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(api.isSoftphoneRegistered(STAvApi.SoftphoneType.SOFTPHONE_AVCLIENT_ID));
        // Set-up runs again on the same STAvApi instance, which must register the softphone a
        // second time.
        setUpEnvironment();
        assertTrue(api.isSoftphoneRegistered(STAvApi.SoftphoneType.SOFTPHONE_AVCLIENT_ID));
    }

    /** A declined call is answered "reject", also when the server asks for the request again. */
    @Test
    public void incomingCallDeclined() throws Exception {
        server("incomingCallAccepted", "{callId:'c2',modId:'bob',partName:'Bob',mediaFlag:3}");
        // Accepting with the flag true declines: afterwards the controller no longer holds call
        // c2.
        assertEquals(0, api.acceptCall(1580, "c2", true));
        assertEquals(null, api.getConferenceCall("c2"));
        // Cleared so that the checks below see only the requests produced by the replay.
        requests.clear();
        assertTrue(AvCallbackHandler.processHttpCmd(1444));
        // Each sent call scans the list on its own, so the two parts may be found in different
        // entries.
        assertTrue(sent("response=reject") && sent("callid=c2"));
    }

    /** An incoming call answered, put on hold and resumed: the server is told of both. */
    @Test
    public void incomingCallHeldAndResumed() throws Exception {
        server("incomingCallAccepted", "{callId:'c1',modId:'bob',partName:'Bob',mediaFlag:1}");
        assertEquals(0, api.acceptCall(1585, "c1", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server("participantAdded", "{callId:'c1',partId:'alice',partName:'Alice'}");
        ShadowMfwsdk.dial("WebAVClient-alice", "c1", "bob", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(api.isCallActive("c1"));

        // holdCall names no call; with c1 the only call held, the checks that follow read c1's
        // state.
        assertEquals(0, api.holdCall(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(api.isCallOnHold("c1") && sent("Pause.Paused"));
        assertEquals(0, api.holdCall(false));
        shadowOf(Looper.getMainLooper()).idle();
        // After resuming, the call must be both off hold and active, and the resume must have been
        // sent as well as the pause.
        assertTrue(!api.isCallOnHold("c1") && api.isCallActive("c1") && sent("Pause.Resumed"));
    }
}

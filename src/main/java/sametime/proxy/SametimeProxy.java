package sametime.proxy;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.util.ScreenMonitor;

import app.log.AppLogger;
import app.net.FormParser;
import app.login.AccountHelper;
import app.login.ChatListenerBase;
import app.av.callback.AvCallbackHandler;
import app.av.callback.ConferenceCallback;
import app.av.callback.ConferenceController;
import app.av.callback.ConferenceUtils;
import app.av.event.AvEventSender;
import app.chat.AvCallManager;
import app.chat.HistoryManager.HistoryRequest;
import app.listeners.BuddyListManager;
import app.listeners.Group;
import app.listeners.Person;
import app.listeners.SearchCache;
import e.d.a.a.http.HttpRequest2.HttpMethod;
import e.d.a.a.http.HttpResponseListener;
import e.d.a.a.http.HttpReturn;
import e.d.a.a.http.STProxyRequestSender;
import e.d.a.a.http.ServiceCommands;
import e.d.a.a.http.ServiceConstants;
import e.d.a.a.http.UrlUtils;
import app.push.FcmRegistry;
import auth.saml.FaultResponse;
import auth.saml.SamlHelper;
import auth.saml.SamlLoginTask;
import app.session.ChatService;
import app.session.CommunityProxy;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.device.BitmapUtils;
import app.device.HtmlUtils;
import app.device.PushNotifier;
import app.device.SamlLoginRequest;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* The proxy class for the SameTime server
*/
public class SametimeProxy implements
        ChatListenerBase, ServiceConstants, HttpResponseListener, ConferenceCallback
{
    // SAML Auth Variables
    public SamlLoginRequest samlResponder;
    /**
     * Trimmed user name copied from the preferences by logon; the SAML task objects are built with
     * it and dispatchCommand puts it in the pending-messages query of command 75.
     */
    public String userName;
    /**
     * Wall-clock millis taken when login completes or when a command 56 reply arrives;
     * handleLoginPoll compares it with the current time and warns once 20000 ms pass without a
     * buddy list.
     */
    public long buddyListRequestTime;
    /**
     * Set when a push start reply carries returnCode 11 and login is rerun; handleSamlToken then
     * does a full doLogin instead of only sending AV event 172, and clears the flag again.
     */
    public boolean reloginAfterError;
    /**
     * Set by recoverSession and by the forced relogin on error 11; while true, relogin builds a
     * fresh SamlLoginTask, handleRtcLogin repeats onLoginSuccess and the contact list fetch, and a
     * relogin reply (33) never goes straight back to push mode. handleBuddyListResult clears it
     * after a successful command 11.
     */
    public boolean serviceRestarted;
    /**
     * Base of every URL built by buildBaseUrl; logon sets it from the preferences, setServerUrl
     * replaces it and switchDataCenter can rewrite its data center prefix.
     */
    public String serverUrl;
    /**
     * The "person" id from the login reply, passed to onLoginSuccess together with loginName,
     * personStatus and statusMessage.
     */
    public String personId;
    /**
     * Login name from the login reply; it is sent as the userName form value of the RTC login
     * (command 2) and the push reset (command 73).
     */
    public String loginName;
    public String statusMessage;
    /**
     * One-shot guard: false until the first watchlist update for which isSutEnabled is true, which
     * then triggers the device fetch, IM registration and AV event 818.
     */
    public boolean watchListReady;
    /**
     * True after a DELETE on presence/status (command 52) succeeds; sendPresenceUpdate only posts
     * while it is true, and stopPresenceUpdates only deletes while it is false.
     */
    public boolean presencePaused;
    /**
     * 5 when persistent chat and the convomap flag are on or convomap init succeeded, 4 when
     * convomap init failed, otherwise the value from parseServerVersion (0 to 4). At 0,
     * sendPresenceStatus fetches the buddy list instead of posting presence, and a command 53
     * reply calls retrieveBuddyList.
     */
    public int convoMapState;
    /**
     * Protocol version from the login reply, -1 when absent; isAvSupported needs at least 2 and
     * fetchPendingMessages only runs below 4.
     */
    public int protocolVersion;
    public int personStatus;
    /**
     * Becomes true once the buddy list manager accepts a buddylist update and is reset by doLogin;
     * it marks later full buddylists as duplicates and gates chat history requests and the
     * connected state in handleLoginPoll.
     */
    public boolean buddyListRetrieved;
    /**
     * Copied from the preferences by logon; it picks the SAML session login path, keeps the
     * convomap off, changes the login endpoint code and the no-content retry rule in onResponse,
     * and gates the away switch for AV event 820.
     */
    public boolean smartCloud;
    /**
     * Both proxy flags come from the preferences in logon; separate proxy credentials are used
     * only when proxyAuthEnabled is true and proxyUseSameCred is false, and a 401 on login reports
     * 101 in just that case.
     */
    public boolean proxyAuthEnabled;
    public boolean proxyUseSameCred;
    /**
     * Created by createSamlSession or by relogin after a service restart; the SAML helpers here
     * call it without a null check, so they only run after one of those has created it.
     */
    public SamlLoginTask samlSession;
    /**
     * The chat service that builds and sends most content requests (messages, images, files, group
     * imports) when a reply or a retry asks for them.
     */
    public final ChatService serviceContext;
    public SametimeSession session;
    public SametimePreferences preferences;
    /**
     * The single request sender: it holds cookies, session id, nonce, running state, per-command
     * retry counts and the login, relogin and cancel flags that most methods here read.
     */
    public final STProxyRequestSender httpComm;
    /**
     * Registered in the constructor on the session's context and unregistered in shutdown with the
     * same context.
     */
    public final BroadcastReceiver avEventReceiver; // listens for AV event broadcasts
    /**
     * Set by initConvoMap and cleared by the convomap delete reply (95); while set,
     * handleLoginPoll does not start another init.
     */
    public boolean convoMapInitInProgress;
    /**
     * True after a successful convomap init; initConvoMap does nothing while it is true, so
     * callers that want a fresh init clear it first.
     */
    public boolean convoMapInitialized;
    /**
     * Counts convomap init requests; it is reset to 0 only by a successful convomap update (94),
     * and reaching 5 makes that reply call relogin.
     */
    public int convoMapRetryCount;

    /**
     * Initialize the Sametime proxy, http communications object and set the current session for information
     * to be shared across different screens
     * @param service the chat service
     * @param session the current sametime session
     */
    public SametimeProxy(final ChatService service, final SametimeSession session)
    {
        serviceContext = service;

        this.session = session;
        // All settings reads in this class go through this preferences object taken from the
        // session.
        preferences = this.session.getSettings();
        final Context context = session.getContext();

        // The cast needs the application object to be a SametimeApplication; the current activity,
        // when there is one, lets the sender show certificate dialogs, as the warning below
        // states.
        final Context appContext = ((SametimeApplication) context.getApplicationContext()).getCurrentActivity();
        if (appContext == null)
        {
            AppLogger.warning("Current activity is null. Setting up HTTPComm with non-activity context. Invalid certificate dialogs cannot be shown.");
        }

        // Falls back to the session's context when no activity is in front.
        httpComm = new STProxyRequestSender(appContext == null ? context : appContext);

        // The receiver keeps only a weak reference to this proxy, so a proxy that is gone makes
        // onReceive log and do nothing.
        avEventReceiver = new AvEventReceiver(this);
        convoMapInitInProgress = false;
        convoMapInitialized = false;
        convoMapRetryCount = 0;

        // Listens for local "AVEvent" broadcasts; shutdown unregisters it from the same session
        // context, so both calls must use session.getContext().
        LocalBroadcastManager.getInstance(context).registerReceiver(avEventReceiver, new IntentFilter("AVEvent"));
    }

    public final void requestPreferences()
    {
        AppLogger.fine("calling getPreferences");
        // GET on "preferences" tagged 106; the command 106 reply is only logged.
        // processUpdateArray calls this on the first buddylist when a separate dark-launch flag is
        // on.
        String url = buildPath("preferences");
        sendHttpCommand(HttpMethod.GET, url, 106);
    }

    public String getLtpaToken()
    {
        // Cookies come from the sender's store, so this only finds a token after a login reply has
        // set them.
        final List cookies = httpComm.getCookies();
        final String host = preferences.getServerHost();
        for (final Cookie currCookie : (List<Cookie>) cookies)
        {
            // The first cookie whose name contains "LtpaToken" and whose domain is part of the
            // server host wins. With no match, the caller gets "".
            if (currCookie.getName().contains("LtpaToken") && host.contains(currCookie.getDomain()))
            {
                // The match is by substring: a cookie domain counts when the host text contains
                // it, so a parent domain cookie also matches.
                return currCookie.getValue();
            }
        }

        // handleLoginCommand stores this result with storeAuthToken, so with no matching cookie an
        // empty token is saved.
        return "";
    }

    public void onConvoMapInitialized()
    {
        AppLogger.fine("convomap init successful, calling convomap updates");

        // State 5 is the same value handleLoginCommand uses for persistent chat, so
        // sendPresenceStatus stops taking the buddy list path.
        convoMapState = 5;
        convoMapInitialized = true;

        String url = buildPath("convomap");
        // PUT on "convomap" tagged 94; its reply either resets convoMapRetryCount or starts
        // another init, as handleCommandResult shows.
        sendHttpCommand(HttpMethod.PUT, url, 94);
    }

    public boolean isConnecting()
    {
        // The sender's disconnected flag inverted; setStatus and onResponse check the same flag
        // directly.
        return !httpComm.isDisconnected();
    }

    public boolean isSamlExpired()
    {
        // samlSession must exist; handleSamlResponse uses this to decide whether a login form
        // reply is sent to handleAuthEndpoint.
        return !samlSession.isActionResolved();
    }

    /**
     * Initialize convoMap before getting screen data.
     */
    public final void initConvoMap()
    {
        // Without this guard a second GET would go out while a previous init already succeeded;
        // onForeground and the convomap replies clear convoMapInitialized first when they want a
        // new init.
        if (!convoMapInitialized)
        {
            AppLogger.fine("calling initConvo");
            // handleLoginPoll reads this flag and skips its own init while it is set.
            convoMapInitInProgress = true;
            // Counted before the request goes out; the 94 and 96 replies compare this count with 5
            // to choose between another init and a relogin.
            convoMapRetryCount++;
            String url = buildPath("convomap");
            // GET on "convomap" tagged 93; handleConvoMapInit handles the reply.
            sendHttpCommand(HttpMethod.GET, url, 93);
        }
        else
        {
            AppLogger.fine("ConvoMap already initialized.");
        }
    }

    /**
     * Reads the login settings from the preferences and hands them to the http communications object.
     */
    public final void logon()
    {
        AppLogger.info();
        final SametimePreferences preferences = this.preferences;
        smartCloud = preferences.isCloudCommunity();
        // The certificate must be trusted unless untrusted certificates are allowed and the
        // community is not a cloud one; a cloud community with untrusted certificates allowed
        // still requires trusted ones.
        final boolean requireTrustedCert = !preferences.isAllowUntrustedCerts() || smartCloud;
        final String name = preferences.getUserName().trim();
        userName = name;
        final String password = preferences.getPassword();
        proxyAuthEnabled = preferences.isAuthProxyEnabled();
        proxyUseSameCred = preferences.isAuthProxyReuseCredentials();
        final String proxyUserName;
        final String proxyPassword;
        // The proxy gets its own credentials only when proxy auth is on and not reusing
        // credentials; in every other case, including proxy auth off, the login name and password
        // are passed as proxy credentials.
        if (proxyAuthEnabled && !proxyUseSameCred)
        {
            proxyUserName = preferences.getProxyUserName();
            proxyPassword = preferences.getProxyPassword();
        }
        else
        {
            proxyUserName = name;
            proxyPassword = password;
        }
        // A cloud community uses its server URL as stored, any other uses the URL with the port
        // appended; the bundle below still carries the plain URL and the port as separate values.
        serverUrl = smartCloud ? preferences.getActiveCommunity().getServerUrl() : preferences.getServerUrlWithPort();

        final Bundle bundle = new Bundle();
        bundle.putString("serverAddr", preferences.getActiveCommunity().getServerUrl());
        bundle.putString("portAddr", preferences.getServerPort());
        bundle.putString("photoPortAddr", String.valueOf(preferences.getActiveCommunity().getPhotoPort()));
        bundle.putString("userName", name);
        bundle.putString("password", password);
        bundle.putString("pUserName", proxyUserName);
        bundle.putString("pPassword", proxyPassword);
        bundle.putBoolean("proxyAuthEnabled", proxyAuthEnabled);
        bundle.putBoolean("proxyUseDiffCred", !proxyUseSameCred);
        bundle.putBoolean("isSmartCloud", smartCloud);
        bundle.putBoolean("requireTrustedCert", requireTrustedCert);
        bundle.putString("ipAddr", this.preferences.getIpAddress());
        // The bundle keys are the names the sender reads; this proxy is passed as the
        // HttpResponseListener whose onResponse receives the replies.
        httpComm.configure(this, bundle);
        // Queued push notices are cleared for every fresh logon, including the one in
        // recoverSession and after a data center switch.
        PushNotifier.clearQueues();
    }

    public boolean isAvSupported()
    {
        // Checks run cheapest first and each failing one logs its reason and returns false; only a
        // numeric "av.allowMobileClient" policy of 1 or more returns true.
        final int protocolVersion = this.protocolVersion;
        boolean isSupported = false;
        // protocolVersion is -1 when the login reply lacked it, so such servers always fail here.
        if (protocolVersion < 2)
        {
            AppLogger.fine("AV not supported because ProtocolVersion = \"%d\" (required = \"2\")", protocolVersion);
            return false;
        }

        if (preferences.getPolicyManager().getValues().isEmpty())
        {
            AppLogger.fine("AV not supported because policies are empty");
            return false;
        }

        if (!preferences.isWebAudioVideoFeature())
        {
            AppLogger.fine("AV not supported because SC GK WebAVOne2One policy is set to false");
            return false;
        }

        // An empty or missing policy value logs and leaves isSupported false; a value of "0" is
        // also false.
        final String enableSUT = getPolicyValue("av.allowMobileClient");
        if (TextUtils.isEmpty(enableSUT))
        {
            AppLogger.fine("getUserPolicyById is null for AV_ALLOW_MOBILE_CLIENT");
        }
        else if (Integer.valueOf(enableSUT) >= 1)
        {
            isSupported = true;
        }

        return isSupported;
    }

    public boolean isLoggedIn()
    {
        return httpComm.getLoggedOn();
    }

    public boolean hasValidCookies()
    {
        return samlSession.hasSessionCookies(httpComm.getCookies());
    }

    public final void createSamlSession()
    {
        // Replaces any earlier SAML task; the retry count for command 33 is set to 1 so that
        // relogin can fall back to retrieveDataCenter exactly once.
        samlSession = new SamlLoginTask(httpComm, serverUrl, userName);
        httpComm.setRetryCount(33, 1);
        // Starts the cloud login by asking the SAML task for the data center; -1 from it ends in
        // handleSamlError.
        retrieveDataCenter();
    }

    public void recoverSession()
    {
        AppLogger.fine("Service has restarted , recover the session by restarting logon");

        // logon must run first: it rebuilds the sender's configuration and serverUrl before the
        // saved session id is put back.
        logon();
        // Makes the next relogin build a new SAML task and makes handleRtcLogin redo
        // onLoginSuccess and the contact list fetch.
        serviceRestarted = true;

        // The key is the one handleLoginCommand writes after every successful login, so this
        // restores the last server session id.
        final String sessionId = preferences.getPreferenceValue("latsetSessionId");

        httpComm.setSessionId(sessionId);
        AppLogger.fine("Reset latest previous session id");

        //setting login state as true, otherwise isLoggedIn() would keep returning false
        httpComm.setLoggedOn(true);
        // Runs the sender's forced logout handling with false, after the login state was set so
        // isLoggedIn already returns true.
        httpComm.handleForcedLogout(false);
    }

    /**
     * Restores the foreground running state after the app was in background mode.
     */
    public void onForeground()
    {
        // Each branch below uses the state read here, so a change made elsewhere during this call
        // does not change the branch.
        final int commPriority = httpComm.getRunningState();
        AppLogger.fine("running state = %s", PRIORITY_NAMES[commPriority]);

        // After a logout nothing is sent and the state is reset to GENERAL.
        if (httpComm.getShutdown())
        {
            AppLogger.fine("No network action performed because ST has logged out; setting running state = GENERAL");
            httpComm.setRunningState(0);
        }
        else if (commPriority == 2)
        {
            AppLogger.fine("Resuming from background mode with push enabled; setting running state = PROCESSING");
            httpComm.setRunningState(1);

            stopPushNotification();

            final AvCallManager avCallManager = session.getAvCallManager();
            if (avCallManager != null)
            {
                avCallManager.onDeviceResume();
            }
        }
        else if (commPriority == 3)
        {
            AppLogger.fine("Resuming from background mode with push enabled; setting running state = GENERAL");
            httpComm.setRunningState(0);

            STNotificationManager.getInstance().refreshOngoingStatus();

            //This code to correctly set the status, otherwise status will keep away.
            setStatus(preferences.getStatus());

            if (isConvoMapEnabled())
            {
                convoMapInitialized = false;
                initConvoMap();
            }
        }
        else
        {
            AppLogger.fine("No action performed because running state = %s", PRIORITY_NAMES[commPriority]);
        }
    }

    public void onBackground()
    {
        // Push support is read from the session each time, so a push disabled by a server error is
        // seen on the next background entry.
        final int commPriority = httpComm.getRunningState();
        final boolean enablePushNotification = session.isPushEnabled();
        AppLogger.fine("running state = %s, Push Notification supported = %b", PRIORITY_NAMES[commPriority], enablePushNotification);

        // After a logout only the state is reset to GENERAL and nothing is sent.
        if (httpComm.getShutdown())
        {
            AppLogger.fine("No network action performed because sametime has logged out; setting running state = GENERAL");
            httpComm.setRunningState(0);
        }
        else if (commPriority != 0 && commPriority != 3)
        {
            AppLogger.fine("No action performed because running state = %s", PRIORITY_NAMES[commPriority]);
        }
        else if (enablePushNotification)
        {
            AppLogger.fine("Enter background mode with push enabled; setting running state = PROCESSING");
            httpComm.setRunningState(1);

            startPushNotification();
        }
        else if (!session.getState().isOffline())
        {
            AppLogger.fine("Enter background mode with push disabled; setting running state = BACKGROUND_NO_PUSH");
            httpComm.setRunningState(3);

            STNotificationManager.getInstance().refreshOngoingStatus();

            setStatus(preferences.getEffectiveStatus());

            final AvCallManager avCallManager = session.getAvCallManager();
            if (avCallManager != null)
            {
                avCallManager.onDeviceBackground();
            }
        }
        else
        {
            AppLogger.fine("No action performed because user is offline");
        }
    }

    public void stopPresenceUpdates()
    {
        // presencePaused true means updates are already paused. This DELETE is sent only when
        // they are running and a convomap state or buddylist exists.
        if (!presencePaused && isLoggedIn() && (getConvoMapState() >= 0 || buddyListRetrieved))
        {
            final String url = buildPath("presence/status");
            // DELETE on presence/status tagged 52; its reply sets presencePaused, and a failure is
            // retried through handleCommandError, which calls this method again.
            sendHttpCommand(HttpMethod.DELETE, url, 52);
        }
        else
        {
            AppLogger.fine("No action performed, BuddyListRetrieved = %b", buddyListRetrieved);
        }
    }

    public final void resetPushNotification()
    {
        AppLogger.info("Reset Push Notification");
        // Same RTCServlet user URL and form values as the RTC login, but tagged 73 so the reply
        // goes to handlePushCommand, which stores the new nonce and returns to GENERAL.
        final String url = buildPath("RTCServlet/" + httpComm.getSessionId() + "/user");
        sendHttpCommandWithParams(HttpMethod.POST, url, 73, buildLoginParams(loginName));
    }

    public final void retrieveBuddyList()
    {
        if (isLoggedIn())
        {
            // Same buddy list URL as requestContactList but tagged 55; its reply runs
            // handleBuddyListResult, where only command 11 starts polling.
            final String url = buildPath("buddylist?isWatchList=true&isWatchLocation=true");
            sendHttpCommand(HttpMethod.GET, url, 55);
        }
    }

    public final void startSamlLogin()
    {
        // A new request object is made on every call; the command 100 reply later asks this object
        // to extract the identity provider URL from the response text.
        samlResponder = new SamlLoginRequest(httpComm, serverUrl, userName);
        samlResponder.startSamlLogin();
    }

    public void refreshSamlIfNeeded()
    {
        // -1 from the federated login is the failure case; handleSamlError(null) then shuts the
        // proxy down and reports the fault's error code.
        if (samlSession.loginFederated() == -1)
        {
            handleSamlError(null);
        }
    }

    public void sendPresenceUpdate()
    {
        // Only a paused presence is resumed, and only while logged in.
        if (presencePaused && isLoggedIn())
        {
            final String url = buildPath("presence/status");
            sendHttpCommand(HttpMethod.POST, url, 53);
            // The flag is cleared as soon as the POST is queued, so a second call before the reply
            // does not send another one.
            presencePaused = false;
        }
    }

    public void fetchPendingMessages()
    {
        // Servers at protocol version 4 or higher skip the pending data chain entirely.
        if (protocolVersion < 4)
        {
            if (httpComm.getShutdown())
            {
                AppLogger.fine("No network action performed because ST has logged out");
            }
            else
            {
                // Starts the chain 75, 76, 77 and, when AV is supported, 78; dispatchNextCommand
                // sends each next step after a successful reply.
                dispatchCommand(75);
            }
        }
    }

    public void requestContactList()
    {
        if (isLoggedIn())
        {
            AppLogger.info("Retrieving contact list from server.");
            final String url = buildPath("buddylist?isWatchList=true&isWatchLocation=true");
            // Tagged 11, so a successful reply starts the RTC poll and the presence users request
            // in handleBuddyListResult.
            sendHttpCommand(HttpMethod.GET, url, 11);
        }
    }

    public final void retrieveDataCenter()
    {
        // -1 from the SAML task ends the login with handleSamlError(null).
        if (samlSession.requestUserInfo() == -1)
        {
            handleSamlError(null);
        }
    }

    public final void refreshCookies()
    {
        if (samlSession.postSamlResponse() == -1)
        {
            handleSamlError(null);
        }
    }

    public boolean isConvoMapEnabled()
    {
        // True only when the dark-launch flag is on, the service reports server version 5 or
        // higher and the community is not a cloud one.
        if (SametimeApplication.getDarkLaunchConfig().isEnabled("sametime10"))
        {
            final ChatService service = serviceContext;
            if (service != null && service.getServerVersion() >= 5 && !smartCloud)
            {
                return true;
            }
        }

        return false;
    }

    public void reportLoginRequired()
    {
        // Result 12 is the same code a plain 401 on login reports.
        session.notifyResult(12);
    }

    public void logout(final boolean forceLogout)
    {
        AppLogger.fine("isForceLogout = %b", forceLogout);
        // The stored token is cleared in the sender and in the account before anything is sent.
        storeAuthToken("");
        // The convomap DELETE (95) is queued only when this proxy's session is still the current
        // one.
        if (isConvoMapEnabled())
        {
            if (!isSessionValid())
            {
                AppLogger.fine("No valid session, cannot call CONVOMAP_DELETE");
            }
            else
            {
                final String url = buildPath("convomap");
                sendHttpCommand(HttpMethod.DELETE, url, 95);
            }
        }
        // Runs after the DELETE is queued, with the caller's force flag passed on.
        httpComm.logout(forceLogout);
    }

    /**
     * Sends the updated status to the server.
     */
    public void sendStatusIfLoggedIn()
    {
        final int runningState = httpComm.getRunningState();

        // Status is not sent in PROCESSING or BACKGROUND_PUSH; in GENERAL and BACKGROUND_NO_PUSH
        // it is sent when logged in.
        if (runningState != 2 && runningState != 1)
        {
            if (isLoggedIn())
            {
                setStatus(preferences.getStatus());
            }
        }
        else
        {
            AppLogger.fine("Status not send because running state = %s", PRIORITY_NAMES[runningState]);
        }
    }

    public void login(final boolean reloadSettings)
    {
        // Callers that need the settings read again pass true, as the login retry in
        // handleCommandError does; the push start error path passes false and keeps the current
        // configuration.
        if (reloadSettings)
        {
            logon();
        }

        // Cloud communities always take the SAML session path; other servers use the SAML flow
        // only when the session asks for it and no SAML login is pending, and log in directly
        // otherwise.
        if (smartCloud)
        {
            createSamlSession();
        }
        else if (session.getLoginFlow() == ChatListenerBase.LoginFlow.SAML_FLOW && !session.isSamlPending())
        {
            startSamlLogin();
        }
        else
        {
            doLogin();
        }
    }

    public final void doLogin()
    {
        final SametimePreferences preferences = this.preferences;
        // The untrusted certificate setting is refreshed before each login attempt.
        preferences.refreshUntrustedCertSetting();

        // When serverUrl contains either listed host, no login request is sent and result 2 is
        // reported instead.
        if (!serverUrl.contains("chatproxy.example") && !serverUrl.contains("203.0.113.10"))
        {
            final int savedStatus = preferences.getStatus();
            final String statusString = preferences.getStatusText(savedStatus);
            final String registrationId = FcmRegistry.getInstance().getRegistrationId(session.getContext());
            // The login request carries the endpoint code from getEndpointForLogin, the stored
            // status and its text, and the push registration id.
            httpComm.logon(getEndpointForLogin(), savedStatus, statusString, registrationId);

            final String userName = preferences.getUserName();

            // A retry count of 0 for command 1 marks a first attempt, which logs the full login
            // settings; later attempts log only a short warning.
            if (httpComm.getRetryCount(1) == 0)
            {
                final StringBuilder sb = new StringBuilder(200);
                sb.append("Logging into ").append(serverUrl)
                    .append("\n\tUser name = ").append(userName)
                    .append("\n\tSave password = ").append(preferences.isSavePassword())
                    .append("\n\tAllow untrusted = ").append(preferences.isAllowUntrustedCerts())
                    .append("\n\tPhoto port = ").append(String.valueOf(preferences.getActiveCommunity().getPhotoPort()));

                if (SametimeApplication.getDarkLaunchConfig().isEnabled("hasAV"))
                {
                    sb.append("\n\tAV enabled = ").append(CommunityProxy.avStatusName(preferences.getAvEnableStatus()));
                }

                AppLogger.info(sb.toString());
            }
            else
            {
                AppLogger.warning("Retrying login...");
            }

            AppLogger.fine("mServerUrl: %s, userName: %s", serverUrl, userName);
            // Cleared so that the next buddylist update after this login is not treated as a
            // duplicate.
            buddyListRetrieved = false;
            return;
        }

        session.notifyResult(2);
    }

    public final void sendPresenceStatus(final boolean onlyRtcpoll)
    {
        if (isLoggedIn())
        {
            final int convoMapState = getConvoMapState();
            // With convoMapState 0 the buddy list is fetched instead of posting presence; both
            // requests are tagged 54 in that case.
            if (convoMapState == 0)
            {
                final String url = buildPath("buddylist?isWatchList=true&isWatchLocation=true");
                sendHttpCommand(HttpMethod.GET, url, 54);
            }
            else
            {
                final String url = buildPath("presence/status");
                // Tag 74 is used only for onlyRtcpoll, whose reply runs fetchPendingMessages; tag
                // 54 otherwise.
                sendHttpCommand(HttpMethod.POST, url, onlyRtcpoll ? 74 : 54);
            }
        }
        else
        {
            AppLogger.fine("No action performed because Logon = %b", isLoggedIn());
        }
    }

    public final void startPushNotification()
    {
        AppLogger.info("Start Push Notification");
        // Nothing is sent when this proxy's session is no longer current.
        if (isSessionValid())
        {
            final String registrationId = FcmRegistry.getInstance().getRegistrationId(session.getContext());
            // The effective status is sent, the same one onBackground sets without push.
            final int status = preferences.getEffectiveStatus();
            final String statusText = preferences.getStatusText(status);
            // Remaining background duration in milliseconds from the preferences, sent as the
            // "duration" value.
            final long duration = preferences.getBackgroundRemainDurationMs();

            final NameValuePair[] params = {
                    new BasicNameValuePair("status", String.valueOf(status)),
                    new BasicNameValuePair("statusMessage", statusText),
                    new BasicNameValuePair("duration", String.valueOf(duration))
                    };

            // The registration id is part of the path and the values go in the query string; the
            // log line below builds the same URL without the id.
            final String url = buildUrlWithParams("user/connect/state/" + registrationId, params);

            AppLogger.fine("POST %s", buildUrlWithParams("user/connect/state/", params));
            // Tagged 71; the reply goes to handlePushCommand and a failure to the push start case
            // of handleCommandError.
            httpComm.sendCommand(HttpMethod.POST, url, 71, null, null);
        }
    }

    public void sendStatusMessage(final String statusText)
    {
        final int runningState = httpComm.getRunningState();

        // Same running-state rule as sendStatusIfLoggedIn: skipped in PROCESSING and
        // BACKGROUND_PUSH.
        if (runningState != 2 && runningState != 1)
        {
            if (isLoggedIn())
            {
                httpComm.sendStatusMessage(statusText);
            }
        }
        else
        {
            AppLogger.fine("No action performed because running state = %s", PRIORITY_NAMES[runningState]);
        }
    }

    public final void stopPushNotification()
    {
        AppLogger.info("Stop Push Notification");
        if (isSessionValid())
        {
            final String registrationId = FcmRegistry.getInstance().getRegistrationId(session.getContext());
            // Uses the stored status, whereas startPushNotification sends the effective status.
            final int status = preferences.getStatus();

            final NameValuePair[] params = {
                    new BasicNameValuePair("status", String.valueOf(status)),
                    new BasicNameValuePair("statusMessage", preferences.getStatusText(status))
                    };

            final String url = buildUrlWithParams("user/connect/state/" + registrationId, params);

            AppLogger.fine("DELETE %s", buildUrlWithParams("user/connect/state/", params));
            // DELETE tagged 72; the reply leaves push mode and sends the RTC reset when the state
            // is not GENERAL.
            sendHttpCommand(HttpMethod.DELETE, url, 72);
        }
    }

    /**
     * Sets the current online status.
     * @param status the status code
     */
    public void setStatus(final int status)
    {
        // Requires both a logged-in sender and one not marked disconnected.
        if (isLoggedIn() && !httpComm.isDisconnected())
        {
            final String text = preferences.getStatusText(status);

            // For status 2 this builds serverUrl + "/stwebapi/user/status?status=2&statusMessage="
            // followed by the encoded status text.
            final String url = buildUrlWithParams("user/status", new NameValuePair[]{
                    new BasicNameValuePair("status", String.valueOf(status)),
                    new BasicNameValuePair("statusMessage", text)
            });
            // Tagged 31; a success resumes presence and sets poll timeout 30 when the screen is
            // on, and a failure resends the status through sendStatusIfLoggedIn.
            sendHttpCommand(HttpMethod.POST, url, 31);
        }
    }

    /**
     * Moves the server url to the data center of the current SAML endpoint, if they differ.
     */
    public final void switchDataCenter()
    {
        // The prefixes are matched as plain substrings of both URLs.
        final String[] datacenters = {"na.", "ap.", "ce."};
        // Endpoint 0 is the first entry of the list handleDataCenterResponse just stored.
        final String newUrl = samlSession.getEndpoint(0);
        String serverdc = null;
        String endpointDC = null;
        // When a URL contains more than one prefix, the last one in this list wins.
        for (final String dataCenter : datacenters)
        {
            if (serverUrl.contains(dataCenter))
            {
                serverdc = dataCenter;
            }
            if (newUrl.contains(dataCenter))
            {
                endpointDC = dataCenter;
            }
        }

        // For example, a serverUrl with "na." and an endpoint with "ap." has "na." replaced by
        // "ap.", is saved, and logon reruns. Nothing changes when either has no known prefix or
        // when both prefixes match.
        if (serverdc != null && endpointDC != null && !serverdc.equals(endpointDC))
        {
            // The server URL takes the endpoint's prefix, the new host is saved in the
            // preferences, and logon then reconfigures the sender with it.
            serverUrl = HtmlUtils.replaceAll(serverUrl, serverdc, endpointDC);
            preferences.setServerHost(serverUrl);
            logon();
        }
    }

    public final void notifyError(final int errorCode)
    {
        if (isLoggedIn())
        {
            // The watch list ids come as one string; its length decides which of the two branches
            // runs.
            final String idlist = session.getConversations().getWatchListIds();
            // An empty watch list sends nothing; a relogin then restarts polling here, as the
            // reply to 34 would.
            if (idlist.length() > 0)
            {
                // Callers pass 34, the relogin command, as the code sent with the ids.
                serviceContext.sendPresenceUsers(errorCode, idlist);
            }
            else if (httpComm.getInRelogin())
            {
                // Polling restarts and the relogin flag is cleared here, because no presence reply
                // will come to do it.
                startRtcPoll();
                httpComm.setInRelogin(false);
            }
        }
    }

    public void handleSamlResponse(final String responseText)
    {
        // A "Fault" text wins over every other check; the remaining checks are tried in order and
        // the first match decides.
        if (responseText.contains("Fault"))
        {
            handleSamlError(responseText);
        }
        else if (hasValidCookies())
        {
            refreshSamlIfNeeded();
        }
        else if (checkSamlResponse(responseText))
        {
            refreshSamlIfNeeded();
        }
        else if (isSamlResponseValid(responseText) && isSamlExpired())
        {
            handleAuthEndpoint(responseText);
        }
        else
        {
            // Anything else reports result 12.
            reportLoginRequired();
        }
    }

    public boolean checkSamlResponse(final String samlResponse)
    {
        // Returns whatever the SAML task's form parser reports; true sends handleSamlResponse to
        // refreshSamlIfNeeded.
        return samlSession.parseSamlForm(samlResponse);
    }

    @Override
    public String getEndpointForLogin()
    {
        // "5202" is chosen only with the convomap dark-launch flag on and a non-cloud community,
        // otherwise "5179"; a serverUrl containing "webchat.stage" overrides both with "5295".
        final String code = SametimeApplication.getDarkLaunchConfig().isEnabled("sametime10") && !smartCloud ? "5202" : "5179";
        final String serverUrl = this.serverUrl;
        return serverUrl != null && serverUrl.contains("webchat.stage") ? "5295" : code;
    }

    public void handleAuthEndpoint(final String endpointResponse)
    {
        final SametimePreferences pref = SametimePreferences.getInstance();
        // Marked as retrieved before parsing, so the flag is set even when the reply cannot be
        // parsed.
        pref.setAuthEndPointRetrieved(true);
        String advAuthFormRequest;

        try
        {
            // A reply that is not JSON or lacks "AuthEndpointInfo" leaves the url null and falls
            // through to basic auth.
            final JSONObject authInfo = new JSONObject(endpointResponse).optJSONObject("AuthEndpointInfo");
            advAuthFormRequest = authInfo != null ? authInfo.optString("url") : null;
        }
        catch (final JSONException e)
        {
            e.printStackTrace();
            advAuthFormRequest = null;
        }

        // Only a url containing "authType=advancedForm" takes the advanced form path: the
        // preference is set and result 311 is reported with the stripped endpoint.
        if (!TextUtils.isEmpty(advAuthFormRequest) && advAuthFormRequest.contains("authType=advancedForm"))
        {
            final String advAuthEndpoint = UrlUtils.stripAuthType(advAuthFormRequest);
            pref.setAuthEndpointAdvancedForm(true);
            handleSamlAuthResult(311, advAuthEndpoint);
            return;
        }

        // Everything else is basic auth, and the preference records that.
        pref.setAuthEndpointAdvancedForm(false);
        // -1 is a failure handled by handleSamlError; -2 reports result 310, which
        // handleSamlAuthResult logs as needing a password; any other value reports nothing here.
        final int returnCode = samlSession.loginWithBasicAuth(endpointResponse);
        if (returnCode == -1)
        {
            handleSamlError(null);
        }
        else if (returnCode == -2)
        {
            handleSamlAuthResult(310, null);
        }
    }

    public void setToken(final String token)
    {
        httpComm.setToken(token);
    }

    public void setServerUrl(final String serverUrl)
    {
        this.serverUrl = serverUrl;
    }

    /**
     * Stores the token in the http communications object and in the user's account.
     */
    public final void storeAuthToken(final String token)
    {
        final SametimePreferences pref = SametimePreferences.getInstance();
        final AccountHelper accountHelper = AccountHelper.getInstance();
        final String accountName = pref.getUserName();
        // The sender gets the token even when no account exists for the user name.
        httpComm.setToken(token);
        final Account account = accountHelper.getAccount(accountName);
        if (account != null)
        {
            // Account user data under this key keeps the token with the account; logout calls this
            // with "" to clear it.
            accountHelper.setUserData(account, "com.ibm.android.sametime.token", token);
        }
    }

    public final void registerIm()
    {
        // ConferenceController gets this proxy as its callback each time; shutdown sets it back to
        // null.
        ConferenceController.setProxy(this);

        if (AvCallUtils.supportsAudioCalls())
        {
            // Sent only when the device supports audio calls; a failure retries this method
            // through handleCommandError.
            final String url = buildPath("conference?registerim=true");
            sendHttpCommand(HttpMethod.GET, url, 58);
        }
    }

    public void cancelLogin()
    {
        httpComm.cancelLogin();
    }

    public final boolean isSessionValid()
    {
        // True only when a current session exists, this proxy has one, and they are the same
        // object; replies and requests from a proxy whose session was replaced are dropped on this
        // check.
        final SametimeSession current = SametimeSession.getCurrent();
        if (current != null)
        {
            final SametimeSession session = this.session;
            if (session != null)
            {
                if (current != session)
                {
                    AppLogger.severe("SametimeSession mismatch");
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    public void shutdown()
    {
        AppLogger.info();
        final SametimeSession session = this.session;
        if (session != null)
        {
            // Unregistered from the same context the constructor used.
            LocalBroadcastManager.getInstance(session.getContext()).unregisterReceiver(avEventReceiver);
        }

        ConferenceController.setProxy((ConferenceCallback) null);

        // The sender is cleaned up before its pending requests are cancelled; handleSamlError, a
        // successful command 32 and a cancelled login of command 1 or 2 all end here.
        httpComm.cleanup();
        httpComm.cancelPending();
    }

    public final void startRtcPoll()
    {
        // The state is read once and decides both the push schedule and, through pollRtc, whether
        // a poll is sent.
        final int runningState = httpComm.getRunningState();
        AppLogger.fine("running state = %s, push notification supported: %b", PRIORITY_NAMES[runningState], session.isPushEnabled());
        try
        {
            // A scheduled push is cancelled when the state is anything but GENERAL; with none
            // scheduled, one is scheduled only in GENERAL or PROCESSING.
            if (AppUtils.isPushScheduled())
            {
                if (runningState != 0)
                {
                    AppUtils.cancelPushSchedule();
                }
            }
            else if (runningState != 3 && runningState != 2)
            {
                AppUtils.schedulePush(false);
            }
        }
        catch (final Exception e)
        {
            // Failures of the scheduling calls are only logged so that the poll below is still
            // issued.
            AppLogger.fine(e, "Got exception");
        }
        pollRtc();
    }

    public final void pollRtc()
    {
        // An invalid session stops the poll chain, since every poll reply calls startRtcPoll
        // again.
        if (!isSessionValid())
        {
            AppLogger.fine("App Restarted for some reason, stop polls, turn off notification");
        }
        else if (httpComm.getRunningState() == 2)
        {
            AppLogger.fine("RTC Poll not send because running state = BACKGROUND_PUSH");
        }
        else
        {
            httpComm.startRtcPoll();
        }
    }

    /**
     * Refresh the logon to the server, either through the SAML session or a plain relogin.
     */
    public final void relogin()
    {
        // Status and its text are read up front for the non-cloud relogin.
        final int status = preferences.getStatus();
        final String statusText = preferences.getStatusText(status);

        // After a service restart the SAML task is rebuilt and the command 33 retry count is set
        // to 1, as in createSamlSession.
        if (serviceRestarted)
        {
            httpComm.setRetryCount(33, 1);
            this.samlSession = new SamlLoginTask(httpComm, serverUrl, userName);
        }

        // Cloud relogin: valid session cookies only need refreshCookies; otherwise, during a
        // relogin with one retry left, that retry is used up and the data center is requested
        // again; with no retry left, result -1 is reported. Example: after a restart the count is
        // 1, so the first pass requests the data center and a second pass reports -1.
        if (smartCloud)
        {
            final List sessionCookies = httpComm.getCookies();
            AppLogger.fine("SmartCloud doRelogin retry=%d", httpComm.getRetryCount(33));
            final SamlHelper samlSession = this.samlSession;
            if (samlSession != null && samlSession.hasSessionCookies(sessionCookies))
            {
                AppLogger.fine("SmartCloud doRelogin with validCookies");
                refreshCookies();
            }
            else if (httpComm.getInRelogin() && httpComm.getRetryCount(33) > 0)
            {
                AppLogger.fine("SmartCloud doRelogin retrieveDataCenter");
                httpComm.setRetryCount(33, 0);
                retrieveDataCenter();
            }
            else
            {
                session.notifyResult(-1);
            }
        }
        else
        {
            // Non-cloud servers relogin through the sender with the same endpoint code as the
            // first login.
            httpComm.reLogin(getEndpointForLogin(), status, statusText);
        }
    }

    public final void requestPresenceUsers()
    {
        AppLogger.info();
        if (isLoggedIn() && !httpComm.getShutdown())
        {
            // Builds "presence?users=" plus the encoded user name; POST tagged 82, retried up to
            // the limit of 3 in handleCommandError.
            final String url = buildQueryUrl("presence", "users", preferences.getUserName());
            sendHttpCommand(HttpMethod.POST, url, 82);
        }
        else
        {
            AppLogger.fine("No action performed, Logon = %b, IsReleased = %b", isLoggedIn(), httpComm.getShutdown());
        }
    }

    public final void handleLogout()
    {
        // Marks the sender logged off and the online status -1; used for a forced logout and when
        // the push stop, reset or poll retries run out.
        httpComm.setLoggedOn(false);
        session.setOnlineStatus(-1);
    }

    public final void checkSamlCookies()
    {
        // The cookies are only refreshed when the SAML task sees session cookies; otherwise
        // nothing happens.
        if (samlSession.hasSessionCookies(httpComm.getCookies()))
        {
            refreshCookies();
        }
    }

    public int getConvoMapState()
    {
        return convoMapState;
    }

    public int getRunningState()
    {
        final int runningState = httpComm.getRunningState();
        // The state name is logged on every call.
        AppLogger.fine("running state = %s", PRIORITY_NAMES[runningState]);
        return runningState;
    }

    public HashMap getSettingsMap()
    {
        // Maps each device type to its id; when two devices share a type, the later one in the
        // list wins.
        final HashMap settingsMap = new HashMap<>();
        final List deviceInfos = session.getChatManager().getDevices();

        if (deviceInfos != null)
        {
            for (final CommunityProxy.DeviceInfo device : (List<CommunityProxy.DeviceInfo>) deviceInfos)
            {
                settingsMap.put(device.type, device.id);
            }
        }

        return settingsMap;
    }

    /**
     * Parses out the server version.
     * @param version the version string reported at login
     * @return the server version id, 0 if no version was reported
     */
    public static int parseServerVersion(final String version)
    {
        // A missing version yields 0, which makes sendPresenceStatus use the buddy list path.
        if (version == null)
        {
            // we must be talking to version 8.5.2 or earlier
            return 0;
        }

        // Substring checks for the two listed builds give 1.
        if (version.contains("8.5.2.1") || version.contains("8.5.2 IFR 1"))
        {
            return 1;
        }
        else if (version.contains("STSU9.0.0_201305") || version.contains("STSU9.0.0_201304"))
        {
            return 3;
        }
        else if (Pattern.matches("^([S][C][\\d]+(\\.+[\\d]+\\_)+([S][T][S][U]+\\_)+(((20)[\\d][\\d])+(0[1-9]|1[012])+(0[1-9]|[12][0-9]|3[01])+\\.)+(([01]?[0-9]|2[0-3])+[0-5][0-9]))", version) ||
                Pattern.matches("^([S][T][3][0]+(\\.+[\\d]+\\_)+([S][T][M][P]+\\_)+(((20)[\\d][\\d])+(0[1-9]|1[012])+(0[1-9]|[12][0-9]|3[01])+\\.)+(([01]?[0-9]|2[0-3])+[0-5][0-9]))", version))
        {
            return 2;
        }
        // Any other non-null string, including an empty one, gives 4.
        return 4;
    }

    @Override
    public boolean isSutEnabled()
    {
        final SametimeSession session = this.session;
        // False when this proxy has no session.
        return session != null && session.isSutEnabled();
    }

    @Override
    public String getSessionUser()
    {
        final SametimeSession session = this.session;
        // The id of the session's state, or null without a session.
        return session != null ? session.getState().getId() : null;
    }

    /**
     * Handles the data center response: updates the SAML endpoints and continues the SAML login.
     */
    public void handleDataCenterResponse(final String responseText)
    {
        // The index is reset before the new endpoints are stored, so switchDataCenter and the auth
        // endpoint request start from endpoint 0.
        samlSession.setEndpointIndex(0);
        final String[] uri = samlSession.parseDestinationDomains(responseText);
        samlSession.setEndpoints(uri);
        // Only a parsed endpoint list can move the server to another data center.
        if (uri != null)
        {
            switchDataCenter();
        }

        // With session cookies the cookies are refreshed; otherwise the auth endpoint is
        // requested, and -1 from that call ends in handleSamlError.
        if (samlSession.hasSessionCookies(httpComm.getCookies()))
        {
            refreshCookies();
        }
        else if (samlSession.requestAuthEndpoint() == -1)
        {
            handleSamlError(null);
        }
    }

    /**
     * Requests one of the pending data items (messages, announcements, invitations, AV invitation).
     */
    public final void dispatchCommand(final int commandId)
    {
        AppLogger.fine("cmd = %s", ServiceCommands.describeCommand(commandId));
        final String url;
        // Only ids 75 to 78 build a URL; any other id returns without sending.
        switch (commandId)
        {
            case 75:
                AppLogger.fine("Retrieve pending messages");
                // Pending messages are queried as "chat?userId=" plus the encoded userName.
                url = buildQueryUrl("chat", "userId", userName);
                break;

            case 76:
                AppLogger.fine("Retrieve pending announcements");
                url = buildPath("user/alerts");
                break;

            case 77:
                AppLogger.fine("Retrieve pending invitations");
                url = buildPath("nway/invitation");
                break;

            case 78:
                AppLogger.fine("Retrieve pending AV invitation");
                url = buildPath("conference/invite");
                break;

            default:
                return;
        }

        // The GET keeps the same command id, so the reply reaches handlePushResponse and a failure
        // is retried under that id.
        sendHttpCommand(HttpMethod.GET, url, commandId);
    }

    @Override
    public boolean isSipTrunkingAllowed()
    {
        // Only the exact value "1" allows it; a missing policy is false.
        return "1".equals(getPolicyValue("av.allowSIPTrunking"));
    }

    // Passes the login response to the SAML session
    public final void handleLoginResponse(final String jsonResponse)
    {
        // The stored status and its text are passed to the SAML verification along with the
        // endpoint code and loginName.
        final int savedStatus = preferences.getStatus();
        final String statusString = preferences.getStatusText(savedStatus);
        final String endpoint = getEndpointForLogin();

        // -1 is the failure case and ends in handleSamlError(null).
        if (samlSession.verifySamlResponse(jsonResponse, endpoint, loginName, savedStatus, statusString) == -1)
        {
            handleSamlError(null);
        }
    }

    public void handleSamlError(final String errorMessage)
    {
        // The fault is parsed from the text before shutdown; internal failures pass null and still
        // get a code from FaultResponse.
        final FaultResponse fault = new FaultResponse(errorMessage);
        // Shutting down first cancels pending requests and unregisters the AV receiver before the
        // error is reported.
        shutdown();
        final int errorCode = fault.getErrorCode();
        AppLogger.fine("SAML Authentcation errorCode %d", errorCode);
        session.notifyResult(errorCode);
    }

    public final List buildLoginParams(final String name)
    {
        // Two form values: userName and a "method" of "put"; the RTC login and push reset send
        // them with POST.
        final List params = new ArrayList<>();
        params.add(new BasicNameValuePair("userName", name));
        params.add(new BasicNameValuePair("method", "put"));
        return params;
    }

    public String getPolicyValue(final String key)
    {
        // Policy values come from the policy manager filled by importPolicies on login and on
        // policy updates.
        return preferences.getPolicyManager().getValue(key);
    }

    /**
     * Returns the protocol version reported at login.
     */
    @Override
    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * Dispatches the next command, based on the last completed command in the pending data retrieve chain.
     * @param previousCommand the last complete command in the chain of pending data retrieves
     */
    public final void dispatchNextCommand(final int previousCommand)
    {
        AppLogger.fine("previousCommand = %s", ServiceCommands.describeCommand(previousCommand));
        // Each successful step sends the next one: 75 then 76 then 77, and after 77 the AV
        // invitation (78) only when isAvSupported is true; 78 and any other id end the chain.
        switch (previousCommand)
        {
            case 75:
                dispatchCommand(76);
                return;
            case 76:
                dispatchCommand(77);
                return;
            case 77:
                if (isAvSupported())
                {
                    dispatchCommand(78);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public String getSoftphoneDevice()
    {
        // Returns the first device id stored under the "SOFTPHONE_DEVICE" type, or null when there
        // is none.
        for (final Map.Entry entry : (Set<Map.Entry>) getSettingsMap().entrySet())
        {
            if ("SOFTPHONE_DEVICE".equals(entry.getKey()))
            {
                return (String) entry.getValue();
            }
        }
        return null;
    }

    public void onChatHistoryRequest(final HistoryRequest request)
    {
        // Chat history is only requested when the convomap is enabled.
        if (!isConvoMapEnabled())
        {
            return;
        }

        if (!isSessionValid())
        {
            AppLogger.fine("App Restarted for some reason,stop calling chat history");
        }
        else if (buddyListRetrieved && session.getSessionState() != 4)
        {
            final String url = buildUrlWithParams("history", request.toParams());
            // Tagged 98, whose reply needs no further processing; the history entries arrive later
            // as chatHistory updates in the poll.
            httpComm.sendCommand(HttpMethod.GET, url, 98, null, null);
        }
    }

    public void handleErrorCommand(final String responseText, final int responseCode)
    {
        // A 200 reply without "Fault" goes on to the SAML verification of the login response.
        if (responseCode == 200 && !responseText.contains("Fault"))
        {
            handleLoginResponse(responseText);
        }
        else
        {
            // During a relogin with a command 33 retry left, the retry is used up and the data
            // center is requested again; the error is then reported through handleSamlError as in
            // every other failure.
            if (httpComm.getInRelogin() && httpComm.getRetryCount(33) > 0)
            {
                httpComm.setRetryCount(33, 0);
                retrieveDataCenter();
            }

            handleSamlError(responseText);
        }
    }

    @Override
    public String getSamlResponse()
    {
        // Null when no SAML task exists.
        final SamlLoginTask samlSession = this.samlSession;
        return samlSession != null ? samlSession.getSamlResponse() : null;
    }

    public final void handleImageUpload(final String subCommand, final JSONObject json)
    {
        // Only the "upload" subcommand with status "complete" continues the image send, passing
        // the image and requestId values, each null when absent.
        if ("upload".equals(subCommand) && json.optString("status").equals("complete"))
        {
            serviceContext.sendGroupImageStart(json.optString("image", null), json.optString("requestId", null));
        }
        else
        {
            AppLogger.fine("image upload failed");
        }
    }

    @Override
    public boolean isSmartCloud()
    {
        return smartCloud;
    }

    @Override
    public synchronized void onResponse(final HttpReturn response)
    {
        // Replies that arrive after the sender was marked disconnected are dropped without
        // logging.
        if (httpComm.isDisconnected())
        {
            return;
        }

        AppLogger.fine("response = %s", response);

        if (!isSessionValid())
        {
            AppLogger.fine("SametimeSession is null, return from httpResponse");
            return;
        }

        AppLogger.fine("logon = %b, inRelogin = %b, running state = %s", isLoggedIn(), httpComm.getInRelogin(),
                PRIORITY_NAMES[httpComm.getRunningState()]);

        final int commandId = response.getCommand();

        // A cancelled login consumes the flag, shuts down for the login commands 1 and 2, reports
        // -4 and marks the sender logged off; the reply itself is ignored.
        if (httpComm.getLoginCancelled())
        {
            httpComm.setLoginCancelled(false);

            if (commandId == 1 || commandId == 2)
            {
                shutdown();
            }

            session.getChatManager().notifyResult(-4);
            httpComm.setLoggedOn(false);

            return;
        }

        // Replies without content are failures; the branches below pick a reaction, and the error
        // handling after them can run as well.
        if (!response.hasContent())
        {
            AppLogger.fine("Got no content");
            final int error = response.getError();

            // && binds tighter than ||, so error -3 always qualifies and error -4 only outside a
            // cloud community; command 100 is excluded. The retry count is set to 20 for those
            // cases.
            if (commandId != 100 && (error == -3 || error == -4 && !smartCloud))
            {
                httpComm.setRetryCount(commandId, 20);
            }
            else if (smartCloud && commandId == 85)
            {
                handleCommandError(response);
            }
            else if (error == -2)
            {
                session.notifyResult(-1);
            }
            else if (commandId == 100)
            {
                session.notifyResultWithMessage(312, "false");
            }

            // Runs in addition to the branch above whenever logged in, and for command 32 even
            // when not.
            if (isLoggedIn() || commandId == 32)
            {
                handleCommandError(response);
            }

            // A data center request without content ends the SAML login.
            if (commandId == 83)
            {
                handleSamlError(null);
            }

            return;
        }

        // A 503 with content is treated as a failure while logged in, and its retry count is kept.
        if (response.getStatus() == 503 && isLoggedIn())
        {
            AppLogger.fine("Retry command due to 503 status");
            handleCommandError(response);
            return;
        }

        // Any reply with content resets that command's retry count, so later failures count from
        // zero again.
        httpComm.setRetryCount(commandId, 0);

        // Photo replies carry the contact id as the user object and raw bytes as data; they are
        // not parsed as text.
        if (commandId == 36)
        {
            final Object object = response.getUserObject();
            if (object instanceof String)
            {
                final byte[] data = response.getBytes();
                if (data != null)
                {
                    session.getConversations().setIconData((String) object, data);
                }
                else
                {
                    AppLogger.fine("(CHAT_PHOTO_CMD) Did not receive data for photo");
                }
            }
            else
            {
                AppLogger.fine("(CHAT_PHOTO_CMD) Did not receive contactId for photo");
            }
            return;
        }

        // Chat history images need a JSONObject callback as user object; the bytes are Base64
        // encoded with flag 0 and saved before the chat list is told.
        if (commandId == 99)
        {
            final Object object = response.getUserObject();
            if (object instanceof JSONObject)
            {
                final byte[] data = response.getBytes();
                if (data != null)
                {
                    final String base64 = Base64.encodeToString(data, 0);
                    session.getChatListManager().onImageReceived(BitmapUtils.saveEncodedImage(base64), (JSONObject) object);
                }
                else
                {
                    AppLogger.fine("(RETRIEVE_CHAT_HISTORY_IMAGE) Did not receive data for photo");
                }
            }
            else
            {
                AppLogger.fine("(RETRIEVE_CHAT_HISTORY_IMAGE) Did not receive JSONObject for photo");
            }
            return;
        }

        // Same handling as 99, but the saved image goes to the service manager.
        if (commandId == 105)
        {
            final Object object = response.getUserObject();
            if (object instanceof JSONObject)
            {
                final byte[] data = response.getBytes();
                if (data != null)
                {
                    final String base64 = Base64.encodeToString(data, 0);
                    session.getServiceManager().handleImageTextReceived(BitmapUtils.saveEncodedImage(base64), (JSONObject) object);
                }
                else
                {
                    AppLogger.fine("(RETRIEVE_CHAT_HISTORY_IMAGE_CLOUD) Did not receive data for photo");
                }
            }
            else
            {
                AppLogger.fine("(RETRIEVE_CHAT_HISTORY_IMAGE_CLOUD) Did not receive JSONObject for photo");
            }
            return;
        }

        // Everything else is text and goes through parseResponse.
        final String responseText = response.getText();

        if (responseText == null)
        {
            AppLogger.fine("got invalid content data");
        }
        else
        {
            parseResponse(response, responseText);
        }
    }

    public final void handlePushCommand(final int commandId, final int statusCode, final JSONObject json, final int returnCode, final int error) throws JSONException
    {
        final int runningState = httpComm.getRunningState();
        // The state name is only used for logging; the state value decides the branches.
        final String stateName = PRIORITY_NAMES[runningState];

        if (commandId == 71)
        {
            AppLogger.fine("PUSH_NOTIFICATION_START_CMD running state = %s", stateName);
            // returnCode 11 makes the push start rerun the login without reloading settings and
            // marks it as a relogin after error for handleSamlToken.
            if (returnCode == 11)
            {
                AppLogger.fine("PUSH_NOTIFICATION_START_CMD return code 11 - Logging in again ");
                reloginAfterError = true;
                login(false);
            }
            else if (statusCode == 200 && error == 0)
            {
                if (runningState != 2)
                {
                    if (isConvoMapEnabled())
                    {
                        final String url = buildPath("convomap");
                        sendHttpCommand(HttpMethod.DELETE, url, 95);
                    }
                    AppLogger.fine("PUSH_NOTIFICATION_START_CMD enter push mode, setting running state = BACKGROUND_PUSH");
                    httpComm.setRunningState(2);
                    session.onConnectionStateChanged(4);
                    AppUtils.enterPushMode();
                }
                else
                {
                    AppLogger.fine("PUSH_NOTIFICATION_START_CMD did nothing because running state = STATE_BACKGROUND_PUSH");
                }
            }
            else
            {
                AppLogger.fine("PUSH_NOTIFICATION_START_CMD got unexpected http response from server: httpStatus = %d, error = %d", statusCode, error);

                // if push is not enabled on the server, disable here
                if (statusCode == 500)
                {
                    session.disablePush("Push Notification disabled (server error 500)");
                }

                AppLogger.fine("PUSH_NOTIFICATION_START_CMD setting running state = BACKGROUND_NO_PUSH");
                httpComm.setRunningState(3);

                STNotificationManager.getInstance().refreshOngoingStatus();

                setStatus(preferences.getEffectiveStatus());

                PushNotifier.addNotice(2);
                startRtcPoll();
            }
        }
        else if (commandId == 72)
        {
            AppLogger.fine("PUSH_NOTIFICATION_STOP_CMD running state = %s", stateName);
            // In GENERAL there is nothing to undo; otherwise push mode is left and the RTC reset
            // (73) is sent to get a new nonce.
            if (runningState != 0)
            {
                AppUtils.leavePushMode();
                resetPushNotification();
            }
            else
            {
                AppLogger.fine("PUSH_NOTIFICATION_STOP_CMD did nothing because running state = GENERAL");
            }
        }
        else if (commandId == 73)
        {
            AppLogger.fine("PUSH_NOTIFICATION_RTC_RESET_CMD running state = %s", stateName);

            // A reset reply without JSON changes nothing and the state stays as it was.
            if (json != null)
            {
                final String nonce = json.getString("Rtc4web-Nonce");
                httpComm.setNonce(nonce);
                AppLogger.fine("PUSH_NOTIFICATION_RTC_RESET_CMD setting running state = GENERAL");
                httpComm.setRunningState(0);
                session.onConnectionStateChanged(3);

                startRtcPoll();
                // onlyRtcpoll=true sends command 74 when presence is posted. Its response runs
                // fetchPendingMessages to fetch pending messages.
                sendPresenceStatus(true);
            }
            else
            {
                AppLogger.fine("PUSH_NOTIFICATION_RTC_RESET_CMD did nothing because json was null");
            }
        }
        else if (commandId == 74)
        {
            // Command 74 is the presence post sent with onlyRtcpoll; its reply starts the pending
            // data chain when the protocol version is below 4.
            fetchPendingMessages();
        }
    }

    @Override
    public HashMap getOptions()
    {
        // Returns the policy manager's map as is.
        return preferences.getPolicyManager().getValues();
    }

    public final void handleUserCommand(final String subCommand, final JSONObject json)
    {
        // Only the "info" subcommand is handled, compared without case.
        if (subCommand.equalsIgnoreCase("info"))
        {
            final String userId = json.optString("userId");
            final JSONArray jsonARY = json.optJSONArray("info");
            final int error = json.optInt("error");

            // The info is applied only with error 0 and an "info" array present.
            if (error == 0 && userId != null && jsonARY != null)
            {
                final BuddyListManager manager = session.getConversations();
                final Person contact = manager.getContact(userId);

                // Info for a contact the buddy list manager does not know is dropped.
                if (contact != null)
                {
                    try
                    {
                        // The info is imported into the contact and listeners are told through
                        // notifyContactRemoved; any failure there is logged and ignored.
                        contact.importPersons(jsonARY);
                        manager.notifyContactRemoved(contact);
                    }
                    catch (final Exception e)
                    {
                        AppLogger.fine("%s importing userInfo, ignore", e.toString());
                    }
                }
            }
            else
            {
                AppLogger.fine("error = %d getting user info for %s", error, userId);
            }
        }
        else
        {
            AppLogger.fine("ignored command=user subcommand=%s", subCommand);
        }
    }

    /**
     * Builds complete server path.
     */
    public final String buildPath(final String path)
    {
        // For "convomap" this yields serverUrl + "/stwebapi/convomap"; 50 is only the initial
        // builder capacity.
        return buildBaseUrl(50, path).toString();
    }

    public void setSmartCloud(final boolean smartCloud)
    {
        this.smartCloud = smartCloud;
    }

    @Override
    public void refreshSAMLResponse()
    {
        AppLogger.fine("refreshSAMLResponse Requested");
        // The refresh runs only while the session is logged in and a SAML task exists.
        if (session.isLoggedIn())
        {
            if (samlSession != null)
            {
                AppLogger.fine("refreshing saml response");
                refreshSamlIfNeeded();
            }
        }
        else
        {
            AppLogger.fine("ignoring refresh SAMLToken request..Community is not loggedIn");
        }
    }

    /**
     * Handles errors that may have happened during the communications with the server.
     * The retry count is read to determine what actions to take (such as retry the command).
     * @param response the failed response
     */
    public final void handleCommandError(final HttpReturn response)
    {
        final int commandId = response.getCommand();
        final int statusCode = response.getStatus();
        final String commandName = ServiceCommands.describeCommand(commandId);
        // The count is read before any handling; the RTC poll case compares this earlier value
        // even after incrementing it.
        final int retries = httpComm.getRetryCount(commandId);
        AppLogger.fine("command = %s, retries = %d", commandName, retries);

        final Object object = response.getUserObject();

        switch (commandId)
        {
            // Login failure: a 503 reports 1 without retrying; while retryCommand(1, 10, 500)
            // allows it, the login is rerun with settings reloaded unless cancelled; after that,
            // 401 reports 101 for separate proxy credentials or 12 otherwise, 495 reports 102, and
            // anything else reports 10, the last two also marking the sender logged off.
            case 1:
                AppLogger.fine("login status = %d", statusCode);

                if (statusCode == 503)
                {
                    session.notifyResult(1);
                    AppLogger.warning("login failed due to service not available error from server");
                }
                else if (httpComm.retryCommand(commandId, 10, 500))
                {
                    if (!httpComm.getLoginCancelled())
                    {
                        login(true);
                    }
                }
                else if (statusCode == 401)
                {
                    if (proxyAuthEnabled && !proxyUseSameCred)
                    {
                        session.notifyResult(101); // proxy authentication failure
                    }
                    else
                    {
                        session.notifyResult(12);
                    }
                }
                else if (statusCode == 495)
                {
                    httpComm.setLoggedOn(false);
                    session.notifyResult(102);
                }
                else
                {
                    httpComm.setLoggedOn(false);
                    session.notifyResult(10);
                    AppLogger.warning("Could not connect to the server after numerous retries, general connection error.");
                }
                break;

            // The RTC login retry resends the same POST with loginName; when retries run out, 10
            // is reported.
            case 2:
                if (httpComm.retryCommand(commandId, 10, 500))
                {
                    final String url = buildPath("RTCServlet/" + httpComm.getSessionId() + "/user");
                    sendHttpCommandWithParams(HttpMethod.POST, url, 2, buildLoginParams(loginName));
                }
                else
                {
                    session.notifyResult(10);
                }
                break;

            // Commands 3 and 4 terminate the long poll while retries allow, then fall back to
            // logoff.
            case 3:
            case 4:
                if (httpComm.retryCommand(commandId, 2, 500))
                {
                    httpComm.terminateLongPoll();
                }
                else
                {
                    httpComm.logoff();
                }
                break;

            // Command 5 calls logoff while retryCommand allows it and relogin after that.
            case 5:
                if (httpComm.retryCommand(commandId, 2, 500))
                {
                    httpComm.logoff();
                }
                else
                {
                    relogin();
                }
                break;

            // A contact list fetch is retried by requestContactList; once retries run out the
            // buddy list manager gets status 10.
            case 11:
                if (httpComm.retryCommand(commandId, 10, 500))
                {
                    requestContactList();
                }
                else
                {
                    session.getConversations().notifyStatus(10);
                }
                break;

            case 12: // RTC poll
                if (!isLoggedIn())
                {
                    break;
                }

                // the poll has failed several times, set away
                if (retries > 3)
                {
                    session.onConnectionStateChanged(2);
                    presencePaused = false;
                }

                // The warning is logged only once per run of failures, when the earlier count is
                // exactly 1.
                if (retries == 1)
                {
                    AppLogger.warning("Connection problem, retrying Sametime polls...");
                }

                AppLogger.fine("RTCPOLL_CMD failed, retrying - wait...");
                httpComm.incrementRetryCount(commandId);

                // Once the count exceeds 20 with a nonzero status, a 495 logs out, reports 102 and
                // stops polling; any other status sleeps 5000 ms on this thread before polling
                // again. Status 0 polls again at once.
                if (statusCode != 0 && httpComm.getRetryCount(commandId) > 20)
                {
                    if (statusCode == 495)
                    {
                        logout(false);
                        session.notifyResult(102);
                        break;
                    }
                    AppLogger.fine("RTCPOLL_CMD pausing 5s before retrying poll");
                    SystemClock.sleep(5000L);
                }
                startRtcPoll();
                break;

            // The user object is the group id string; retries request the group import again, and
            // when they run out the contact request failure is reported for that id.
            case 17:
                if (object instanceof String)
                {
                    if (httpComm.retryCommand(commandId, 20, 0))
                    {
                        serviceContext.requestGroupImport((String) object, false);
                    }
                    else
                    {
                        session.getConversations().onContactRequestFailed((String) object);
                    }
                }
                break;

            // The public group count is requested again only while retries allow; nothing is
            // reported when they run out.
            case 18:
                if (object instanceof String && httpComm.retryCommand(commandId, 20, 0))
                {
                    serviceContext.getPublicGroupCount((String) object);
                }
                break;

            // The first two array elements are resent through sendMessageTo; the flag is true only
            // for command 62. Arrays with fewer than two elements are not retried.
            case 22:
            case 62:
                if (object instanceof String[])
                {
                    final String[] msgarr = (String[]) object;
                    if (msgarr.length > 1 && httpComm.retryCommand(commandId, 20, 500))
                    {
                        serviceContext.sendMessageTo(msgarr[0], msgarr[1], commandId == 62);
                    }
                }
                break;

            // Only a two-element array is resent, its second element parsed as a boolean.
            case 23:
                if (object instanceof String[] && httpComm.retryCommand(commandId, 20, 500))
                {
                    final String[] data = (String[]) object;
                    if (data.length == 2)
                    {
                        serviceContext.sendTypingToUser(data[0], Boolean.valueOf(data[1]));
                    }
                }
                break;

            // With the screen off, the status is resent only while retryCommand(31, 1, 500) allows
            // it; with the screen on, retryCommand is not called and the status is always resent.
            case 31:
                if (!ScreenMonitor.getInstance().isScreenOn() && !httpComm.retryCommand(commandId, 1, 500))
                {
                    break;
                }

                sendStatusIfLoggedIn();
                break;

            // Command 32 calls logoff while retries allow and shuts down when they run out.
            case 32:
                if (httpComm.retryCommand(commandId, 2, 500))
                {
                    httpComm.logoff();
                    break;
                }
                shutdown();
                break;

            // The relogin gets a retry limit of Integer.MAX_VALUE and a 2000 argument; while
            // allowed, the relogin flag is cleared and the forced logout handling runs with false.
            case 33:
                if (httpComm.retryCommand(commandId, Integer.MAX_VALUE, 2000))
                {
                    httpComm.setInRelogin(false);
                    httpComm.handleForcedLogout(false);
                }
                break;

            // Same limit for command 34; while allowed, notifyError resends the presence users for
            // the watch list or restarts polling.
            case 34:
                if (httpComm.retryCommand(commandId, Integer.MAX_VALUE, 2000))
                {
                    notifyError(34);
                }
                break;

            // Photo downloads are not retried; the in-progress mark for the contact id is cleared.
            case 36:
                if (object instanceof String)
                {
                    session.getConversations().clearPhotoDownloadInProgress((String) object);
                }
                break;

            // 41, 42 and 43 each resend their own image step (start, data, end) through the chat
            // service; 42 passes 600 instead of 500.
            case 41:
                if (object instanceof String && httpComm.retryCommand(commandId, 20, 500))
                {
                    serviceContext.sendImageStart((String) object);
                }
                break;

            case 42:
                if (object instanceof String && httpComm.retryCommand(commandId, 20, 600))
                {
                    serviceContext.sendImageData((String) object);
                }
                break;

            case 43:
                if (object instanceof String && httpComm.retryCommand(commandId, 20, 500))
                {
                    serviceContext.sendImageEnd((String) object);
                }
                break;

            // Presence pause and resume retry by calling the same methods, which check
            // presencePaused again before sending.
            case 52:
                if (httpComm.retryCommand(commandId, 20, 500))
                {
                    stopPresenceUpdates();
                }
                break;

            case 53:
                if (httpComm.retryCommand(commandId, 20, 500))
                {
                    sendPresenceUpdate();
                }
                break;

            case 58:
                if (httpComm.retryCommand(commandId, 20, 0))
                {
                    registerIm();
                }
                break;

            // Push start is retried up to the limit of 5; when retries run out and the session is
            // valid, the code falls back to BACKGROUND_NO_PUSH with the effective status, notice 1
            // and polling.
            case 71: // push notification start
                if (httpComm.retryCommand(commandId, 5, 0))
                {
                    startPushNotification();
                    break;
                }

                AppLogger.severe("Cannot enable push notifications, expired max retries");

                if (isSessionValid())
                {
                    httpComm.setRunningState(3);
                    STNotificationManager.getInstance().refreshOngoingStatus();
                    setStatus(preferences.getEffectiveStatus());
                    PushNotifier.addNotice(1);
                    startRtcPoll();
                }
                break;

            // When push stop retries run out, the state returns to GENERAL, push mode is left and
            // the session is marked logged off.
            case 72: // push notification stop
                if (httpComm.retryCommand(commandId, 5, 0))
                {
                    stopPushNotification();
                    break;
                }
                httpComm.setRunningState(0);
                AppUtils.leavePushMode();
                handleLogout();
                break;

            // Push reset and push poll failures past 5 retries both end in handleLogout.
            case 73: // push notification RTC reset
                if (httpComm.retryCommand(commandId, 5, 0))
                {
                    resetPushNotification();
                    break;
                }
                handleLogout();
                break;

            case 74: // push notification RTC poll
                if (httpComm.retryCommand(commandId, 5, 0))
                {
                    sendPresenceStatus(true);
                    break;
                }
                handleLogout();
                break;

            // Pending data requests resend the same command while retries allow; when they run
            // out, the chain simply stops.
            case 75:
            case 76:
            case 77:
            case 78:
                if (httpComm.retryCommand(commandId, 5, 0))
                {
                    dispatchCommand(commandId);
                }
                break;

            // The presence users request retries through requestPresenceUsers, which checks login
            // and shutdown again.
            case 82:
                if (httpComm.retryCommand(commandId, 3, 0))
                {
                    requestPresenceUsers();
                }
                break;

            // Only a 401 is reported, as result 12; other failures of 85 are not retried.
            case 85:
                if (statusCode == 401)
                {
                    session.notifyResult(12);
                }
                break;

            default:
                // AV commands
                if (commandId >= 1400 && commandId <= 1484)
                {
                    if (retries < 20 && AvCallbackHandler.processHttpCmd(commandId))
                    {
                        httpComm.incrementRetryCount(commandId);
                    }
                }
                else
                {
                    AppLogger.fine("unhandled command: %s", commandName);
                }
                break;
        }
    }

    /**
     * Parses the JSON response text and dispatches it to the command handlers.
     * @param response the response to process
     * @param responseText the response text
     */
    public final void parseResponse(final HttpReturn response, final String responseText)
    {
        final int commandId = response.getCommand();
        final String commandName = ServiceCommands.describeCommand(commandId);
        final int responseLen = responseText.length();
        int error = 0;
        int returnCode = 0;

        JSONObject json = null;

        // An empty text leaves json null and both codes 0, so it is handled like a successful
        // reply without data.
        if (responseLen > 0)
        {
            final long start = System.currentTimeMillis();
            try
            {
                json = new JSONObject(responseText);
                AppLogger.fine("parsed JSON (%d chars) for command %s in %d ms",
                        responseLen, commandName, System.currentTimeMillis() - start);

                returnCode = json.optInt("returnCode");
                error = json.optInt("error");
            }
            catch (final Exception e)
            {
                // Unparseable text is also handled as success with null json; handlers that need
                // the JSON then do nothing or throw into the catch below.
                returnCode = 0;
                error = 0;
                AppLogger.fine("%s parsing JSON (%d chars) for command %s in %d ms",
                        e, responseLen, commandName, System.currentTimeMillis() - start);
            }
        }

        AppLogger.fine("command = %s, JSON return code = %d", commandName, returnCode);

        if (error != 0)
        {
            AppLogger.fine("got error = %s", ServiceCommands.getErrorMessage(error));
        }

        // Full response text is logged only for a nonzero error or a returnCode other than 0 and
        // 200.
        if (error != 0 || (returnCode != 0 && returnCode != 200))
        {
            AppLogger.fine("response: %s", responseText);
        }

        // only force the relogin if error=11 and not at the login stage
        if (error == 11 && commandId != 76 && commandId < 100
                && commandId != 1 && commandId != 2 && !httpComm.getInRelogin())
        {
            AppLogger.fine("Going to relogin due to error 11 for command %s", commandName);
            // The queue stays paused until handleRtcLogin resumes it after the new RTC login.
            httpComm.setQueuePaused(true);
            httpComm.setInRelogin(false);
            // Makes the coming relogin rebuild the SAML task and redo login success in
            // handleRtcLogin.
            serviceRestarted = true;
            // give the service some time before the relogin
            SystemClock.sleep(900L);
            httpComm.handleForcedLogout(true);
            return;
        }

        try
        {
            // Exceptions from any handler end up here; only the login (1) and the RTC poll (12)
            // get a recovery, others are logged.
            handleCommandResult(response, responseText, json, returnCode, error);
            AppLogger.fine("done with: %s", commandName);
        }
        catch (final Exception e)
        {
            AppLogger.fine(e, "Got exception for command: %s", commandName);
            // notify a failure if we were trying to log in
            if (commandId == 1)
            {
                // A failed login reply marks the sender logged off and reports -1.
                httpComm.setLoggedOn(false);
                session.notifyResult(-1);
                AppLogger.severe("Sametime login failure due to exception " + e);
            }
            else if (commandId == 12)
            {
                AppLogger.fine("got exception in RTC4WEB thread, re-issue poll");
                // A poll reply that threw still restarts polling, so the poll chain does not stop.
                startRtcPoll();
            }
        }
    }

    public final void handleCommandResult(final HttpReturn response, final String responseText, final JSONObject json, final int returnCode, final int error)
            throws JSONException
    {
        final int commandId = response.getCommand();
        final int statusCode = response.getStatus();
        final Object object = response.getUserObject();
        // Null when the user object is not a String; the image cases below pass it on as is.
        final String objectStr = (object instanceof String) ? (String) object : null;

        switch (commandId)
        {
            case 1:
            case 33:
                // First login (1) and relogin (33) share one handler, which keys a few steps on
                // the command.
                handleLoginCommand(commandId, statusCode, json, returnCode, error);
                break;

            case 2:
                handleRtcLogin(json, error);
                break;

            case 3:
            case 4:
                httpComm.logoff();
                break;

            case 5:
                relogin();
                break;

            // Image steps chain: the 44 reply starts the send (41), the 41 reply sends the data
            // (42), and the 42 reply sends the end (43).
            case 41:
                serviceContext.sendImageData(objectStr);
                break;

            case 42:
                serviceContext.sendImageEnd(objectStr);
                break;

            case 44:
                serviceContext.sendImageStart(objectStr);
                break;

            case 100:
                // On success the identity provider URL is extracted by samlResponder, which
                // startSamlLogin must have created, and reported with 312; any other reply reports
                // -1.
                if (statusCode == 200 && !responseText.contains("Fault"))
                {
                    final String token = samlResponder.extractIdpUrl(responseText);
                    session.notifyResultWithMessage(312, token);
                    break;
                }
                session.notifyResult(-1);
                break;

            case 106:
                AppLogger.fine("STProxy.handleCommandResponse GET_PREFERENCES v11");
                break;

            // The reply confirms the pause; presencePaused stays false until it arrives.
            case 52:
                presencePaused = true;
                break;

            case 53:
                presencePaused = false;
                // With convoMapState 0, a resumed presence is followed by a buddy list fetch (55).
                if (getConvoMapState() == 0)
                {
                    retrieveBuddyList();
                }
                break;

            case 11:
            case 55:
                handleBuddyListResult(commandId, error);
                break;

            // Polling starts first, then the full buddy list is fetched as command 11 and the
            // request time is recorded.
            case 56:
                startRtcPoll();
                buddyListRequestTime = System.currentTimeMillis();
                final String url = buildPath("buddylist?isWatchList=false&isWatchLocation=false");
                sendHttpCommand(HttpMethod.GET, url, 11);
                break;

            case 12:
                handleLoginPoll(statusCode, responseText, json);
                break;

            // Only search errors are handled: a Pair user object gives the search id and whether
            // it was the last page; without a Pair, a null id and false are passed on.
            case 13:
            {
                String searchId = null;
                if (error != 0)
                {
                    final boolean wasLast;
                    if (object instanceof Pair)
                    {
                        final Pair pair = (Pair) object;
                        searchId = String.valueOf(pair.first);
                        wasLast = Boolean.parseBoolean(String.valueOf(pair.second));
                    }
                    else
                    {
                        wasLast = false;
                    }
                    SearchCache.getInstance().handleError(searchId, wasLast);
                }
                break;
            }

            // These replies need no processing beyond the retry count reset in onResponse.
            case 14:
            case 16:
            case 18:
            case 35:
            case 81:
            case 82:
            case 92:
            case 97:
            case 98:
                // no further processing needed
                break;

            // On success the buddy list manager gets a call with no group and no person.
            case 15:
                if (error == 0)
                {
                    session.getConversations().addContactToGroup((Group) null, (Person) null);
                }
                break;

            // A nonzero error or returnCode marks the contact request for that id as failed.
            case 17:
                if ((error != 0 || returnCode != 0) && objectStr != null)
                {
                    session.getConversations().onContactRequestFailed(objectStr);
                }
                break;

            // With the screen on, a status change also resumes presence and sets poll timeout 30;
            // handleLoginPoll sets 60 after 1500 seconds with the screen off.
            case 31:
                if (ScreenMonitor.getInstance().isScreenOn())
                {
                    sendPresenceUpdate();
                    httpComm.setPollTimeout(30);
                }
                break;

            case 32:
                shutdown();
                break;

            // Ends the relogin by restarting polls, as notifyError does when the watch list is
            // empty.
            case 34:
                if (httpComm.getInRelogin())
                {
                    startRtcPoll();
                    httpComm.setInRelogin(false);
                }
                break;

            case 71:
            case 72:
            case 73:
            case 74:
                handlePushCommand(commandId, statusCode, json, returnCode, error);
                break;

            case 75:
            case 76:
            case 77:
            case 78:
                handlePushResponse(commandId, statusCode, error);
                break;

            // A 200 without "Fault" continues with the data center response; anything else ends
            // the SAML login.
            case 83:
                if (statusCode == 200 && !responseText.contains("Fault"))
                {
                    handleDataCenterResponse(responseText);
                    break;
                }
                handleSamlError(responseText);
                break;

            // After a failed auth endpoint request, the next endpoint is tried while a current
            // endpoint exists and the index is below 4; after that the SAML login fails.
            case 84:
                if (statusCode == 200 && !responseText.contains("Fault"))
                {
                    handleAuthEndpoint(responseText);
                    break;
                }
                if (samlSession.getCurrentEndpoint() != null && samlSession.getEndpointIndex() < 4)
                {
                    samlSession.retryAuthEndpoint();
                    break;
                }
                handleSamlError(responseText);
                break;

            // A 401 reports 12; every other status goes through handleSamlResponse, including
            // non-200 ones.
            case 85:
                if (statusCode == 401)
                {
                    session.notifyResult(12);
                    break;
                }
                handleSamlResponse(responseText);
                break;

            case 86:
                handleErrorCommand(responseText, statusCode);
                break;

            // Without "Fault" only the cookies are checked; with it the SAML login fails.
            case 87:
                if (!responseText.contains("Fault"))
                {
                    checkSamlCookies();
                    break;
                }
                handleSamlError(responseText);
                break;

            case 88:
                handleSamlToken(responseText, statusCode);
                break;

            // The upload reply text and the String[] user object go to the chat service to start
            // the upload.
            case 89:
                if (object instanceof String[])
                {
                    serviceContext.uploadFile(responseText, (String[]) object);
                }
                break;

            case 90:
                session.getServiceManager().saveIncomingFile(responseText, object);
                break;

            // The "fileId" from the reply and the String[] user object send the next chunk; a
            // non-JSON reply skips it.
            case 91:
                if (json != null && object instanceof String[])
                {
                    serviceContext.uploadFileChunk(json.getString("fileId"), (String[]) object);
                }
                break;

            case 93: // convomap init
                handleConvoMapInit(statusCode, responseText, returnCode);
                break;

            case 94: // convomap updates
                // && binds tighter than ||, so any non-200 status re-inits, and a 200 with an
                // error re-inits only below 5 attempts. Example: status 200, error 3 and 2
                // attempts re-inits; with 5 attempts the next check runs a relogin unless login
                // was cancelled; below 5 attempts with no error the count resets to 0.
                if (convoMapRetryCount < 5 && error != 0 || statusCode != 200)
                {
                    AppLogger.fine("convomap update failed, retry %d, attempt convomap init again", convoMapRetryCount);
                    convoMapInitialized = false;
                    initConvoMap();
                    break;
                }
                if (convoMapRetryCount == 5)
                {
                    if (!httpComm.getLoginCancelled())
                    {
                        relogin();
                    }
                    break;
                }
                convoMapRetryCount = 0;
                AppLogger.fine("CONVOMAP_UPDATES enabled, no need to recall initConvo");
                break;

            case 95: // convomap delete
                // The delete reply clears both convomap flags and the open count, so the next poll
                // or foreground can init again.
                convoMapInitialized = false;
                convoMapInitInProgress = false;
                session.getServiceManager().resetOpenCount();
                break;

            case 96:
                // Same condition as the update reply, but without the relogin after 5 attempts.
                if (convoMapRetryCount < 5 && error != 0 || statusCode != 200)
                {
                    AppLogger.fine("convomap read status failed, attempt convomap init again");
                    convoMapInitialized = false;
                    initConvoMap();
                }
                break;

            default:
                // AV commands
                if (commandId >= 1400 && commandId <= 1484)
                {
                    // AV replies go to the AV handler with the error code; other unhandled ids are
                    // only logged.
                    AvCallbackHandler.handleHttpCmdCallback(commandId, error);
                    break;
                }
                AppLogger.fine("not handled: %s", ServiceCommands.describeCommand(commandId));
                break;
        }
    }

    public static void removeFirstKey(final JSONObject json)
    {
        // The iterator must yield a key, or next throws NoSuchElementException; processUpdates
        // calls this only on an object that has an "update" key.
        final Iterator<String> keys = json.keys();
        keys.next();
        keys.remove();
    }

    /**
     * Handles error commands sent to the STProxy; only force logout is handled.
     */
    public final void handleErrorCommandSession(final String subCommand, final String listSessionID)
    {
        // Only the "connect" subcommand is a forced logout; other error subcommands are logged and
        // ignored.
        if ("connect".equals(subCommand))
        {
            AppLogger.fine("Got a force logout event while InRelogin = %b, InReloginAndIgnoreForcedLogout = %b ",
                    httpComm.getInRelogin(), httpComm.getIgnoreForcedLogout());

            // During a relogin that ignores forced logout, the event is dropped.
            if (httpComm.getInRelogin() && httpComm.getIgnoreForcedLogout())
            {
                AppLogger.fine("Do not report force logout via UI since in middle of relogin and force logout is set to be ignored");
            }
            else if (listSessionID != null && httpComm.getSessionId() != null)
            {
                if (listSessionID.contentEquals(httpComm.getSessionId()))
                {
                    AppLogger.fine("force logout, session id matches current session");
                    handleLogout();
                }
                else
                {
                    AppLogger.fine(" no force logout since different session id");
                }
            }
            else
            {
                AppLogger.fine("force logout, one of session ids null");
                handleLogout();
            }
        }
        else
        {
            AppLogger.fine("ignored command=error subcommand=%s", subCommand);
        }
    }

    /**
     * Handles call commands, which are currently limited to retrieving the list of devices.
     */
    public final void handleCallCommand(final String command, final JSONObject json)
    {
        // Only "GETdevices" is handled: the "value" field is a JSON array encoded as a string.
        if ("GETdevices".equals(command))
        {
            try
            {
                final JSONArray deviceArray = new JSONArray(json.getString("value"));
                for (int i = 0; i < deviceArray.length(); ++i)
                {
                    final JSONObject obj = deviceArray.getJSONObject(i);
                    // A missing name, number or id throws and stops the loop; devices added before
                    // that stay in the chat manager.
                    final String name = obj.getString("Device_Name");
                    final String number = obj.getString("Device_Number");
                    final String type = obj.getString("Device_Id");

                    AppLogger.fine("name = %s, number = %s", name, number);
                    // Stored as type, number, name; getSettingsMap later keys these by type.
                    session.getChatManager().addDevice(type, number, name);
                }
                // if the user has a softphone device, pass the devices on
                if (!TextUtils.isEmpty(getSoftphoneDevice()))
                {
                    // The device JSON goes to the AV handler only when a softphone device is among
                    // the stored devices.
                    AvCallbackHandler.handleCallback("call", command, json);
                }
            }
            catch (final JSONException e)
            {
                AppLogger.fine("Could not convert to JSONArray: %s", json);
            }
        }
    }

    public void handleSamlToken(final String responseText, final int samlResponseCode)
    {
        // A 200 reply without "Fault" is a fresh token; anything else fails the SAML login.
        if (samlResponseCode == 200 && !responseText.contains("Fault"))
        {
            // A session that is already logged in, and not recovering from a push start error,
            // only sends AV event 172; otherwise the flag is cleared and the login request goes
            // out.
            if (!reloginAfterError && session.isLoggedIn())
            {
                AppLogger.fine("Community Already Connected. Only Notify about fresh SAML Token");
                AvEventSender.getInstance().sendAvEvent(session.getContext(), 172, null);
            }
            else
            {
                reloginAfterError = false;
                doLogin();
            }
        }
        else
        {
            handleSamlError(responseText);
        }
    }

    public final void handleConvoMapInit(final int statusCode, final String responseText, final int returnCode)
    {
        // A returnCode 500 relogins while retryCommand(93, 10, 500) allows it and login is not
        // cancelled; when retries run out, the checks below run instead.
        if (returnCode == 500 && httpComm.retryCommand(93, 10, 500))
        {
            AppLogger.fine("ConvoMap init failed due to: %s", responseText);
            if (!httpComm.getLoginCancelled())
            {
                relogin();
            }
        }
        else if (statusCode != 200 && !responseText.contains("ConvoMap already initialized"))
        {
            convoMapInitialized = false;
            AppLogger.fine("Convomap is not initialized");
            convoMapState = 4;
        }
        else
        {
            // A 200 reply or an already-initialized message both count as success: state 5 and the
            // update PUT.
            onConvoMapInitialized();
        }
    }

    public final void handleSamlAuthResult(final int samlResponseCode, final String serviceUrl)
    {
        // 310 is logged as needing a password and any other code as the advanced form login; both
        // are reported with the service URL, null for 310.
        if (samlResponseCode == 310)
        {
            AppLogger.fine("SAML Authentcation %d - need to request password", samlResponseCode);
        }
        else
        {
            AppLogger.fine("SAML Authentcation %d - need to handle advanced form login", samlResponseCode);
        }
        session.notifyResultWithMessage(samlResponseCode, serviceUrl);
    }

    public boolean isSamlResponseValid(final String responseText)
    {
        // Non-null from the form parser means the text holds a form with the "UserName" and
        // "Password" fields; the text is turned into bytes with the default charset.
        return FormParser.parse(new ByteArrayInputStream(responseText.getBytes()), null,
                        new String[]{"UserName"}, new String[]{"Password"}) != null;
    }

    public final void handleLoginCommand(final int command, final int status, final JSONObject json, final int returnCode, final int error)
            throws JSONException
    {
        // Error 4 during a token login retries with relogin; any other error reports that error
        // code, and only the first login (1) is also marked logged off.
        if (error != 0)
        {
            if (error == 4 && httpComm.getTokenLogin())
            {
                relogin();
            }
            else
            {
                if (command == 1)
                {
                    httpComm.setLoggedOn(false);
                }

                session.notifyResult(error);
            }
        }
        else if (status == 200 && (returnCode == 0 || returnCode == 200))
        {
            if (json != null)
            {
                // The session id is stored in the sender first, since the RTC login URL below is
                // built from it.
                httpComm.setSessionId(json.optString("sessionid"));

                // store latest session id into the preferences
                preferences.setStringValue("latsetSessionId", json.optString("sessionid"));
                loginName = json.optString("loginName");
                // The sender gets the same login name, in the form it calls encoded.
                httpComm.setEncodedUserName(json.optString("loginName"));

                final String serverVersionTx = json.optString("version", null);
                // This is -1 when absent. isAvSupported then returns false (it needs 2), and
                // fetchPendingMessages still fetches pending messages (it runs below 4).
                this.protocolVersion = json.optInt("protocolVersion", -1);
                // Policies are imported before the persistent chat check below reads them.
                preferences.importPolicies(json);
                session.getChatManager().parseCommunityValue(json);

                // Persistent chat with the convomap dark-launch flag sets state 5; otherwise the
                // version string decides.
                if (preferences.getPolicyManager().isPersistentChatEnabled() && SametimeApplication.getDarkLaunchConfig().isEnabled("sametime10"))
                {
                    convoMapState = 5;
                }
                else
                {
                    convoMapState = parseServerVersion(serverVersionTx);
                }

                final int protocolVersion = this.protocolVersion;
                AppLogger.fine("login JSON:\n\tlogin name = %s\n\tproxy version = %s\n\tproxy version id = %s\n\tprotocol version = %s",
                        loginName,
                        serverVersionTx != null ? serverVersionTx : "(must be 8.5.2 or earlier)",
                        convoMapState,
                        protocolVersion != -1 ? String.valueOf(protocolVersion) : "(must be 8.5.2 or earlier)");

                // The cookie token found by getLtpaToken, or "", is saved to the sender and the
                // account.
                storeAuthToken(getLtpaToken());

                // Only a first login updates the "SUTEnabled" policy, to "true" or "false"; a
                // relogin (33) keeps the earlier value.
                if (command != 33)
                {
                    boolean telephonyOn;

                    if (json.has("telephony"))
                    {
                        telephonyOn = json.getBoolean("telephony");
                        AppLogger.fine("telephony = %b", telephonyOn);
                    }
                    else
                    {
                        AppLogger.fine("No telephony attribute");
                        telephonyOn = false;
                    }

                    preferences.getPolicyManager().putValue("SUTEnabled", String.valueOf(telephonyOn));
                }

                // The "person" object and its id, status and statusMessage are required; a missing
                // one throws, and parseResponse then fails the login for command 1.
                final JSONObject person = json.getJSONObject("person");
                personId = person.getString("id");
                personStatus = person.getInt("status");
                statusMessage = person.getString("statusMessage");

                AppLogger.fine("handleLoginCommand() reading JSON done.");

                // A relogin made while the session state is 4 and not after a restart returns to
                // background mode when the app is not in front, and sends no RTC login; when it is
                // in front, the state is set to GENERAL and the login continues.
                if (command == 33 && session.getSessionState() == 4 && !serviceRestarted)
                {
                    AppLogger.fine("ST was in push mode before calling Relogin, so going to push mode directly instead of setting RTC poll");

                    if (!AppUtils.isSametimeTop(session.getContext()))
                    {
                        httpComm.setInRelogin(false);
                        onBackground();
                        return;
                    }

                    AppLogger.fine("But ST is in foreground (with push state) for unknown reason; setting running state = GENERAL");
                    session.onConnectionStateChanged(3);
                    httpComm.setRunningState(0);
                }

                // The RTC login URL uses the session id stored just above.
                final String url = buildPath("RTCServlet/" + httpComm.getSessionId() + "/user");

                if (command != 33)
                {
                    // Connection state 1 is set only for a first login; a relogin sets 3 when its
                    // RTC login reply arrives.
                    session.onConnectionStateChanged(1);
                }
                AppLogger.info("Connection established to server, completing login to long poll.  Proxy version = " + serverVersionTx);

                // Tagged 2; handleRtcLogin handles the reply and handleCommandError retries it.
                sendHttpCommandWithParams(HttpMethod.POST, url, 2, buildLoginParams(loginName));
            }
        }
        else
        {
            AppLogger.fine("login failure %d, command = %s", status, ServiceCommands.describeCommand(command));
            session.notifyResult(-1);
        }
    }

    public void handleRtcLogin(final JSONObject json, final int error) throws JSONException
    {
        if (error == 0 && json != null)
        {
            // A reply without "Rtc4web-Nonce" throws and parseResponse only logs it.
            final String nonce = json.getString("Rtc4web-Nonce");
            httpComm.setNonce(nonce);
            // Resumes the queue paused by the error 11 relogin.
            httpComm.setQueuePaused(false);

            // The first RTC login records the session id; a later one with a different id records
            // it and makes the service manager resend its pending items.
            if (httpComm.getPreviousSessionId() == null)
            {
                httpComm.setPreviousSessionId(httpComm.getSessionId());
            }
            else if (!httpComm.getPreviousSessionId().equals(httpComm.getSessionId()))
            {
                httpComm.setPreviousSessionId(httpComm.getSessionId());
                session.getServiceManager().resendPending();
            }

            // In a relogin, IM registration and AV are renewed, notifyError(34) resends presence
            // users or restarts polls, and the state goes to 3; after a service restart, login
            // success is also repeated and the contact list fetched.
            if (httpComm.getInRelogin())
            {
                registerIm();
                session.getAvCallManager().reconnect();
                notifyError(34);
                AppLogger.fine("RTCLOGIN_CMD, mInRelogin = %b", httpComm.getInRelogin());
                session.onConnectionStateChanged(3);
                if (serviceRestarted)
                {
                    AppLogger.fine("Recover session from a service restart, reset current user and retrieve buddly list");
                    session.getChatManager().onLoginSuccess(loginName, personId, personStatus, statusMessage);
                    requestContactList();
                }
                AppLogger.info("Connections Chat connected.");
            }
            else
            {
                // A first login reports success to the chat manager and records the request time
                // used for the buddy list timeout.
                session.getChatManager().onLoginSuccess(loginName, personId, personStatus, statusMessage);
                buddyListRequestTime = System.currentTimeMillis();
                AppLogger.info("Connections Chat login complete.");
            }
        }
        else
        {
            AppLogger.warning("RTCLOGIN " + (error == 0 ? "got no JSON data" : " failed with error: " + error));
            session.notifyResult(error);
        }
    }

    public final void handleLoginPoll(final int statusCode, final String responseText, final JSONObject json) throws JSONException
    {
        // Polls that arrive after logout or during a cancel are ignored, and no new poll is
        // started.
        if (isLoggedIn() && !httpComm.getLoginCancelled())
        {
            final BuddyListManager manager = session.getConversations();
            if (responseText.length() != 0)
            {
                AppLogger.fine("RTCPOLL_CMD has data returned");
            }

            // Connection state 3 is set only once a buddy list exists and the session is not in
            // state 4.
            if (buddyListRetrieved && session.getSessionState() != 4)
            {
                session.onConnectionStateChanged(3);
            }

            // 0 is success, 3 is a status 3 reply, -1 anything else; see processUpdates.
            final int result = processUpdates(json);

            // Until a buddy list arrives, every poll more than 20000 ms after the request time
            // logs the warning and notifies status -1.
            if (!buddyListRetrieved)
            {
                final long elapsed = System.currentTimeMillis() - buddyListRequestTime;
                if (elapsed > 20000L)
                {
                    AppLogger.warning("Unable to retrieve contact list after " + elapsed / 1000L + " seconds since login");
                    manager.notifyStatus(-1);
                }
            }

            if (result == 0)
            {
                // The convomap init starts from a poll only when enabled, not yet done, not
                // already in progress and the session state is not 4.
                if (isConvoMapEnabled() && !convoMapInitialized)
                {
                    if (!isSessionValid())
                    {
                        AppLogger.fine("No valid session, cannot call CONVOMAP_INIT");
                    }
                    else if (!convoMapInitInProgress && session.getSessionState() != 4)
                    {
                        initConvoMap();
                    }
                    else
                    {
                        AppLogger.fine("mInitConvoInProgress is true, did not call initConvo");
                    }
                }
                else
                {
                    AppLogger.fine("initConvo not called, mInitConvoMap %s", convoMapInitialized);
                }

                // Example: 1300 seconds with the screen off pauses presence only; 1600 seconds
                // pauses it and sets the poll timeout to 60.
                final int secondsSinceScreenOff = ScreenMonitor.getInstance().getScreenOffSeconds();
                if (secondsSinceScreenOff > 1200)
                {
                    AppLogger.fine("%d seconds since screenoff, pausing status updates", secondsSinceScreenOff);
                    stopPresenceUpdates();
                }

                if (secondsSinceScreenOff >= 1500)
                {
                    httpComm.setPollTimeout(60);
                }
                // Only a successful poll starts the next one.
                startRtcPoll();
            }
            else if (result == 3)
            {
                AppLogger.fine("RTC poll response: Got status 3, and the httpStatus is %d", statusCode);
                httpComm.handleForcedLogout(false);
            }
            else
            {
                AppLogger.fine("RTCPOLL_CMD may get ERROR_RTC_BAD_RESPONSE");
                httpComm.handleForcedLogout(false);
            }
        }
        else
        {
            AppLogger.fine("Ignore RTCPOLL since logged out or in the process of being canceled");
        }
    }

    public final void handleBuddyListResult(final int commandId, final int error)
    {
        // IM registration and the AV reconnect run for every buddy list reply, whatever its error.
        registerIm();
        session.getAvCallManager().reconnect();

        if (error == 0)
        {
            // Only the full list (11) starts polling and the presence users request; a successful
            // 55 ends here.
            if (commandId == 11)
            {
                AppLogger.fine("Successful buddylist retrieve, starting rtcpoll");
                // A successful full list ends a service-restart recovery and marks the
                // notification manager connected.
                if (serviceRestarted)
                {
                    STNotificationManager.getInstance().setConnected(true);
                    AppLogger.fine("Buddy list retrieved , session recovery from a service restart finished!");
                    serviceRestarted = false;
                }
                startRtcPoll();
                requestPresenceUsers();
            }
        }
        else if (!httpComm.getInRelogin())
        {
            AppLogger.warning("Contact list retrieve from server failed.");
            session.getConversations().notifyStatus(error);
        }
    }

    /**
     * Handles the response of a command in the pending data retrieve chain.
     * @param commandId the push command id
     * @param statusCode the http status code returned by the server
     * @param error the error code returned by the server
     */
    public final void handlePushResponse(final int commandId, final int statusCode, final int error)
    {
        // Only a 200 with error 0 continues the chain; any other reply ends it.
        if (statusCode == 200 && error == 0)
        {
            dispatchNextCommand(commandId);
        }
        else
        {
            AppLogger.fine("%s got unexpected http response: httpStatus = %d, error = %s\n\tGoing to terminate the retrieve chain for push pending data",
                    ServiceCommands.describeCommand(commandId), statusCode, ServiceCommands.getErrorMessage(error));

            // if push is not enabled on the server, disable here
            if (statusCode == 500 || statusCode == 404 || statusCode == 200 && error == 11)
            {
                session.disablePush("Push Notification disabled (server error " + statusCode + ")");
            }
        }
    }

    /**
     * Processes the "update" array of an RTC poll response.
     * @return 0 on success, 3 on a status 3 response, -1 otherwise
     */
    public final int processUpdates(final JSONObject jsonObject) throws JSONException
    {
        // A null object, from empty or unparseable text, counts as success so polling continues.
        if (jsonObject == null)
        {
            return 0;
        }

        final JSONArray updateArray = jsonObject.optJSONArray("update");

        // Without an "update" array only a "status" of 3 is recognized; anything else returns -1.
        if (updateArray == null)
        {
            AppLogger.fine("Not a general RTC update, and no attribute \"update\" in the JSON");

            if (jsonObject.has("status"))
            {
                final int status = jsonObject.optInt("status", -1);
                if (status == 3)
                {
                    AppLogger.fine("Got status 3, maybe it means a force logout occurred?");
                    return 3;
                }
                AppLogger.fine("Got status %d", status);
            }
            else
            {
                AppLogger.fine("Also not a status code");
            }
            return -1;
        }

        // A replaced session makes the poll fail with -1 before any update is applied.
        if (!isSessionValid())
        {
            AppLogger.fine("SametimeSession is null");
            return -1;
        }

        try
        {
            return processUpdateArray(updateArray);
        }
        finally
        {
            // The first key is removed even when processing throws.
            removeFirstKey(jsonObject);
        }
    }

    /**
     * Processes the given "update" array, dispatching each entry by its command and subcommand.
     * @param updateArray values from the JSON "update" array
     * @throws JSONException
     */
    public final int processUpdateArray(final JSONArray updateArray) throws JSONException
    {
        // Contact ids with changed status are gathered across all entries and reported once after
        // the loop.
        final Set<String> statusUpdates = new HashSet<>();
        final int len = updateArray.length();
        AppLogger.fine("processing %d updates", len);
        final long tstart = System.currentTimeMillis();

        for (int i = 0; i < len; ++i)
        {
            final JSONObject update = updateArray.getJSONObject(i);
            final String sid = update.optString("sid", null);

            // A non-null "sid" that differs from the current session id stops the whole array with
            // -1; entries before it have already been applied.
            if (sid != null && !sid.equals(httpComm.getSessionId()))
            {
                AppLogger.fine("session id does not match, do not process");
                return -1;
            }

            // Entries without "time" use the current time.
            final long timestamp = update.optLong("time", System.currentTimeMillis());

            final JSONObject json = update.optJSONObject("value");
            // Entries without a "value" object or an "action" array are skipped; the action's
            // first two strings are command and subcommand.
            final JSONArray jsonAction = (json != null) ? json.optJSONArray("action") : null;

            if (jsonAction == null)
            {
                AppLogger.fine("Skip JSONObject[%d] because it has no action key", i);
            }
            else
            {
                final String command = jsonAction.getString(0);
                final String subCommand = jsonAction.getString(1);

                // check returnCode, error values. 200, 0 indicate success
                if (json != null)
                {
                    // returnCode defaults to 200 and error to 0; a failure is only logged and the
                    // entry is still dispatched.
                    final int returnCode = json.optInt("returnCode", 200);
                    final int error = json.optInt("error");

                    if (returnCode != 200 || error != 0)
                    {
                        AppLogger.fine("command=%s, subcommand=%s got returnCode=%d, error=%s\n\t%s",
                                command, subCommand, returnCode, ServiceCommands.getErrorMessage(error), json);
                    }
                }

                // Each entry has its own try, so one failing entry is logged and the rest still
                // run.
                try
                {
                    if (command.equals("user"))
                    {
                        handleUserCommand(subCommand, json);
                    }
                    else if (command.equals("watchlist"))
                    {
                        handleWatchlistUpdate(subCommand, json, statusUpdates);
                    }
                    else if (command.equals("conference"))
                    {
                        handleConferenceUpdate(subCommand, timestamp, json);
                    }
                    else if (command.equals("policies") && subCommand.equals("userPolicies"))
                    {
                        preferences.importPolicies(json);
                        registerIm();
                    }
                    else if (command.equals("buddylist"))
                    {
                        if (subCommand.equals("buddylist"))
                        {
                            AppLogger.fine("buddylist received after " + ((System.currentTimeMillis() - buddyListRequestTime) / 1000L) + " seconds");

                            // break leaves the whole loop, so entries after a duplicate buddylist
                            // in the same array are not processed; the status notice below still
                            // runs.
                            if (buddyListRetrieved)
                            {
                                AppLogger.fine("duplicate buddylist received");
                                break;
                            }

                            // A separate dark-launch flag adds the preferences request on the
                            // first buddylist.
                            if (SametimeApplication.getDarkLaunchConfig().isEnabled("sametime11"))
                            {
                                requestPreferences();
                            }

                            // The first buddylist starts the convomap init when the convomap is
                            // enabled and the session is valid.
                            if (isConvoMapEnabled())
                            {
                                if (!isSessionValid())
                                {
                                    AppLogger.fine("No valid session, not calling initConvo");
                                }
                                else
                                {
                                    initConvoMap();
                                }
                            }
                            else
                            {
                                AppLogger.fine("Retrieved buddylist but not initConvo since failed sametime10Darklaunch");
                            }
                        }

                        // Every buddylist subcommand goes to the buddy list manager; true from it
                        // marks the list as retrieved.
                        if (session.getConversations().handleCommand(subCommand, json))
                        {
                            buddyListRetrieved = true;
                        }
                    }
                    else if (command.equals("error"))
                    {
                        // The entry's "sid" decides whether the forced logout applies to this
                        // session.
                        handleErrorCommandSession(subCommand, sid);
                    }
                    else if (command.equals("call"))
                    {
                        handleCallCommand(subCommand, json);
                    }
                    else if (command.equals("quickfind"))
                    {
                        SearchCache.getInstance().handleResults(json);
                    }
                    else if (command.equals("image"))
                    {
                        handleImageUpload(subCommand, json);
                    }
                    else if (command.equals("chatHistory"))
                    {
                        handleChatHistory(subCommand, json, timestamp);
                    }
                    else if (command.equals("preferences"))
                    {
                        AppLogger.fine("PREFERENCES_GET : JSONresponse", json.toString());
                    }
                    else
                    {
                        // Commands not listed here go to the service manager with the entry's
                        // time.
                        AppLogger.fine("Go to handleChatServiceCommand(): command %s ; subcommand %s", command, subCommand);
                        session.getServiceManager().dispatchCommand(command, subCommand, json, timestamp);
                    }
                }
                catch (final Exception e)
                {
                    AppLogger.fine(e, "exception, command=%s, subcommand=%s", command, subCommand);
                }
            }
        }

        if (!statusUpdates.isEmpty())
        {
            AppLogger.fine("%d contact's status update changed", statusUpdates.size());
            session.getConversations().notifyContacts(statusUpdates);
        }

        AppLogger.fine("done processing %d updates in %d ms", len, System.currentTimeMillis() - tstart);
        return 0;
    }

    public final void handleConferenceUpdate(final String subCommand, final long timestamp, final JSONObject json) throws JSONException
    {
        // Without a "timestamp" the update always goes to the AV callback.
        if (json.has("timestamp"))
        {
            final long pushTimestamp = json.getLong("timestamp");
            // a conference push that is at least a minute old
            if (timestamp >= 60000L + pushTimestamp)
            {
                final String initName = json.getString("modId");
                final int flag = json.getInt("mediaFlag");
                session.getAvCallManager().onPushCallReceived(initName, pushTimestamp, flag);
                return;
            }
        }
        AvCallbackHandler.handleCallback("conference", subCommand, json);
    }

    /**
     * Handles watchlist updates received from the server.
     */
    public final void handleWatchlistUpdate(final String subCommand, final JSONObject json, final Set<String> statusUpdates) throws JSONException
    {
        final BuddyListManager manager = session.getConversations();

        // "removeUser" is matched exactly, while "addUser" ignores case.
        if (subCommand.equals("removeUser"))
        {
            manager.forgetContact(json.getString("userId"));
        }
        else if (subCommand.equalsIgnoreCase("addUser"))
        {
            final String userId = json.getString("userId");

            final int error = json.optInt("error");
            // A nonzero error on an add is reported as a search error for that user id.
            if (error != 0)
            {
                manager.onSearchError(userId, error);
            }
            else
            {
                final String displayName = json.optString("displayName");
                // A contact is created only for a display name with visible characters; the user
                // is watched either way.
                if (HtmlUtils.hasNonWhitespace(displayName))
                {
                    manager.getOrCreateContact(userId, displayName, false);
                }
                manager.watchContact(userId);
            }
        }
        else if (subCommand.equals("watchlist"))
        {
            // The ids returned by parseContacts join the set reported at the end of
            // processUpdateArray.
            statusUpdates.addAll(manager.parseContacts(json.getJSONArray("watchlist")));
            // The device fetch, IM registration and AV event 818 run only once per proxy, on the
            // first watchlist for which isSutEnabled is true.
            if (!watchListReady && isSutEnabled())
            {
                watchListReady = true;
                serviceContext.getCallDevices();
                registerIm();
                AvEventSender.getInstance().sendAvEvent(session.getContext(), 818, null);
            }
        }
        else if (subCommand.equals("groupCount"))
        {
            // "groupCount" updates online counts; "location" is ignored without a log.
            manager.updateOnlineCount(json.getJSONObject("watchlist"));
        }
        else if (!subCommand.equals("location"))
        {
            AppLogger.fine("ignored command=watchlist subcommand=%s", subCommand);
        }
    }

    // Passes chat history responses on to the service manager
    public void handleChatHistory(final String subCommand, final JSONObject jsonObject, final long dateStamp)
    {
        // Both history subcommands make the same call with the entry's time; a JSONException is
        // printed and the update dropped, and other subcommands are ignored.
        if ("twoWayChatHistory".equals(subCommand))
        {
            AppLogger.fine("received two-way chat history response");
            try
            {
                session.getServiceManager().handleChatHistory(subCommand, dateStamp, jsonObject);
            }
            catch (final JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if ("nwayChatHistory".equals(subCommand))
        {
            AppLogger.fine("received N-way chat history response");
            try
            {
                session.getServiceManager().handleChatHistory(subCommand, dateStamp, jsonObject);
            }
            catch (final JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void sendRequest(final String method, final String url, final int commandId, final List params)
    {
        // Passes the method name and form values to the sender as they are.
        httpComm.sendNamedCommand(method, url, commandId, params);
    }

    public void requestPhoto(final String userId, final String path)
    {
        // The photo request is left entirely to the sender.
        httpComm.requestPhoto(userId, path);
    }

    public final String buildQueryUrl(final String urlBase, final String key, final String value)
    {
        // For ("presence", "users", name) this builds serverUrl + "/stwebapi/presence?users=" plus
        // the encoded name; only the value is encoded.
        return buildBaseUrl(100, urlBase).append('?').append(key).append('=').append(HtmlUtils.urlEncode(value)).toString();
    }

    public final String buildUrlWithParams(final String base, final NameValuePair[] params)
    {
        final StringBuilder result = buildBaseUrl(200, base);

        if (params != null)
        {
            // The first pair gets '?' and each later one '&'; names are appended as they are,
            // values are encoded, and null params yield the bare path.
            char separator = '?';

            for (final NameValuePair p : params)
            {
                result.append(separator);
                result.append(p.getName());
                result.append('=');
                result.append(HtmlUtils.urlEncode(p.getValue()));
                separator = '&';
            }
        }

        return result.toString();
    }

    public StringBuilder buildBaseUrl(final int capacity, final String base)
    {
        // Every URL in this class starts with serverUrl followed by "/stwebapi/"; capacity only
        // sizes the builder.
        return new StringBuilder(capacity).append(serverUrl).append("/stwebapi/").append(base);
    }

    public final void sendHttpCommand(final HttpMethod method, final String url, final int commandId)
    {
        sendHttpCommand(method, url, commandId, null, null);
    }

    public final void sendHttpCommandWithParams(final HttpMethod method, final String url, final int commandId, final List values)
    {
        sendHttpCommand(method, url, commandId, values, null);
    }

    public void sendHttpCommand(final HttpMethod method, final String url, final int commandId, final List values, final Object userdata)
    {
        // Exceptions thrown while sending are logged and swallowed, so callers go on as if the
        // request was queued.
        AppLogger.fine("%s %s", method, url);
        try
        {
            httpComm.sendCommand(method, url, commandId, values, userdata);
        }
        catch (final Exception e)
        {
            AppLogger.fine("%s in %s", e, httpComm);
        }
    }

    public void setCookies(final List cookies)
    {
        // The SAML code's cookies are handed to the sender's store, which hasValidCookies and
        // getLtpaToken read later.
        httpComm.updateCookies(cookies);
    }

    // Requests an image from the server
    public void requestImage(final String imageUri, final JSONObject callBackObject)
    {
        // A blank URI sends nothing.
        if (imageUri.trim().length() > 0)
        {
            final StringBuilder fullPath = new StringBuilder();
            try
            {
                final String filePath = ConferenceUtils.urlDecode(imageUri.trim());
                // Only a decoded path containing "stwebapi/image" is used; any other leaves
                // fullPath empty, new URL then throws MalformedURLException, and no request is
                // sent.
                if (filePath.contains("stwebapi/image"))
                {
                    fullPath.append(filePath);
                }
                AppLogger.fine("STProxy: getImage() url = %s", new URL(fullPath.toString()));
                // Tagged 99 with the callback object as user object, which onResponse needs to be
                // a JSONObject.
                httpComm.sendCommand(HttpMethod.GET, fullPath.toString(), 99, null, callBackObject);
            }
            catch (final MalformedURLException e)
            {
                AppLogger.fine("STProxy getImage() - exception %s", e);
            }
        }
    }

    @Override
    public String getToken()
    {
        return null;
    }

    /**
     * Receives AV event broadcasts and forwards them to the proxy.
     */
    public static class AvEventReceiver extends BroadcastReceiver
    {
        // A weak reference to the SametimeProxy
        public final WeakReference sessionRef;

        public AvEventReceiver(final SametimeProxy proxy)
        {
            // Only a weak reference is kept, so the receiver does not hold the proxy in memory.
            sessionRef = new WeakReference<>(proxy);
        }

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // A missing extra gives 100, which matches no case and does nothing.
            final int eventMsg = intent.getIntExtra("eventMsg", 100);
            try
            {
                final SametimeProxy proxy = (SametimeProxy) sessionRef.get();

                if (proxy != null)
                {
                    AppLogger.fine("received event message: %s", eventMsg);
                    switch (eventMsg)
                    {
                        case 802:
                            // Event 802 re-reads the untrusted certificate setting.
                            proxy.preferences.refreshUntrustedCertSetting();
                            break;
                        case 820:
                            // isSmartCloud returns smartCloud, so 820 sets away status only in
                            // smartCloud mode.
                            if (proxy.isSmartCloud())
                            {
                                proxy.session.onConnectionStateChanged(2);
                            }
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    AppLogger.fine("AvEvent received: %d for closed STProxy", eventMsg);
                }
            }
            catch (final Exception e)
            {
                // Any failure while handling an event is logged and the broadcast is dropped.
                AppLogger.fine(e, "handling AV event %d", eventMsg);
            }
        }
    }
}

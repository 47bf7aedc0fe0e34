/*
 * Groups one login's settings with the managers built from it, and keeps a static current session
 * that the rest of the app reads. The constructor takes an id from a static counter, chooses the
 * given settings or the shared instance, builds each manager with this session, and opens a call
 * history store keyed by server URI and port. setCurrent and clearCurrent clean up the outgoing
 * session before replacing it and report the change to the content provider. cleanup tears the
 * managers down under the lock and then refreshes cached server details in the settings. Most
 * other methods delegate to the CommunityProxy.
 */
package app.session;

import android.content.Context;

import app.login.ChatListenerBase.LoginFlow;
import app.chat.AvCallManager;
import app.chat.CallHistoryStore;
import app.chat.ChatCommandHandler;
import app.chat.ChatListManager;
import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.log.AppLogger;
import app.push.FcmRegistry;

import com.ibm.android.sametime.integration.cp.SametimeContentProvider;

/**
 * Keeps track of stuff related to the current Sametime session. The current
 * instance is stored as a static field of the class.
 *
 */
public class SametimeSession {

  public final SametimePreferences settings;
  /**
   * Set from nextSessionId, so it starts at 1. setCurrent skips the provider update when it is 0.
   */
  public int sessionId;
  public final CommunityProxy chatManager;
  public final BuddyListManager buddyListManager;
  public final ChatCommandHandler serviceManager;
  public final AvCallManager avCallManager;
  public final CallHistoryStore store;

  public final Context context;
  public Person state;
  /**
   * Serializes cleanup.
   */
  public final Object lock;
  public boolean pushEnabled;

  /**
   * Shared across all sessions. It only grows through nextSessionId's pre-increment.
   */
  public static int sessionCounter;
  public static SametimeSession current;

  public SametimeSession(Context context) {
    this(context, null);
  }

  public SametimeSession(Context context, SametimePreferences settings) {
    sessionId = nextSessionId();
    this.context = context;
    lock = new Object();
    // A null argument falls back to the shared settings instance. This assignment comes before the
    // managers are built and the store key is read.
    this.settings =
            (settings == null) ?
                    SametimePreferences.getInstance() : settings;
    chatManager = new CommunityProxy(this);
    buddyListManager = new BuddyListManager(this);
    serviceManager = new ChatCommandHandler(this);
    avCallManager = new AvCallManager(this);
    // A placeholder until updateSelf replaces it with the contact returned by the buddy list
    // manager.
    state = Person.createPlaceholder();
    // create call history store
    // create a unique id based on the session
    StringBuilder uidBuilder = new StringBuilder();
    // The store key is server URI, '_' and port; for example, URI "S" and port 80 give "S_80".
    uidBuilder.append(this.settings.getServerUriString());
    uidBuilder.append('_');
    uidBuilder.append(this.settings.getServerPort());
    String finalUid = uidBuilder.toString();

    String ownerName=this.settings.getUserName();
    // The store is still opened when no user name is configured.
    if(ownerName==null){
      ownerName= "test user";
    }

    store = new CallHistoryStore(context, finalUid,ownerName);


  }

  public AvCallManager getAvCallManager() {
    return avCallManager;
  }

  public CallHistoryStore getStore() {
    return store;
  }

  public static void setCurrent(SametimeSession newSession) {
    SametimeSession old = SametimeSession.current;
    if (old != null) {
      // The outgoing session is cleaned up before the slot changes, so at most one live session
      // stays current.
      old.cleanup();
    }
    AppLogger.logFine("current session: %s", newSession);
    SametimeSession.current = newSession;
    // A null session is always reported, and a non-null one only when its id is not 0.
    if ((newSession == null) || (newSession.sessionId != 0)) {
      SametimeContentProvider.updateSession(newSession);
    }
  }

  public static void clearCurrent() {
    AppLogger.logFine("clear current session");
    SametimeSession cur = SametimeSession.current;
    if (cur != null) {
      cur.cleanup();
    }
    SametimeSession.current = null;
    SametimeContentProvider.updateSession((SametimeSession) null);
  }

  public static SametimeSession getCurrent() {
    return current;
  }

  public static int nextSessionId() {
    // Pre-increment, so the first id returned is 1.
    return ++sessionCounter;
  }

  public void setOnlineStatus(int status) {
    chatManager.logoff(status);
  }

  public void onConnectionStateChanged(int connectionState) {
    chatManager.onConnectionStateChanged(connectionState);
  }

  public ChatListManager getChatListManager() {
    return serviceManager.getChatList();
  }

  public ChatCommandHandler getServiceManager() {
    return serviceManager;
  }

  public CommunityProxy getChatManager() {
    return chatManager;
  }

  public int getSessionState() {
    return chatManager.getConnectionState();
  }

  public Context getContext() {
    return context;
  }

  public Person getState() {
    return state;
  }

  public BuddyListManager getConversations() {
    return buddyListManager;
  }

  public SametimePreferences getSettings() {
    return settings;
  }

  public ChatService getChatService() {
    return chatManager.getChatService();
  }

  public LoginFlow getLoginFlow() {
    return chatManager.getLoginFlow();
  }

  public boolean isLoggedIn() {
    return chatManager.isLoggedIn();
  }

  /** A sign-in token from the SAML web login waits to be used by the login. */
  public boolean isSamlPending() {
    // Reads through the chat service's proxy to its HTTP layer.
    return chatManager.getChatService().requester.httpComm.hasToken();
  }

  public boolean isConnected() {
    return chatManager.isConnected();
  }

  public boolean isPushEnabled() {
    return pushEnabled;
  }

  public boolean isSutEnabled() {
    // All three must hold; a null state gives false.
    return (state != null) && state.isSutEnabled() && settings.isSutEnabled();
  }

  public void initPush() {
    // Registration is tried only while push is still off. When push is already on, the else branch
    // runs.
    if (!pushEnabled && FcmRegistry.getInstance().registerIfNeeded(context)) {
      pushEnabled = true;
      AppLogger.logInfo("Push is available! Enabling it now.");
    } else {
      AppLogger.logInfo("Push is Not available! Enabling it now.");
    }
  }

  @Override
  public String toString() {
    StringBuilder toStringBuilder = new StringBuilder();
    toStringBuilder.append("SametimeSession");
    toStringBuilder.append('@');
    toStringBuilder.append(sessionId);
    return toStringBuilder.toString();
  }

  public void cleanup() {
    AppLogger.logFine("%s.cleanup() called", this);
    synchronized (lock) {
      // An exception in any step skips the steps after it and is only logged. For example, a
      // failing destroy leaves the store open.
      try {
        chatManager.cleanup();
        avCallManager.destroy();
        store.close();
        buddyListManager.shutdown();
        serviceManager.close();
        settings.refreshUntrustedCertSetting();
        // When the server differs from the cached address, the cached email is cleared. The
        // current server is then cached for the next comparison.
        if (!settings.getServerUriString().equals(
            settings.getCachedServerAddress())) {
          AppLogger.logFine("Server Community Changed. Clear cached Email. ");
          settings.setCachedEmailAddress(null);
        }
        settings.setCachedServerAddress(settings.getServerUriString());
        AppLogger.logFine("%s.cleanup() performed", this);
      } catch (Exception ex) {
        AppLogger.logError(ex, "SametimeSession.cleanup");
      }
    }
  }

  public void updateSelf(String sid, String displayName, int state,
                                 String camp) {
    // The buddy list manager returns the contact that replaces the current state.
    this.state =
            buddyListManager.updateContact(this.state, sid,
                    displayName, state, camp);
  }

  public void notifyResult(int result) {
    // A result of 0 is passed on as -1. Other values pass unchanged.
    if (0 == result) {
      result = -1;
    }
    chatManager.notifyResult(result);
  }

  public void notifyResultWithMessage(int result, String message) {
    // Unlike notifyResult, passes the result on unchanged.
    chatManager.notifyResultWithMessage(result, message);
  }

  public void disablePush(String reason) {
    pushEnabled = false;
    AppLogger.logInfo(reason);
  }
}

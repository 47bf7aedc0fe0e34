/*
 * Builds request URLs for the chat servlets and hands each one, with a numeric action code,
 * optional form parameters and optional attached data, to a single SametimeProxy that does the
 * HTTP work and holds login state. Most request methods follow the same path: compose a URL with
 * buildPath, buildQuery, buildQueryPair or buildQueryParams, each starting from the proxy's base
 * URL, then call sendRequest or sendRequestWithBody, which both end in requester.sendHttpCommand.
 * Many of them first check isServiceReady, the proxy's logged-in flag, and quietly send nothing
 * when it is false. Feature checks read the protocol version from the proxy, while the lifecycle
 * methods pass straight through to it.
 */
package app.session;

import android.util.Pair;

import app.av.callback.ConferenceCallback;
import app.chat.HistoryManager.HistoryRequest;
import app.device.BitmapUtils;
import app.device.HtmlUtils;
import app.log.AppLogger;
import sametime.proxy.SametimeProxy;
import e.d.a.a.http.HttpRequest2.HttpMethod;
import e.d.a.a.http.ServiceConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * API for this app to communicate with NWAY Servlets to perform chat sessions
 */
public class ChatService implements ServiceConstants {
  /**
   * Shared with the proxy at construction. supportsOfflineMessaging reads its settings and
   * isInGroupChat reads its chat list.
   */
  public final SametimeSession session;
  /**
   * The single proxy behind this service. Every request, state query and lifecycle call in this
   * class ends here.
   */
  public final SametimeProxy requester;

  public ChatService(final SametimeSession session) {
    super();
    this.session = session;
    // The session field is assigned before this line, so it is already set when this partly
    // constructed service is handed to the proxy.
    this.requester = new SametimeProxy(this, session);
  }

  public void login(boolean reloadSettings) {
    requester.login(reloadSettings);
  }

  public void sendTyping(String sid, boolean b) {
    if (isServiceReady()) {
      // With sid "p1" and b true this gives the base URL plus chat/nway?placeid=p1&typing=true,
      // with both values URL-encoded. It shares action 23 with sendTypingToUser but attaches no
      // data.
      String url = buildQueryPair("chat/nway", "placeid", sid, "typing", Boolean.toString(b));
      sendRequest(HttpMethod.PUT, url, 23);
    }
  }

  public void requestPhoto(String userId, String path) {
    requester.requestPhoto(userId, path);
  }

  /**
   * @return Protocol Version supported by Servlets
   */
  public int getProtocolVersion() {
    return requester.getProtocolVersion();
  }

  public int getSessionStatus() {
    // Returns the same running state as getServiceState.
    return requester.getRunningState();
  }

  public void quickFind(String name, boolean isUser) {
    // Has no isServiceReady check, so it is sent even when logged out.
    String url = buildQueryPair("quickfind", "searchString", name, "isUser",
        Boolean.toString(isUser));
    // No form parameters; the search text and flag string travel as a Pair of attached data.
    sendRequestWithBody(HttpMethod.GET, url, 13, null, new Pair<String, String>(name, Boolean.toString(isUser)));
  }

  /**
   * @return the request proxy as ConferenceCallback
   */
  public ConferenceCallback getEventHandler() {
    return requester;
  }

  public boolean isSessionActive() {
    return requester.isLoggedIn();
  }

  public boolean isAvSupported() {
    return requester.isAvSupported();
  }

  /**
   * @param name the buddy to whom to send the image
   */
  public void sendImageData(String name) {
    AppLogger.logFine("sendImageData: %s", name);
    // When no encoded photo is available, nothing is logged past this point and no request is
    // sent.
    String data = BitmapUtils.getEncodedPhoto();
    if (data != null) {
      AppLogger.logFine("image length = %d", data.length());
      String url = buildPath("chat");
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("userId", name));
      params.add(new BasicNameValuePair("image", data));
      // The encoded image travels as a form parameter in the POST body, not in the URL. The buddy
      // name is the attached data.
      sendRequestWithBody(HttpMethod.POST, url, 42, params, name);
    }
  }

  /**
   * send an Image to a GroupChat
   * 
   * @return send image is supported in GroupChat 
   */
  public boolean supportsGroupImage() {
    boolean supported = true;
    // For example, version 2 yields false and a log line, while version 3 or higher yields true.
    int version = getProtocolVersion();
    if (version < 3) {
      supported = false;
      AppLogger.logFine("GroupSendImage not supported because ProtocolVersion = \"%d\" (required = \"3\")", version);
    }
    return supported;
  }
  
  /**
   * @return offline messaging supported
   */
  public boolean supportsOfflineMessaging() {
    boolean supported = true;
    // Both checks must pass. Version 3 fails on the version; version 5 still fails when the
    // offline-messages setting is off.
    int version = getProtocolVersion();
    if (version < 4) {
      supported = false;
      AppLogger.logFine("Offline Messaging not supported because ProtocolVersion = \"%d\" (required = \"4\")", version);
    }
    else if (! session.getSettings().isEnableOfflineMessages()) {
      supported = false;
      AppLogger.logFine("Offline Messaging is not allowed by Server user policy");
    }
    return supported;
  }

  public boolean supportsProtocolV5() {
    // True for version 5 and above. getPublicGroupCount uses it as a gate.
    return getProtocolVersion() >= 5;
  }

  public void setToken(String token) {
    requester.setToken(token);
  }

  public void recoverSession() {
    requester.recoverSession();
  }

  public void onForeground() {
    requester.onForeground();
  }

  public void onBackground() {
    requester.onBackground();
  }

  public void fetchPendingMessages() {
    requester.fetchPendingMessages();
  }

  public void requestContactList() {
    requester.requestContactList();
  }

  public void sendStatusIfLoggedIn() {
    requester.sendStatusIfLoggedIn();
  }

  public void refresh() {
    requester.refreshSAMLResponse();
  }

  public void getCallDevices() {
    String url = buildPath("call/devices");
    sendRequest(HttpMethod.GET, url, 59);
  }

  /**
   * Get group info
   *
   * @param group
   * @param isPrivate
   */
  public void requestGroupImport(String group, boolean isPrivate) {
    // The URL has the form buildlist path buddylist/group?groupId=<group>&isPrivate=<true|false>.
    String url = buildBuddyGroupPath(group, isPrivate);
    // Private and public group lookups use different action codes, 14 and 17. The group name is
    // attached to the request.
    sendRequestWithBody(HttpMethod.GET, url, isPrivate ? 14
        : 17, null, group);
  }

  public void removeBuddy(String uid, String group) {
    // Same URL and method as removeBuddyFromGroup; only the action code differs (16 here, 14
    // there).
    String url = buildBuddyPath(uid, group);
    sendRequest(HttpMethod.DELETE, url, 16);
  }

  public void deleteBuddyGroup(String g, boolean isPrivate) {
    // Reuses the same group URL as requestGroupImport and addBuddyGroup; only the HTTP method
    // selects the operation.
    String url = buildBuddyGroupPath(g, isPrivate);
    sendRequest(HttpMethod.DELETE, url, 14);
  }

  /**
   * @param group
   * @return whether the request was sent
   */
  public boolean getPublicGroupCount(String group) {
    // Below protocol version 5 nothing is sent and false is returned, so the caller learns whether
    // to expect a result.
    if (supportsProtocolV5()) {
      String url = buildQuery("presence/publicGroupCount", "groupId", group);
      sendRequestWithBody(HttpMethod.GET, url, 18, null, group);
      return true;
    }
    return false;
  }

  public void sendTypingToUser(String sid, boolean isTyping) {
    if (isServiceReady()) {
      String url = buildQueryPair("chat", "userId", sid, "typing",
          Boolean.toString(isTyping));
      // The attached data is a two-element array: the user id and the typing flag as a string.
      sendRequestWithBody(HttpMethod.PUT, url, 23, null, new String[] { sid,
          Boolean.toString(isTyping) });
    }
  }

  /**
   * send image data over
   * @param sid
   */
  public void uploadGroupImage(String sid) {
    // Nothing is sent when no encoded photo is available.
    String data = BitmapUtils.getEncodedPhoto();
    if (data != null) {
      AppLogger.logFine("Start uploading group image to NwayChat: %s, image length = %d", sid,
          data.length());
      String url = buildPath("image");
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("data", data));
      params.add(new BasicNameValuePair("requestId", sid));
      // The id is sent twice: as the requestId form parameter and as the attached data.
      sendRequestWithBody(HttpMethod.POST, url, 45, params, sid);
    }
  }

  public boolean isMessagingEnabled() {
    return requester.isConvoMapEnabled();
  }

  public void setServerUrl(String serverUrl) {
    requester.setServerUrl(serverUrl);
  }

  public void markConversationRead(String convoId) {
    // Produces convomap?action=markRead&convoId=<id>, with the id URL-encoded.
    String url = buildQueryParams("convomap", new NameValuePair[] {
        new BasicNameValuePair("action", "markRead"),
        new BasicNameValuePair("convoId", convoId)
    });
    sendRequest(HttpMethod.POST, url, 96);
  }

  /** Ends the proxy's HTTP traffic when the session is cleaned up. */
  public void shutdown() {
    requester.shutdown();
  }

  public void cancelLogin() {
    requester.cancelLogin();
  }

  /**
   * @param uid The buddy to add
   * @param group
   */
  public void addBuddy(String uid, String group) {
    String url = buildBuddyPath(uid, group);
    // The same URL as removeBuddy; POST adds and DELETE removes.
    sendRequest(HttpMethod.POST, url, 14);
  }

  public void renameBuddy(String uid, String newName) {
    String url = buildQueryPair("buddylist/user", "userId", uid, "newUserDisplayName", newName);
    // The new display name goes in the query string; only the user id is attached.
    sendRequestWithBody(HttpMethod.PUT, url, 14, null, uid);
  }

  /**
   * send end of image over
   * @param sid
   */
  public void sendImageEnd(String sid) {
    AppLogger.logFine("sendImageEnd: %s", sid);
    String url = buildQueryParams("chat", new NameValuePair[] {
        new BasicNameValuePair("userId", sid),
        new BasicNameValuePair("mixedContent", "end")
    });
    // Together with sendImageStart (41), sendImageData (42) and sendImage (44), this uses codes 41
    // to 44. Nothing in this class enforces an order among these calls.
    sendRequestWithBody(HttpMethod.PUT, url, 43, null, sid);
  }

  public void logout(boolean forceLogout) {
    requester.logout(forceLogout);
  }

  public void pinDevice() {
    String url = buildPath("call/pindevice");
    sendRequest(HttpMethod.POST, url, 59);
  }

  public final String buildPath(String param) {
    // Passes 50 as the capacity argument, while buildQuery passes 100, buildQueryPair 150 and
    // buildQueryParams 200. No query string is appended and param is not encoded.
    return buildRequestUrl(50, param).toString();
  }

  public void removeBuddyFromGroup(String uid, String group) {
    String url = buildBuddyPath(uid, group);
    sendRequest(HttpMethod.DELETE, url, 14);
  }

  /**
   * @param uid
   * @param offline if the chat message is offline or not
   * Open chat
   */
  public void openChat(final String uid, final boolean offline) {
    // The readiness check happens on the caller's thread. The state wait and the request happen on
    // a new thread, because the wait can last about five seconds.
    if (isServiceReady()) {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          // Only states 1 and 2 trigger the wait for state 0. Any other state goes straight to
          // sending.
          if (getServiceState() == 1 || getServiceState() == 2) {
            AppLogger.logFine("The application is under push mode or just running stop push command in progress. " +
                 "\nWaiting for the state to be STATE_GENERAL before open chat ...");
            int trycount = 5;
            try {
              // Polls once a second and stops early as soon as the state becomes 0.
              while (getServiceState() != 0 && trycount > 0) {
                  Thread.sleep(1000);
                  trycount--;
              }
            }catch (InterruptedException e) {
              e.printStackTrace();
            }
            // trycount reaches 0 only after five full sleeps. If the state is then still not
            // general, the chat is dropped without any request.
            if (trycount == 0 && getServiceState() != 0) {
              AppLogger.logFine("Timeout and application state is still not STATE_GENERAL , abort opening chat");
              return;
            } else {
              AppLogger.logFine("Application state changes to STATE_GENERAL ,  going to process open chat command");
            }
          }
          // The offline path uses PUT on offlinemessages (action 61). The online path uses POST on
          // chat (action 21). closeChat mirrors both with DELETE.
          if (offline) {
            String url = buildQuery("offlinemessages", "userId", uid);
            sendRequest(HttpMethod.PUT, url, 61);
          }
          else {
            // open online chat
            String url = buildQuery("chat", "userId", uid);
            sendRequest(HttpMethod.POST, url, 21);
          }
        }
      };
      // The thread is started and not joined, so openChat returns before the request is sent.
      Thread openChatRequest = new Thread(runnable, "Open Chat"); //$NON-NLS-1$
      openChatRequest.start();
    }
  }
  
  /**
   * remove the buddy from the watch list
   * @param name
   */
  public void removeFromWatchlist(String name) {
    // Unlike the other guarded methods, this one logs when it skips the request.
    if (isServiceReady()) {
      String url = buildQuery("presence", "users", name);
      sendRequest(HttpMethod.DELETE, url, 14);
    }
    else {
      AppLogger.logFine("remove %s from Watchlist was not done since logged out now", name);
    }
  }

  public void addBuddyGroup(String group, boolean isPrivate) {
    String url = buildBuddyGroupPath(group, isPrivate);
        sendRequest(HttpMethod.POST, url, 14);
  }
  
  public void addToWatchlist(String name) {
    // Has no isServiceReady check. A name containing '|', such as "a|b", is sent whole as the
    // users form parameter with the same action 34. Other names go in the query string.
    if(name.contains("|")) {
      sendPresenceUsers(34, name);
    } else {
      String action = buildQuery("presence", "users", name);
      sendRequest(HttpMethod.POST, action, 34);
    }
  }

  
  public final String buildBuddyGroupPath(String group, boolean isPrivate) {
    // For example, group "g" and isPrivate false gives buddylist/group?groupId=g&isPrivate=false.
    return buildQueryPair("buddylist/group", "groupId", group, "isPrivate", Boolean
        .toString(isPrivate));
  }

  
  /** A server that reported no version at login (8.5.2 or earlier). */
  public boolean isLegacyServer() {
    return getServerVersion() == 0;
  }

  public int getServerVersion() {
    // The value from the proxy's conversation map state serves as the server version here.
    return requester.getConvoMapState();
  }

  public int getServiceState() {
    return requester.getRunningState();
  }

  public void sendGroupMessage(String uid, String msg) {
    // Group messages key on placeid under chat/nway. sendMessageTo keys on userId under chat or
    // offlinemessages.
    sendMessageRequest(uid, msg, "placeid", "chat/nway", 28);
  }

  public void sendImage(String name) {
    AppLogger.logFine("sendImage: %s", name);
    String url = buildQuery("chat", "userId", name);
    sendRequestWithBody(HttpMethod.PUT, url, 44, null, name);
  }

  public void sendImageStart(String name) {
    AppLogger.logFine("sendImageStart: %s", name);
    String url = buildQueryParams("chat", new NameValuePair[] {
        new BasicNameValuePair("userId", name),
        new BasicNameValuePair("mixedContent", "begin")
    });
    sendRequestWithBody(HttpMethod.PUT, url, 41, null, name);
  }

  public final String buildBuddyPath(String uid, String group) {
    return buildQueryPair("buddylist/user", "userId", uid, "groupId", group);
  }

  public void update(String value) {
    // Identical in effect to setServerUrl.
    requester.setServerUrl(value);
  }

  public void removeConversation(String convoId) {
    String url = buildQueryParams("convomap", new NameValuePair[] {
        new BasicNameValuePair("action", "removeConvo"),
        new BasicNameValuePair("convoId", convoId)
    });
    sendRequest(HttpMethod.POST, url, 97);
  }

  public void setDevicePinned(String id, boolean isPinned) {
    // The isPinned flag is sent under the parameter name force.
    String url = buildQueryParams("call/pindevice", new NameValuePair[] {
        new BasicNameValuePair("id", id),
        new BasicNameValuePair("force", Boolean.toString(isPinned))
    });
    sendRequest(HttpMethod.POST, url, 59);
  }

  public void addGroupPresence(String group) {
    String url = buildQuery("presence", "groupId", group);
    sendRequest(HttpMethod.POST, url, 34);
  }

  public void setSmartCloud(boolean smartCloud) {
    requester.setSmartCloud(smartCloud);
  }

  public String getPath(String action) {
    return buildPath(action);
  }

  /**
   * Clears topic
   *
   * @param sid the place id of the chat
   */
  public void clearTopic(String sid) {
    if (isServiceReady()) {
      // Sends the literal text "undefined" as the topic with DELETE.
      String url = buildQueryPair("chat/nway", "placeid", sid, "topic", "undefined");
      sendRequest(HttpMethod.DELETE, url, 27);
    }
  }

  public void renameBuddyGroup(String oldName, String newName) {
    String url = buildQueryParams("buddylist/group", new NameValuePair[] {
        new BasicNameValuePair("oldGroupId", oldName),
        new BasicNameValuePair("newGroupId", newName)
    });
    sendRequestWithBody(HttpMethod.PUT, url, 14, null, oldName);
  }

  public void sendGroupImageStart(String imgName, String groupId) {
    // When either argument is null, only a log line is written.
    if (imgName != null && groupId != null) {
      AppLogger.logFine("Start sending image " + imgName + " to group " + groupId);
      String url = buildPath("chat/nway");
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("placeid", groupId));
      params.add(new BasicNameValuePair("image", imgName));
      sendRequestWithBody(HttpMethod.POST, url, 46,
          params, groupId);
    } else {
      AppLogger.logFine("sendGroupImageStart imageName or groupId is null");
    }
  }
  

  public void sendPresenceUsers(int action, String users) {
    String url = buildPath("presence");
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    nvps.add(new BasicNameValuePair("users", users));
    // The action code comes from the caller, and no data is attached.
    sendRequestWithBody(HttpMethod.POST, url, action, nvps, null);
  }

  /**
   * Closes the one-to-one or the offline chat with a user
   * 
   * @param uid 
   * @param offline
   */
  public void closeChat(String uid, boolean offline) {
    // Nothing is sent when logged out.
    if (isServiceReady()) {
      if(offline) {
        String url = buildQuery("offlinemessages", "userId", uid);
        sendRequest(HttpMethod.DELETE, url, 63);
      }else {
        String url = buildQuery("chat", "userId", uid);
        sendRequest(HttpMethod.DELETE, url, 24);
      }
    }
  }

  public final boolean isServiceReady() {
    // Same check as isSessionActive. Every guarded request method gates on it.
    return requester.isLoggedIn();
  }

  /**
   * The text travels in the POST body as form parameters attrName=name and msg=msg, and also as
   * the attached array {name, msg}. Nothing is sent when not logged in.
   */
  public final void sendMessageRequest(String name, String msg, String attrName, String path, int action) {
    if (isServiceReady()) {
      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      nvps.add(new BasicNameValuePair(attrName, name));
      nvps.add(new BasicNameValuePair("msg", msg));
      String[] reqData = new String[] { name, msg };
      String url = buildPath(path);
      sendRequestWithBody(HttpMethod.POST, url, action, nvps, reqData);
    }
  }

  /**
   * send messaging to a user
   * 
   * @param uid
   * @param msg
   * @param offline
   */
  public void sendMessageTo(String uid, String msg, boolean offline) {
    // For example, offline true gives path offlinemessages and action 62, while false gives chat
    // and action 22.
    String path = offline ? "offlinemessages" : "chat";
    int action = offline ? 62 : 22;
    sendMessageRequest(uid, msg, "userId", path, action);
  }

  /**
   * Uploads a file
   * @param requestId the request id
   * @param reqData the request data, the file name at index 1
   */
  public void uploadFile(String requestId, String[] reqData) {
    if (isServiceReady()) {
      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      nvps.add(new BasicNameValuePair("requestID", requestId));
      // reqData needs at least two entries: index 1 is the file name, and the whole array
      // travels as attached data.
      nvps.add(new BasicNameValuePair("filename", reqData[1]));
      // Shares the upload URL with uploadFileChunk; actions 91 and 92 tell them apart.
      String url = buildPath("filetransfer/upload");
      sendRequestWithBody(HttpMethod.POST, url, 91, nvps, reqData);
    }
  }

  public void inviteToChat(boolean isUser, String sid, String topic, String csv) {
    if (isServiceReady()) {
      String attrName = isUser ? "userId" : "placeid";
      // Pair order fixes the query string: the id first after '?', then inviteList and topic.
      String url = buildQueryParams("chat/nway", new NameValuePair[] {
          new BasicNameValuePair(attrName, sid),
          new BasicNameValuePair("inviteList", csv),
          new BasicNameValuePair("topic", topic)
      });
      sendRequest(HttpMethod.POST, url, 25);
    }
  }
  
  public void downloadFile(String convoId, String fileName, String escapedName) {
    if (isServiceReady()) {
      // The file name becomes a path segment through buildPath. The attached array is convoId,
      // fileName and escapedName, in that order.
      String url = buildPath("filetransfer"+"/"+fileName);
      sendRequestWithBody(HttpMethod.GET, url, 90, null, new String[] { convoId, fileName, escapedName });
    }
  }

  public void setChatTopic(String sid, String topic) {
    if (isServiceReady()) {
      String url = buildQueryPair("chat/nway", "placeid", sid, "topic", topic);
      sendRequest(HttpMethod.POST, url, 26);
    }
  }

  public final StringBuilder buildRequestUrl(int capacity, String serviceName) {
    // All URL builders start from this StringBuilder and append to it.
    return requester.buildBaseUrl(capacity, serviceName);
  }

  public void sendAlert(String ids, String message, boolean isUrgent) {
    // The isUrgent flag is sent under the parameter name isAllowed.
    String url = buildQueryParams("user/alerts", new NameValuePair[] {
        new BasicNameValuePair("receivers", ids),
        new BasicNameValuePair("message", message),
        new BasicNameValuePair("isAllowed", Boolean.toString(isUrgent))
    });
    sendRequest(HttpMethod.POST, url, 51);
  }

  public void sendFile(String convoId, String fileId, String fileName, String escapedName) {
    if (isServiceReady()) {
      // A GET with no form parameters; the four strings are carried only as attached data.
      String[] reqData = new String[] { convoId, fileId, fileName, escapedName };
      String url = buildPath("filetransfer");
      sendRequestWithBody(HttpMethod.GET, url, 89, null, reqData);
    }
  }

  public void uploadFileChunk(String fileId, String[] reqData) {
    if (isServiceReady()) {
      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      nvps.add(new BasicNameValuePair("fileId", fileId));
      // reqData must have at least one element, since index 0 is sent as userId and the whole
      // array is attached.
      nvps.add(new BasicNameValuePair("userId", reqData[0]));
      String url = buildPath("filetransfer/upload");
      sendRequestWithBody(HttpMethod.POST, url, 92, nvps, reqData);
    }
  }

  public final String buildQuery(String serviceName, String attrName, String attrVal) {
    // Only the value is URL-encoded; the attribute name is appended as given.
    return buildRequestUrl(100, serviceName).append('?').append(attrName)
        .append('=').append(HtmlUtils.urlEncode(attrVal)).toString();
  }

  /**
   * Creates a service request path with an attribute name/value pair
   * ex) serviceName ?attrName='attrVal1'&attvName='attrVal2'
   * @param serviceName the base URL
   * @param p1 the name of a cgi param
   * @param v1 the value for p1
   * @param p2 the second param
   * @param v2 the value of the second param
   * @return the path
   */
  public String buildQueryPair(String serviceName, String p1, String v1, String p2, String v2) {
    // For example, ("chat", "userId", "u", "typing", "true") gives chat?userId=u&typing=true, with
    // both values encoded and the names not.
    return buildRequestUrl(150, serviceName).append('?').append(p1)
        .append('=').append(HtmlUtils.urlEncode(v1)).append('&').append(p2).append('=')
        .append(HtmlUtils.urlEncode(v2)).toString();
  }

  /**
   * @param serviceName
   * @param nvp
   * @return built request parameter URL
   */
  public final String buildQueryParams(String serviceName, NameValuePair[] nvp) {
    StringBuilder sb = buildRequestUrl(200, serviceName);
    // A null or empty array yields the bare path. Otherwise the first pair follows '?' and each
    // later pair follows '&'.
    if (nvp != null) {
      char delim = '?';
      for (NameValuePair pair : nvp) {
        sb.append(delim);
        sb.append(pair.getName()).append('=').append(HtmlUtils.urlEncode(pair.getValue()));
        delim = '&';
      }
    }
    return sb.toString();
  }

  public final void sendRequest(HttpMethod method, String url, int action) {
    // The same proxy call as sendRequestWithBody, with no form parameters and no attached data.
    requester.sendHttpCommand(method, url, action, null, null);
  }

  public final void sendRequestWithBody(HttpMethod method, String url, int action,
      List<NameValuePair> nvp, Object requestAttachedData) {
    requester.sendHttpCommand(method, url, action, nvp, requestAttachedData);
  }

  public void setCookies(List<String> cookies) {
    requester.setCookies(cookies);
  }

  public void setCallback(HistoryRequest request) {
    // Passes the history request to the proxy's history handler.
    requester.onChatHistoryRequest(request);
  }

  public void sendJson(final String url, final JSONObject image) {
    // Forwards the URL and JSON to the proxy's image request.
    requester.requestImage(url, image);
  }

  /** True while the session holds an open n-way (group) chat. */
  public boolean isInGroupChat() {
    // The chat list may be null, which yields false. Otherwise the loop returns at the first n-way
    // chat it finds.
    app.chat.ChatListManager chats = session.getChatListManager();
    if (chats != null) {
      for (app.chat.ChatContentWrapper chat : chats.getChats()) {
        if (chat.isNWay()) {
          return true;
        }
      }
    }
    return false;
  }
}

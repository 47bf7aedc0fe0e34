package e.d.a.a.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import app.av.event.AvEventSender;
import app.av.callback.ConferenceUtils;
import app.log.AppLogger;

public class STProxyRequestSender implements ServiceConstants
{
  public String                      serverUrl;
  public String                      photoServerUrl;
  public String                      serverAddr;
  public String                      photoPortAddr;
  public String                      portAddr;                   // Port number
  public String                      ipAddr;
  public String                      userName;                   // User name
  public String                      encodedUserName;            // URL encoded user name
  public String                      token;
  public String                      anonymousAuthToken;
  public String                      password;                   // password
  public String                      loginType;                  // Login type
  
  public String sessionId;
  public String previousSessionId;
  public String deviceUid;

  public String proxyPassword;              
  
  public boolean                     loginCancelled;             // whether login has been cancelled by the user
  public boolean                     anonymous;                  // anonymous user
  public boolean                     smartCloud;                 // smart cloud user
  public boolean                     loggedOn;
  public boolean                     inRelogin;
  public boolean                     tokenLogin;
  public boolean                     tokenOnly;
  public boolean                     ignoreForcedLogout;
  public boolean                     shutdown;
  public String                      clientIpAddr;
  public int                         runningState;
  public String                      errorMessage;

  public HttpComm                    httpComm;
  public boolean                     requireTrustedCert;

  public final ArrayList             pendingPhotos = new ArrayList();
  public final Context mContext;
  public final SharedPreferences mPreferences;

  // Retry count per command; the last slot counts out-of-range commands.
  public final int[]                 retryCounts;

  public STProxyRequestSender(Context context)
  {
    mContext = context;
    mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    // Slots 0 to 106 hold one command each; slot 107 is shared by every command outside that
    // range, e.g. -1 and 200 both count there.
    retryCounts = new int[108];
    ignoreForcedLogout = true;
  }

  /**
   * Initialize data for sending a HTTP request
   * 
   * @param initListener
   *          Listener for the HTTP responses
   * @param data
   *          Data of HTTP request
   */
  public void configure(HttpResponseListener initListener, Bundle data)
  {
    serverAddr = data.getString("serverAddr");
    portAddr = data.getString("portAddr");
    userName = data.getString("userName");
    password = data.getString("password");
    proxyAuthEnabled = data.getBoolean("proxyAuthEnabled"); 
    proxyUseDiffCred = data.getBoolean("proxyUseDiffCred");
    proxyUserName = data.getString("pUserName"); 
    proxyPassword = data.getString("pPassword");
    smartCloud = data.getBoolean("isSmartCloud");  // Connecting to a smart cloud instance
    photoPortAddr = data.getString("photoPortAddr"); 
    requireTrustedCert = data.getBoolean("requireTrustedCert");
    anonymous = data.getBoolean("isAnonymous");
    anonymousAuthToken = data.getString("anonymousAuthToken");
    ipAddr = data.getString("ipAddr");
        
    AppLogger.fine("init data:\n\tSTProxyServerAddress: %s\n\tSTProxyPortNumber: %s\n\tSTProxyLoginName: %s\n\t" + "IsProxyAuthEnabled: %b\n\tIfProxyUsesDiffCred: %b\n\tProxyUserName: %s\n\t" + "IsSmartCloud: %b\n\tIsAnonymous: %b\n\tPhotoPort: %s\n\tRequireTrustedCert: %b", serverAddr, portAddr, userName, proxyAuthEnabled, proxyUseDiffCred, proxyUserName, smartCloud, anonymous, photoPortAddr, requireTrustedCert);
   
    // serverAddr must be in the bundle; a missing value makes trim() throw.
    buildServerUrl(serverAddr.trim());
    
    // httpComm is created only once, so a later configure keeps the first listener, but initClient
    // runs on every call.
    if (httpComm == null)
    {
      httpComm = new HttpComm(initListener, mContext,smartCloud);
    }
    // Initialize the client.
    this.httpComm.initClient(requireTrustedCert, proxyUserName, proxyPassword);
  }

  public List buildLoginParams(int initialStatus, String statusMessage){
    // Create a list of parameters that will be included as a value of form/urlencoded entity.
    List params = new ArrayList();
    params.add(new BasicNameValuePair("loginType", loginType));
    params.add(new BasicNameValuePair("ip", clientIpAddr));
    params.add(new BasicNameValuePair("username", userName));
    params.add(new BasicNameValuePair("initialStatus", Integer.toString(initialStatus)));
    params.add(new BasicNameValuePair("initialStatusMessage", statusMessage));
    if (this.deviceUid != null)
    {
      params.add(new BasicNameValuePair("deviceUID", this.deviceUid));
    }
      
    if (anonymous){
      // For anonymous authentication, the password is the anonymous auth token.
      params.add(new BasicNameValuePair("password", anonymousAuthToken));
      params.add(new BasicNameValuePair("loginMethod", "anonymous"));
    }
    else {
      // prefer the token unless a token login was already tried
      if (!TextUtils.isEmpty(token) && !tokenLogin){
        AppLogger.fine("Token log in");
        tokenLogin = true;
        params.add(new BasicNameValuePair("password", token));
        params.add(new BasicNameValuePair("loginMethod", "byToken"));
      }
      else {
        AppLogger.fine("Standard log in");
        tokenLogin = false;
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("loginMethod", "byPassword"));
      }
    }

    return params;
  }
  
  public final void buildServerUrl(String server) {
    if (!server.startsWith("http")){
      server = "http://" + server;
    } 
    
    // Smart cloud uses the server address without the port.
    if (smartCloud){
        serverUrl = server;
    } 
    else if (portAddr == null || portAddr.trim().length() == 0) {
      serverUrl = server;            
    }
    else {  
      serverUrl = new StringBuilder(server).append(':').append(portAddr.trim()).toString();        
    }
  }
    
  public void setPollTimeout(int value)
  {
    pollTimeout = value;
  }

  public void incrementRetryCount(int command)
  {
    // Out-of-range commands are counted in the last slot
    if (command < 0 || command >= 107)
    {
      command = 107;
    }

    retryCounts[command]++;
  }

  /**
   * Set the count for the retry command.
   * 
   * @param command
   *          The command to retry.
   */
  public void setRetryCount(int command, int count)
  {
    if (command < 0 || command >= 107)
    {
      command = 107;
    }
    
    retryCounts[command] = count;
  }

  /**
   * Get the current retry count for a command.
   * 
   * @param command
   *          The command whose retry count is retrieved.
   * @return The current retry count of the command.
   */
  public int getRetryCount(int command)
  {
    if (command < 0 || command >= 107)
    {
      return retryCounts[107];
    }
    
    return retryCounts[command];
  }

  /**
   * Returns whether a failed command should be retried. If so, the retry count is incremented and the delay is waited.
   * 
   * @param command
   *          The command issued.
   * @param maxRetries
   *          The maximum number of retries.
   * @param delay
   *          The delay between retry attempts.
   * 
   * @return True if the request should be retried; False otherwise.
   */
  public boolean retryCommand(int command, int maxRetries, int delay)
  {
    int currentRetryCount = getRetryCount(command);
    Integer retryAttempt = currentRetryCount + 1;
    String commandName = ServiceCommands.describeCommand(command);

    // The count is read before it is incremented. With maxRetries 3, counts 0, 1 and 2 return true
    // and count 3 returns false. The count is never reset here, and maxRetries 0 or less never
    // retries.
    if (currentRetryCount < maxRetries)
    { // retry if the number of retry attemps is less than maxRetries.

      incrementRetryCount(command);
      AppLogger.fine("retry command %s attempt #%d failed, retrying", commandName, retryAttempt);
      if (delay > 0)
      {
        // Blocks the calling thread for delay milliseconds; SystemClock.sleep ignores interrupts.
        SystemClock.sleep(delay);
      }
      return true;
    }
    
    AppLogger.fine("retry command %s attempt #%d failed, quit", commandName, retryAttempt);
    return false;
  }

  public void setInRelogin(boolean inRelogin)
  {
    this.inRelogin = inRelogin;
  }

  public void cancelLogin()
  {
    AppLogger.info("User cancelled login.");
    this.loginCancelled = true;
  }
  
  public boolean proxyAuthEnabled;
  public boolean proxyUseDiffCred;
  public String  proxyUserName;
  public int pollTimeout = 30;
    
  public int getRunningState() {
    return runningState;
  }

  /**
   * Whether the user cancelled login.
   * @return true if login was cancelled
   */
  public boolean getLoginCancelled() {
    return loginCancelled;
  }

  public List getCookies() {
    // Null when disconnected.
    return (null != httpComm) ? httpComm.getCookies() : null;
  }

  public int getPollTimeout() {
    return pollTimeout;
  }

  public String getProxyPassword() {
    return proxyPassword;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getSessionId() {
    return sessionId;
  }
  
  public boolean hasToken() {
    return !TextUtils.isEmpty(token);
  }
  
  public boolean isDisconnected() {
    return null == httpComm; 
  }

  public boolean getLoggedOn() {
    return loggedOn;
  }

  public boolean getInRelogin() {
    return inRelogin;
  }

  public boolean getIgnoreForcedLogout() {
    return ignoreForcedLogout;
  }

  public boolean getShutdown() {
    return shutdown;
  }

  public String getPreviousSessionId() {
    return previousSessionId;
  }

  public void setPreviousSessionId(String previousSessionId) {
    this.previousSessionId = previousSessionId;
  }

  /** Sets the status message alone (command 31). */
  public void sendStatusMessage(String statusMessage) {
    sendPost(buildApiUrl("user/status?statusMessage=" + UrlUtils.urlEncode(statusMessage)), 31, null);
  }

  public boolean getTokenLogin() {
    return tokenLogin;
  }
  
  public void setEncodedUserName(String userName) {
    this.encodedUserName = ConferenceUtils.urlEncode(userName);
  }

  public void setLoggedOn(boolean logon) {
    this.loggedOn = logon;
  }

  public void setLoginCancelled(boolean loginCancelled) {
    this.loginCancelled = loginCancelled;
  }


  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  /**
   * Pauses the request queue and, if logged on and not already in relogin, starts a relogin by terminating the long
   * poll.
   * 
   * @param ignoreForcedLogout
   *          - Stored as the flag that tells whether the forced-logout event is to be ignored.
   */
  public void handleForcedLogout(boolean ignoreForcedLogout) 
  {
    AppLogger.fine("ignoreForcedLogout = %b, Logon = %b", ignoreForcedLogout, loggedOn);
    if (null != this.httpComm)
    {
      // The queue is paused even when no relogin starts below.
      this.httpComm.setQueuePaused(true); // stop sending queued requests
      if (!inRelogin && loggedOn)
      { // terminateLongPoll() when 'ForceLogout' event received.
        AvEventSender.getInstance().sendAvEvent(mContext, 820, null);
        // inRelogin is set before terminateLongPoll() so the delete goes out as command 4 instead
        // of 3. Only the first forced logout while logged on gets here; later ones just keep the
        // queue paused.
        inRelogin = true;
        this.ignoreForcedLogout = ignoreForcedLogout;

        terminateLongPoll();
      }
      else
      {
        AppLogger.fine("No action performed since not logged in or already in relogin. InRelogin = %b, Logon = %b", this.inRelogin, this.loggedOn);
      }
    }
  }

  public void setNonce(String nonce){
    if (null != this.httpComm){
      // Dropped when there is no httpComm.
      this.httpComm.setNonce(nonce);
    }
  }

  /**
   * Save the session id.
   * @param stSessionId
   *          the session id to store.
   */
  public void setSessionId(String stSessionId) {
	this.sessionId = stSessionId;
  }

  /**
   * Builds an api url from the path and the url encoded user.
   * 
   * @param path
   *          The desired url after the api path.
   * @param user
   *          The user appended url encoded.
   * @return url including api context paths.
   */
  public String buildUrl(String path, String user)
  {
    StringBuilder url = new StringBuilder(200);
    url.append(serverUrl).append("/stwebapi/").append(path).append(UrlUtils.urlEncode(user));
    return url.toString();
  }
  
  /**
   * Drains the queue of pending http requests.
   */
  public void cancelPending()
  {
    if (httpComm != null)
    {
      httpComm.clearQueues();
    }
  }

  public void logout(boolean forceLogout)
  {   
    this.errorMessage = null;
    // The token is cleared on every logout, so a later buildServerUrl no longer takes the token
    // branch. If neither branch below runs, only this and errorMessage change.
    this.token = "";
    
    if (forceLogout){
      // In execution path of ForceLogout.
      this.loggedOn = false;
      this.inRelogin = false;
      this.runningState = 0;
      cleanup();
    } else if (loggedOn){
      // Logged in, so do a software logout
      deleteUserFromWatchlist();
      endUpdate();
      deleteBroadcast();
      deleteConnect();

      this.loggedOn = false;
      this.inRelogin = false;
      // loggedOn and inRelogin are cleared only after the four requests above, because each of
      // them returns early unless loggedOn is true. inRelogin is false here, so the long-poll
      // delete uses command 3.
      terminateLongPoll();
    }
  }

  /**
   * Asks the server to terminate the user's long poll session.
   */
  public void terminateLongPoll()
  {       
    String url = buildApiUrl("RTCServlet/" + this.sessionId + "/user");
    // Command 4 during relogin, 3 otherwise.
    sendDelete(url, (inRelogin ? 4 : 3));
    AppLogger.fine("Request server to terminate/clean long poll (InRelogin = %b), url = %s", inRelogin, url);
  }

  /**
   * Sends the logoff request with the session id.
   */
  public void logoff()
  {
    HttpComm comm = this.httpComm;
    if (comm != null)
    {
      String url = buildApiUrl("user/connect");
      // Command 5 during relogin, 32 otherwise.
      int command = inRelogin ? 5 : 32;
      List params = new ArrayList();
      params.add(new BasicNameValuePair("sid", this.sessionId));
      comm.sendRequest(HttpRequest2.HttpMethod.DELETE, url, command, params);
      AppLogger.fine("Logoff (InRelogin = %b), url = %s", inRelogin, url);
    }
  }


  public void setRunningState(int runningState) {
    this.runningState = runningState;
  }

  
  public void logon(String clientId, int initialStatus, String statusMessage, String deviceUid) {
    AppLogger.info("PROXY_LITE_EVENT: DOING LOGON");
    String uri = serverAddr.trim();

    buildServerUrl(uri);

    // A null photoPortAddr throws here. The photo url is built from the trimmed raw address, not
    // serverUrl, so no scheme is added: "host" with port "9443" gives "host:9443".
    if (photoPortAddr.equals("0") || photoPortAddr.isEmpty())
    {
      this.photoServerUrl = null;
    }
    else
    {
      StringBuilder builder = new StringBuilder();
      builder.append(uri);
      builder.append(":");
      builder.append(photoPortAddr);
      this.photoServerUrl = builder.toString();
    }
    
    // An IP set earlier is kept. Otherwise ipAddr from configure is used, then the cached
    // preference, then a fixed default.
    if (TextUtils.isEmpty(clientIpAddr))
    {
      clientIpAddr = ipAddr;
      AppLogger.fine("mIpAddr==%s",clientIpAddr);
      if (TextUtils.isEmpty(clientIpAddr))
      {
        clientIpAddr = mPreferences.getString("cachedIpAddress", "243.214.130.241");
      }
    }
    // Together with the two clauses below, a null password passes only for smart cloud, or for
    // token-only anonymous login. Any failure here reports error 900 through event 800 and leaves
    // loggedOn unchanged.
    if (serverAddr == null 
       || portAddr == null
       || userName == null
         // either using token only to login or using userName/pwd
       || !(tokenOnly || smartCloud || password != null)
         // either using token only to login or using userName/pwd
       || !(!tokenOnly || smartCloud || anonymous || password != null))
    {
      HashMap<String, Object> myData = new HashMap<String, Object>();
      myData.put("error", 900);
      AvEventSender.getInstance().sendAvEvent(mContext, 800, myData);
      return;
    }

    // proxy requires credentials
    if (proxyAuthEnabled && proxyUseDiffCred && (proxyUserName == null || this.proxyPassword == null))
    {
      HashMap<String, Object> myData = new HashMap<String, Object>();
      myData.put("error", 902);
      AvEventSender.getInstance().sendAvEvent(mContext, 800, myData);
      return;
    }

    // In execution path of LogIn to this site
    this.loginCancelled = false;
    // The checks above return before this line, so a rejected logon leaves loggedOn as it was.
    this.loggedOn = true;  // Set to true on start of login.
    this.loginType = clientId;
    this.deviceUid = deviceUid;
    
    AppLogger.fine("CLIENT_ID=%s", this.loginType);

    String url = buildApiUrl("user/connect");
    
    if (smartCloud && !anonymous){ 
      // Smart cloud sends only token parameters, as command 33 during relogin and 1 otherwise;
      // every other login is command 1.
      int loginCmd = inRelogin ? 33 : 1; 
      List params = buildTokenLoginParams(initialStatus, statusMessage);
      AppLogger.fine("@SAML_LOGIN-TOKEN-LOGIN " + url);        
      this.sendPost(url, loginCmd, params);
    } else {
      this.sendPost(url, 1, buildLoginParams(initialStatus, statusMessage));
      AppLogger.info("login: serverUrl = " + serverUrl + " userName = " + userName);
    }        

    // Every logon resets the poll timeout to 30, overriding any earlier setPollTimeout().
    setPollTimeout(30);
    return;
  }

  /**
   * Shuts down the HTTP communication after a short delay, sends the shutdown event and clears the pending photo
   * requests.
   */
  public void cleanup() {
    AppLogger.fine("STProxyRequestSender cleanup()");
    if (this.httpComm != null) {
      AppLogger.fine("Cleaning up");
      final HttpComm comm = this.httpComm;
      Thread shutdownThread = new Thread(new Runnable() {
        public void run() {
          try {
            // sleep briefly before actual cleanup.
            Thread.sleep(3000);
            
            if (null != comm)
            {
              comm.cleanup();
            }
          } catch (InterruptedException e) {

            e.printStackTrace();
          }
        }
      }, "HTTPComm shutdown");
      shutdownThread.start();
      // The field is cleared at once, so later sends are dropped and isDisconnected() is true,
      // while the thread still cleans up the old instance through its local copy.
      this.httpComm = null; // null out the http comm now since we have a local ref that we use in the shutdown
                            // thread.
    }

    this.shutdown = true;
    AvEventSender.getInstance().sendAvEvent(mContext, 810, null);
    if (null != pendingPhotos)
      pendingPhotos.clear();
  }
  
  /**
   * Requests a user's photo.
   * 
   * @param userId
   *          The user id whose photo is requested.
   * @param path
   *          The photo path.
   * @return False if the user is not logged on; True otherwise.
   */
  public boolean requestPhoto(String userId, String path)
  {
    if (!this.loggedOn)
    {
      AppLogger.info("STProxyRequestSender: getPhotoByPhotoUrl, user is not login to STProxy");
      return false;
    }
    if (path != null && userId != null)
    {      
      // The id is added before fetching so a failed fetch, which calls notifyPhotoResult, removes
      // it again. Returns true even when nothing is requested because path or userId is null.
      pendingPhotos.add(userId);
      fetchPhoto(path, userId);
    }
    return true;
  }
  
  public final void notifyPhotoResult(String userId, Bitmap photoImage, int errCode){
    // ArrayList.remove drops only the first matching entry, so a user requested twice stays listed
    // until both results arrive.
    pendingPhotos.remove(userId);
    final HashMap<String, Object> photoData = new HashMap<String, Object>();
    photoData.put("userId", userId);
    photoData.put("photoImage", photoImage);
    if (photoImage == null){
      // The error code is added only when no image came back.
      photoData.put("error", errCode);
    }
    AvEventSender.getInstance().sendAvEvent(mContext, 814, photoData);
  }
        
  public final void fetchPhoto(String path, String id)
  {
    if (!this.loggedOn || path == null || path.trim().length() <= 0) {
      return;
    }
    
    StringBuilder photoUrlBuilder = new StringBuilder();
    try
    {
      path = ConferenceUtils.urlDecode(path.trim());  
      if (path.startsWith("/stwebapi/userphoto")) {
        photoUrlBuilder.append(serverUrl);
        photoUrlBuilder.append(path);
      } else {
        URL photoUrl = new URL(path);
      
        if (photoServerUrl != null) 
        {
         photoUrlBuilder.append(photoServerUrl);
         photoUrlBuilder.append(photoUrl.getPath());
         if(photoUrl.getQuery() != null) {
           photoUrlBuilder.append('?');
           photoUrlBuilder.append(photoUrl.getQuery());           
         }
        } else 
        { 
          photoUrlBuilder.append(path);
        }
      }
      // Building a URL here also validates the final address: a MalformedURLException lands in the
      // catch and is reported as error 918.
      AppLogger.fine("STProxyRequestSender: getPhoto() url = %s", new URL(photoUrlBuilder.toString()));
      sendCommand(HttpRequest2.HttpMethod.GET, photoUrlBuilder.toString(), 36, null, id);
    }catch (Exception e)
    {
      AppLogger.fine("STProxyRequestSender getPhoto() - exception %s", e);
      notifyPhotoResult(id, null, 918);
    }
  }

  public void updateCookies(List cookies)
  {
    if (null != httpComm)
    {
      httpComm.updateCookies(cookies);
    }
  }

  public void sendDelete(String url, int id){
    sendCommand(HttpRequest2.HttpMethod.DELETE, url, id, null, null);
  }  
  public void sendPost(String url, int id, List params){
    sendCommand(HttpRequest2.HttpMethod.POST, url, id, params, null);
  }  
  public void sendPut(String url, int id, Object userObj){
    sendCommand(HttpRequest2.HttpMethod.PUT, url, id, null, userObj);
  }  

  public void sendCommand(HttpRequest2.HttpMethod method, String url, int id, List params, Object userObj){
    // Requests are dropped without notice when httpComm is null, e.g. after cleanup().
    if (null != httpComm){
      final HttpRequest2 request = new HttpRequest2(method, url, id, params, userObj);
      AppLogger.fine("STProxy send %s", request);
      httpComm.enqueueRequest(request);
    }
  }

  public void sendNamedCommand(String name, String url, int id, List params){
    if (null != httpComm){
      if (httpComm.isClientReady()){
        try {
          // name must match a HttpMethod constant exactly; anything else throws
          // IllegalArgumentException, which is caught and logged.
          sendCommand(Enum.valueOf(HttpRequest2.HttpMethod.class, name), url, id, params, null);
        } catch (Exception ex){
          AppLogger.fine(ex, "httpProxyCmdSend");
        }
      }
    }
  }
  
  /**
   * Appends api path to the url.
   * 
   * @param path
   *          The desired url with in the api path.
   * @return url including api context paths.
   */
  public String buildApiUrl(String path)
  {
    StringBuilder url = new StringBuilder(200);
    // path is appended unencoded, so callers must encode any query values themselves.
    url.append(serverUrl).append("/stwebapi/").append(path);
    return url.toString();
  }

  
  public void setQueuePaused(boolean paused){
    if (null != httpComm)
    {
      httpComm.setQueuePaused(paused);
    }
  }

  /**
   * Deletes a user from the watchlist.
   */
  public void deleteUserFromWatchlist()
  {
    if (loggedOn)
    {
      StringBuilder deleteUserFromWatchList = new StringBuilder("presence");
      deleteUserFromWatchList.append("?users=").append(encodedUserName);
      // The current time makes each url unique.
      deleteUserFromWatchList.append("&noCache=").append(System.currentTimeMillis());
      String url = buildApiUrl(deleteUserFromWatchList.toString());
      sendDelete(url, 101);
      AppLogger.fine("[STProxyRequestSender] deleteUserFromWatchlist() url = " + url);
    }
  }  

  /**
   * Ends the update (sent after deleting the user from the watchlist).
   */
  public void endUpdate()
  {
    if (loggedOn)
    {
      final String url = buildApiUrl("RTCServlet/" + this.sessionId + "/endUpdate");
      sendPut(url, 102, null);
      AppLogger.fine("[STProxyRequestSender] endUpdate() url = " + url);
    }
  }

  /**
   * Deletes broadcast.
   */
  public void deleteBroadcast()
  {
    if (loggedOn)
    {
      StringBuilder deleteBroadcast = new StringBuilder("RTCServlet/" + this.sessionId + "/user");
      deleteBroadcast.append("?broadcast=").append("false");
      deleteBroadcast.append("&userName=").append(ConferenceUtils.urlEncode(this.userName));
      String url = buildApiUrl(deleteBroadcast.toString());

      sendDelete(url, 103);
      AppLogger.fine("[STProxyRequestSender] deleteBroadcast() url = " + url);
    }
  }

  /**
   * Deletes connection.
   */
  public void deleteConnect()
  {
    if (loggedOn)
    {
      StringBuilder deleteConnect = new StringBuilder("user/connect");
      deleteConnect.append("?username=").append(encodedUserName);
      deleteConnect.append("&sessionId=").append(this.sessionId);
      deleteConnect.append("&noCache=").append(System.currentTimeMillis());
      String url = buildApiUrl(deleteConnect.toString());

      sendDelete(url, 104);
      AppLogger.fine("[STProxyRequestSender] deleteConnect() url = " + url);
    }
  } 
  
  
  
  /**
   * Get user information.
   */  
  public boolean getUserInfo(String user)
  {
    if (!loggedOn || httpComm == null)
    {
      AppLogger.info("STProxyRequestSender: getUserInfo(), user is not login to STProxy");
      return false;
    }

    String url = buildUrl("userinfo?user=", user);
    httpComm.sendRequestWithTag(HttpRequest2.HttpMethod.GET, url, 35, null, user);
    AppLogger.fine("[STProxyRequestSender] getUserInfo url= %s", url);
    return true;

  }
  
  public List buildTokenLoginParams(int initialStatus, String statusMessage){
    // Create a list of parameters that will be included as a value of form/urlencoded entity
    List params = new ArrayList();
    params.add(new BasicNameValuePair("loginType", this.loginType));
    params.add(new BasicNameValuePair("ip", clientIpAddr));
    // A negative status leaves the status unchanged.
    if ( initialStatus > -1 ) {
      params.add(new BasicNameValuePair( "initialStatus", Integer.toString(initialStatus) ));
      params.add(new BasicNameValuePair( "initialStatusMessage", statusMessage ) );
    }
    if (this.deviceUid != null){
      params.add(new BasicNameValuePair("deviceUID", this.deviceUid));
    }
    params.add(new BasicNameValuePair("loginMethod", "byToken"));

    return params;
  }    

  // Sets the server token
  public void setToken(String token) {
    this.token = token;                 
  }
  
  public void reLogin(String clientId, int initialStatus, String statusMessage){      
    this.loginType = clientId;
    AvEventSender.getInstance().sendAvEvent(mContext, 802, null);
    List params = new ArrayList();
    String loginMethod = null;
    
    if (smartCloud && !anonymous){
      params = buildTokenLoginParams(initialStatus, statusMessage);
      loginMethod = "byToken";
    } else {
      params = buildLoginParams(initialStatus, statusMessage);
      loginMethod = "byPassword";
    }

    String url = buildApiUrl("user/connect");    
    // Relogin always uses command 33 and sends event 802 before the request.
    sendPost(url, 33, params);
    AppLogger.fine("ReLogin: url=%s,  userName=%s, loginMethod=%s", url, userName, loginMethod);
  }

  public void startRtcPoll()
  {
    HttpComm comm = this.httpComm;
    if (this.loggedOn && comm != null)
    {
      if (comm.isRTCInProgess())
      {
        AppLogger.fine("doRTCPoll already in progress, do not want to start another one" );        
      } else
      {
        int timeout = this.smartCloud ? 60 : this.getPollTimeout();
        // The timeout is also sent in the url.
        String query = "RTCServlet?format=json&dojo.preventCache=1263922824198&timeout=" + timeout;
        String url = buildApiUrl(query);
        AppLogger.fine("url = %s", url);
        
        HttpRequest2 request = new HttpRequest2(HttpRequest2.HttpMethod.GET, url, 12, null, null);
    
        // The local wait is 10 longer than the timeout sent to the server. With the default 30 the
        // url carries 30 and startRtc gets 40; smart cloud gives 60 and 70.
        timeout += 10; 
        comm.startRtc(request, timeout);        
      }
    } else
    {
      AppLogger.fine("No action performed because not logged in" );
    }
      
  }
}

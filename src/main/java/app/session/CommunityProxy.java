/*
 * Wraps a ChatService for one SametimeSession and passes its login, state and logout events on to
 * ProxyListener objects. The ChatListenerBase callbacks (onConnectionStateChanged, onLoginSuccess)
 * update connectionState, then notify a copy of the listeners taken under lock, with the host
 * listener last. connectionState is an int named by stateName. Values 0 to 4 run from DISCONNECTED
 * to CONNECTED_PUSH_MODE, and negative values are logout reasons. Each change is stored in the
 * session settings, and cleanup drops every listener and shuts the chat service down.
 */
package app.session;

import com.ibm.android.sametime.STNotificationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.login.ChatListenerBase;
import app.log.AppLogger;

public class CommunityProxy implements ChatListenerBase {
	
	public final SametimeSession session;
	/**
	 * Registered listeners, a raw list of ProxyListener objects. Every read and write in this
	 * class holds lock, and notifications loop over a copy from listenerSnapshot, never over this
	 * list.
	 */
	public final List listeners;
	public final Object lock;
	/**
	 * Filled by addDevice. It is locked only during cleanup, and getDevices returns this same
	 * list, not a copy.
	 */
	public final List devices;
	/**
	 * A bit set that starts at 4352. parseCommunityValue only ORs bits in and never clears them.
	 */
	public int communityFlags;
	public int connectionState;
	public final ChatService chatService;
	/**
	 * One extra listener kept apart from listeners. setHostListener replaces it, and
	 * listenerSnapshot adds it after the others.
	 */
	public ProxyListener hostListener;
	
	public CommunityProxy(SametimeSession session) {
		this.session = session;
		chatService = new ChatService(session);
		listeners = new ArrayList();
		lock = new Object();
		devices = new ArrayList();
		communityFlags = 4352;
		// Starts from the last state stored in preferences, not from 0, so isConnected can be true
		// before this instance has logged in.
		connectionState = SametimePreferences.getInstance().getLatestConnectionState();		
	}
	
	public void addDevice(String type, String id, String name) {
		devices.add(new DeviceInfo(type, id, name));
	}

    public void removeListener(ProxyListener stProxyEventListener){
    	AppLogger.fine("remove listener %s", stProxyEventListener);
    	synchronized (lock) {
    		listeners.remove(stProxyEventListener);
    	}
    }
	
	public void cancelLogin() {
		chatService.cancelLogin();
	}
	
	/**
     * Drops all listeners and devices and shuts down the chat service.
     */
    public void cleanup(){
    	// All clearing happens under lock, so a concurrent listenerSnapshot sees either every
    	// listener or none. Any exception, including one from chatService.shutdown, is logged and
    	// swallowed.
    	try{
    		synchronized (lock) {
    			listeners.clear();
    			hostListener = null;
    			devices.clear();
    			chatService.shutdown();
    		}
    	}catch(Exception ex){
    		AppLogger.error(ex, "in cleanup");
    	}
    }
    
	public void notifyResult(int result){
    	AppLogger.fine("result = %d", result);
    	// These results carry no user details: name, id and avatar are null and type is 0, unlike
    	// the call made in onLoginSuccess.
    	for (ProxyListener each : (List<ProxyListener>) listenerSnapshot()) {
    		each.onLoginResult(result, null, null, 0, null);
    	}
    }
    
    /**
     * Only negative states are accepted. refreshConnection leaves a negative state unchanged and
     * passes forceLogout true only for -1. logout then finds the state already set, so it only
     * notifies listeners.
     */
    public void logoff(final int reason) {
    	if (reason >= 0) {
    		throw new IllegalArgumentException("logoff reason must be negative");
    	}
    	setConnectionState(reason);
    	refreshConnection();
    	logout(reason);
    }
   
    public int getConnectionState() {
		return connectionState;
	}
    
    public final List listenerSnapshot() {    	
    	// Copying lets callbacks add or remove listeners without disturbing the caller's loop, and
    	// lock is not held while listeners run.
    	synchronized (lock) {
    		List listenerCopy = new ArrayList(listeners);
    		if (hostListener != null) listenerCopy.add(hostListener);
    		return listenerCopy;
    	}
    }

	public List getDevices() {
		return devices;
	}
	
	public List getNonSoftphoneDevices() {
		List nonSoftphoneDevices = new ArrayList();
		Iterator i = devices.iterator();
		while (i.hasNext()) {
			DeviceInfo device = (DeviceInfo)i.next();
			// Calling equals on the constant keeps a device whose type is null instead of
			// throwing. A new list is built on each call.
			if (!"SOFTPHONE_DEVICE".equals(device.type)) {
				nonSoftphoneDevices.add(device);
			}
		}
		return nonSoftphoneDevices;
	}
	
    public ChatService getChatService() {
		return chatService;
	}

	public ChatListenerBase.LoginFlow getLoginFlow() {
		return SametimePreferences.getInstance().getActiveCommunity().getLoginFlow();
	}

	public boolean isLoggedIn() {
		return chatService.isSessionActive();
	}
	
	public boolean isConnected() {
		// True for 3 (CONNECTED), 4 (CONNECTED_PUSH_MODE) and any higher value. Every negative
		// logout state counts as not connected.
		return getConnectionState() >= 3;
	}
	
	public void refreshConnection() {
		// A positive state drops to 0 through setConnectionState, so the change is stored but no
		// listener gets onStateChanged.
		if (connectionState > 0) {
			setConnectionState(0);
		}
		// For example, state -1 (SERVER_FORCED_LOGOUT) passes true, while -5 (USER_LOGOUT) or a
		// state just dropped from 3 to 0 passes false.
		chatService.logout(connectionState == -1);
	}
	
	public void recoverSession() {
		chatService.recoverSession();
	}
	
	public void sendStatusIfLoggedIn() {
		chatService.sendStatusIfLoggedIn();
	}

	/**
	 * Returns a string describing this community proxy's connection status.
	 * Format: Community [${connectionState}]
	 */
	public String toString() {
		// Prints the name, not the number: state 3 gives "Community [CONNECTED]" and an unlisted
		// value gives "Community [UNKNOWN]".
		return "Community [" + stateName(connectionState) + "]";
	}

	public static class DeviceInfo {
		public String id;
		public String type;
		public String name;
		
		public DeviceInfo(String type, String id, String name) {
			this.id = id;
			this.type = type;
			this.name = name;
		}
	}

	public void login(boolean reloadSettings) {
		chatService.login(reloadSettings);
	}
	
	

	public void onConnectionStateChanged(int state) {
		// Read before setConnectionState overwrites the field, so the check for a move from
		// RETRYING below can still see the previous state.
		int oldState = connectionState;
		// A repeated report of the current state returns false and does nothing: no reconnect work
		// and no listener calls.
		if (setConnectionState(state)) {	
			// The reconnect steps run on every change into 3, whatever the previous state. Only
			// the token reset also needs the previous state to be 2 and a cloud community.
			if (state == 3) {
				
				// connected again after retrying: drop the stored secret
				if (oldState == 2
						&& session.getSettings().isCloudCommunity()) {
					chatService.requester.storeAuthToken("");
				}
				
				if (session.isPushEnabled()) {
					chatService.fetchPendingMessages();
				}
				session.getConversations().resetOutstandingRequests();
			}
			
			for (ProxyListener eachListener : (List<ProxyListener>) listenerSnapshot()) {
				eachListener.onStateChanged(state);
			}
			// Runs after the listeners are told, and passes true for state 3 and above.
			STNotificationManager.getInstance().setConnected(state >= 3);
		}
	}	
	
	/**
	 * Returns true only when the value actually changes, and only then logs and stores it.
	 * onConnectionStateChanged relies on this result to skip duplicate reports.
	 */
	public final boolean setConnectionState(int state) {
		if (connectionState != state) {
			AppLogger.info("Connection state changing from " + stateName(connectionState) + " to " + stateName(state));
			connectionState = state;
			session.getSettings().setLatestConnectionState(state);
			return true;
		} else {
			return false;
		}
	}
	
	 public void setToken(String token){
		chatService.setToken(token);
     }
	 
	 public void onLoginSuccess(String userName, String userId,
				int type, String avatar) {

			AppLogger.fine("userId = %s, userName = %s",  userId, userName );					
			session.getConversations().updateContact(session.getState(), userId, userName, type, avatar);
			// Sets 3 directly, so onStateChanged listeners and the reconnect steps of
			// onConnectionStateChanged are skipped. A later report of 3 through
			// onConnectionStateChanged then finds nothing changed, and listeners learn of the
			// login only through onLoginResult with result 0.
			setConnectionState(3);
			session.getSettings().updateLocation(session.getContext());
			
			for (ProxyListener eachListener : (List<ProxyListener>) listenerSnapshot()) {
				eachListener.onLoginResult(0, userName, userId, type, avatar);
			}
			
		}
	 
	
	
     
     public void clearPinDevice(){        
    	 AppLogger.fine("calling clearPINDevice");
    	 chatService.pinDevice();
     }
     /**
      * Unpin the device
      */
     public void unpinDevice(String deviceId){
    	 
    	AppLogger.fine("deviceId = %s", deviceId);
 		chatService.setDevicePinned(deviceId, false);
     }
     
 	public int getCommunityFlags() {
 		return communityFlags;
 	}

     public void setSmartCloud(boolean smartCloud) {
    	 chatService.setSmartCloud(smartCloud);
     }     
     
     public static String stateName(int connectionState) {
 		switch (connectionState) {
 		case 0:
 			return "DISCONNECTED";
 		case 1:
 			return "LOGGING_IN";
 		case 2:
 			return "RETRYING";
 		case 3:
 			return "CONNECTED";
 		case 4:
 			return "CONNECTED_PUSH_MODE";
 		case -5:
 			return "USER_LOGOUT";
 		case -1:
 			return "SERVER_FORCED_LOGOUT";
		case -2:
 			return "NETWORK_ERROR_FORCED_LOGOUT";
 		case -3:
 			return "MDM_FORCED_LOGOUT";
 		case -4:
 			return "USER_CANCELLED_LOGIN";
 		case -7:
 			return "DEVICE_SHUTDOWN";
 		case -6:
 			return "REMAIN_ONLINE_EXPIRED";
 		}
 		// Values outside the listed cases, such as 5 or -8, fall through to "UNKNOWN".
 		return "UNKNOWN";
 	}
     
     public void logout(int status) {    	 
    	 // The state is set without the reconnect steps or the onStateChanged calls of
    	 // onConnectionStateChanged. This method never asks chatService to log out; logoff does
    	 // that first through refreshConnection.
    	 setConnectionState(status);
    	 AppLogger.fine("logout");    	
    	 // Presence is reset to 0 and all notifications are cleared before any listener sees
    	 // onLogout.
    	 session.getState().setPresence(0);
    	 STNotificationManager.getInstance().clearAllNotifications();
    	 for (ProxyListener eachListener : (List<ProxyListener>) listenerSnapshot()) {
    		 eachListener.onLogout(status);
    	 }
     }

	public void notifyResultWithMessage(int result, String message) {
		AppLogger.fine("result = %d", result);
		for (ProxyListener eachListener : (List<ProxyListener>) listenerSnapshot()) {
    		eachListener.onResult(result, message);
    	}
	}
   
	public void setHostListener(ProxyListener listener) {
		AppLogger.fine("set host listener %s", listener);
		synchronized (lock) {
			// Passing null removes the host listener. The lock orders this change against
			// listenerSnapshot.
			hostListener = listener;		
		}
	}
	
    public void addListener(ProxyListener stProxyEventListener){
    	AppLogger.fine("add listener %s", stProxyEventListener);
    	synchronized (lock) {
    		 listeners.add(stProxyEventListener);
    	}
    }

     
     public void setServerUrl(String serverUrl) {
    	 chatService.setServerUrl(serverUrl);
     }
   
     public static String avStatusName(final String newStatus) {
 		// A non-numeric string makes Integer.parseInt throw NumberFormatException, which is not
 		// caught here. Note that 1 maps to audio and video on, and 2 to audio only.
 		int status = Integer.parseInt(newStatus);
 		switch (status) {
 		case 0:
 			return "STATUS_AUDIO_OFF_VIDEO_OFF";
 		case 2:
 			return "STATUS_AUDIO_ON_VIDEO_OFF";
 		case 1:
 			return "STATUS_AUDIO_ON_VIDEO_ON";
 		}
 		return "Unknown AV Status";
 	}

     public void parseCommunityValue(JSONObject o) {
    	 // Expects
    	 // {"communityValue":{"communities":{"community":[{"communityPredefineName":...}]}}}. A
    	 // null object or a missing communityValue leaves the flags as they are.
    	 if( ( o != null ) && ( o.optJSONObject("communityValue") != null ) ){
    		try {
 				JSONObject object = o.optJSONObject("communityValue");
 				JSONObject communties = object.getJSONObject("communities");
 				
 				JSONArray communityJarr = communties.getJSONArray("community");
 				
 				int size = communityJarr.length();
 				
 				// Names match without regard to case, and unknown names are ignored. Starting from
 				// 4352, an array naming "AOL" and "yahoo" gives 4352 | 0x200 | 0x800 = 6912, and a
 				// repeated name sets nothing new.
 				for ( int i = 0; i < size; i++ ) {
 					String predefinedName = communityJarr.getJSONObject(i).getString("communityPredefineName");
 						if( predefinedName.equalsIgnoreCase("aol") ){
 							communityFlags |= 0x200;
 						} else if( predefinedName.equalsIgnoreCase("google") ){
 							communityFlags |= 0x400;
 						} else if( predefinedName.equalsIgnoreCase("yahoo") ){
 							communityFlags |= 0x800;
 						}
 				}
 				
 			} catch (JSONException e1) {
 				// A missing communities or community key, or an entry without a name, ends the
 				// loop here. Bits set by entries already read stay set.
 				AppLogger.error(e1, "STProxy.parseCommunityValue() " + o.optJSONObject("communityValue").toString() );
 			}
    	}
    	
   	         
     }
     
 	public void setCookies(List cookies) {
 		chatService.setCookies(cookies);
 	}

}

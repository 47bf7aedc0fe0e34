/*
 * Connects the device-management SDK to the app. The constructor registers an inner listener and
 * asks for configuration, and that listener's callbacks lock, unlock, log out, wipe or reconfigure
 * the app. A configuration bundle flows through applyConfiguration: parseConfiguration groups
 * bundle keys by group id and community id, and removeOrphans drops management-created communities
 * that are no longer configured. mergeCommunity then updates or creates one preference per group,
 * using group "-1" as shared defaults, and syncCommunities keeps an active community selected. The
 * settings field must be set, through the three-argument constructor or refreshSettings, before a
 * configuration arrives, since applyConfiguration and syncCommunities call it.
 */
package app.mdm;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.SametimeMain;
import com.pelrara.android.common.mdm.MDM;

import app.crypto.AppCrypto;
import app.device.AppUtils;
import app.device.FileUtils;
import app.launch.LaunchCallback;
import app.log.AppLogger;
import app.login.LoginFragment;
import app.session.CommunityPreference;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import app.util.secure.EncryptedSharedPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public class MdmController {

	public SametimePreferences settings;
	public MDM mdm;
	public Context context;
	public String blockMessage;
	/**
	 * Time in milliseconds of the last throttled access request; grantAccess compares against it.
	 */
	public long lastAllowTime;
	/** False while the user works in the app: every user interaction sets it so. */
	public boolean inBackground;
	public MdmEventListener listener;

	/**
	 * As an inner class it reads and writes the controller's blockMessage, settings and context
	 * directly.
	 */
	public class MdmEventListener implements LaunchCallback{
		
		@Override
		public Pair onConfig(Context loginAppContext, Bundle config) {
			AppLogger.fine("MDM Configuration information received %s", "");
			// While the crypto layer is inactive, the bundle is held by a state listener and
			// success is reported at once. The listener applies the bundle on a change whose old
			// state is ACTIVE, then unregisters itself.
			if (!AppCrypto.getInstance().isActive()) {
				AppCrypto.getInstance().addStateListener(new AppCrypto.StateListener() {	
					@Override
					public void onStateChanged(AppCrypto.State oldState, AppCrypto.State newState) {
							if (oldState == AppCrypto.State.ACTIVE) {
								processConfigBundle(MdmEventListener.this, config);
								AppCrypto.getInstance().removeStateListener(this);
							}
						}
				});	
				AppLogger.fine("Can't process config yet, returning success for now", new Object[0]);
				return new Pair(Boolean.valueOf(true),null);
			} else 
				return applyConfig(config);
		}
		 
		public static Pair processConfigBundle(final MdmController.MdmEventListener listener, Bundle config) {
			return listener.applyConfig(config);
		}
		
		public final Pair applyConfig(Bundle config){
			int status =  applyConfiguration(config);
			// Only status 0 maps to success; a null bundle makes applyConfiguration return -5,
			// giving (false, null).
			if (status == 0){
				return new Pair(Boolean.valueOf(true),null);
			}else {
				return new Pair(Boolean.valueOf(false),null);
			}
		}
		
		@Override
		public Pair onOperation(Context context, String type, Bundle bundle, Bundle extras) {
			
			AppLogger.fine("MDM Event type: %s", type);
			
			// The three type checks are independent ifs, and every path returns null.
			if ("WipeAppData".equals(type)){
				AppLogger.fine("MDM Wipe data event received", new Object[0]);
				// Logs off while the session still exists, then deletes preferences and files,
				// then disables login.
				logoutOnAccessDisabled();
				wipeAppData(context);
				lockApp();
			}
			
			if ("DisableAccess".equals(type)){
				AppLogger.fine("MDM Block access event received", new Object[0]);
				// A null bundle is handled as a wipe. Lock and return to login happen only while
				// settings still record granted access, so a repeated event does nothing.
				if (bundle == null){
					blockMessage = null;
					AppLogger.fine("MDM Parameters are null.  Assuming wipe received.", new Object[0]);
					
					if (settings.isMdmGrantAccess()){
						AppLogger.fine("MDM Access is currently granted.  Lockdown and logout.", new Object[0]);
						lockApp();
						exitApp(false);
					}else{
						AppLogger.fine("MDM Access is already revoked.  Do nothing.", new Object[0]);
					}
				}else{
						blockMessage = bundle.getString("Message");
						AppLogger.fine("MDM Block access message received: %s", blockMessage);
						// Any message disables login; only the exact text compared below also
						// sends the user back to login.
						lockApp();
						//Special handling for wipe message here
						if ("Your administrator has disabled your access.".equals(blockMessage)){
							AppLogger.fine("MDM Message matches for wipe event.", new Object[0]);
						    exitApp(false);
						}
				}
			}
			
			if ("EnableAccess".equals(type)){
				AppLogger.fine("MDM Grant access event received", new Object[0]);
				blockMessage = null;
				unlockApp();
			}
			
			return null;
		}

		
		@Override
		public void setLaunchEnabled(Context loginAppContext, boolean allow) {
			AppLogger.fine("MDM Allow access changed to: %b", allow);
			
			//if access has been disabled while the app is on top, request access again right away
			if ((!allow) && (AppUtils.isSametimeTop(context))){
			
				// Passing true bypasses the five-second throttle in grantAccess.
				grantAccess(true);
				
			} 

		}
	}
	
	public MdmController(Context context){
		this(context, null, null);
	}

	public MdmController(Context context, SametimePreferences settings, MDM mdm) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}
		this.settings = settings;
		// A null mdm falls back to the SDK singleton, which then receives the listener and the
		// config request.
		this.mdm = (mdm != null) ? mdm : MDM.instance();
		this.context = context;
		this.listener = new MdmEventListener();
		this.mdm.addMDMListener(this.listener);
		this.mdm.requestConfig(context);
		AppLogger.fine("MDM The MDM managing package is: %s", this.mdm.getMdmManagingPackage());
	}

	public String getDeviceId() {
		return this.mdm.getMdmDeviceId();
	}

	/**
	 * Precedence: a message stored by a DisableAccess event, then the SDK's disabled message, then
	 * the generic lockout string resource. The empty string is reached only with a null context,
	 * which the constructor rejects.
	 */
	public String getBlockMessage() {
		
		if (this.blockMessage != null){
			AppLogger.fine("MDM Returning the stored block message.", new Object[0]);
			return this.blockMessage;
		}
		else
		{
		    String s = this.mdm.getMdmDisabledMessage();
		    if (s == null) {
			    AppLogger.fine("MDM Disabled message is null!", new Object[0]);
                if (this.context != null) {
                        return this.context.getResources().getString(R.string.LOCKOUT_GENERIC_MSG);
                        }
                AppLogger.fine("MDM context is null!", new Object[0]);
                s = "";
			}
		    return s;
		}
	}

	public String getManagingPackage() {
		return this.mdm.getMdmManagingPackage();
	}
	
	public boolean openSecureBrowser(String url){
		return this.mdm.openURLInSecureBrowser(this.context, url);
	}
	
	public boolean isEncryptionAvailable(){
		return this.mdm.isMdmEncryptionAvailable();
	}
	
	public boolean isCopyPasteAllowed(){
		boolean ret = this.mdm.isMdmIsCopyPasteAllowed();
		AppLogger.fine("MDM CopyPaste value is: %b",ret);
		return ret;
	}
	
	public boolean isSecureBrowserEnabled(){
		return this.mdm.isMdmIsSecureBrowserEnabled();
	}

	public void lockApp() {
		LoginFragment.setMdmEnabled(false);
	}

	public void unlockApp() {
		LoginFragment.setMdmEnabled(true);
	}
	
	public boolean checkConfig() {
		//Only request the configuration once MDM init is complete
		if (MDM.instance().isInitComplete()){
			// Uses the SDK singleton rather than the mdm field.
			boolean result = MDM.instance().requestConfig(context);
			AppLogger.fine("MDM init is complete, isConfigAvailable: %b", result);
			return result;
		}
		AppLogger.fine("MDM init is not complete", new Object[0]);
		return false;
	}
	
	public void setInBackground(boolean inBackground) {
		this.inBackground = inBackground;
	}

	public void refreshSettings() {
		this.settings = SametimePreferences.getInstance();
	}
	
	public void applyScreenshotPolicy(Window window){
		// Goes through the throttled request path before applying the policy flag.
		grantAccess(false);
		applyScreenshotFlag(window, false);
		
	}
	
	public void applyScreenshotFlag(Window window, boolean disableMdmPolicy){
		// A true argument allows screenshots whatever the policy; false defers to the SDK, and
		// FLAG_SECURE is set when screenshots are not allowed.
		boolean allow = disableMdmPolicy ? disableMdmPolicy : mdm.isMdmIsScreenShotAllowed();

		if (window != null){
			if (allow){
				window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			} else{
				window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,	WindowManager.LayoutParams.FLAG_SECURE);
			}
			
		}else{
			AppLogger.fine("MDM window is null!", new Object[0]);
		}
	}
	
	public void grantAccess(boolean skipTimeCheck){
		if (!skipTimeCheck){
			//Don't submit multiple requests in close proximity to each other
			long now = System.currentTimeMillis();
			// With the last request at 10000 ms, a call at 14000 returns early and one at 15001
			// sends. A clock earlier than lastAllowTime fails the first test, so the request goes
			// out and the stamp resets.
			if ((now >= this.lastAllowTime) && ((now - this.lastAllowTime) <= 5000)) return;
			
			this.lastAllowTime = now;
		}
		
		mdm.allowAccess(context, true);
	}
	
	public void logoutOnAccessDisabled()
	{
		AppLogger.fine("Logging off from the server due to MDM access disabled", new Object[0]);
		SametimeSession st = SametimeSession.getCurrent();
		if(st != null) {
			st.setOnlineStatus(-3);
		}
		
	}
	public void exitApp(boolean forceExit){
		SametimeMain stInstance= SametimeMain.getInstance();
		
		// With a main screen instance the user returns to login; the process exits only when there
		// is none and forceExit is true.
		if(stInstance != null) {
			stInstance.returnToLogin();
		}else if (forceExit){
			System.exit(0);
		}
	}
	
	public boolean isMobileCommunityPackage(String s){
		if (s == null) return false;
		
		// The prefix plus one segment splits into 4 parts and matches; a deeper name such as the
		// chat prefix plus a community has 5 and does not.
		if (s.startsWith("com.ibm.mobile.") == true) {
			if (s.split("\\.").length == 4){
				return true;
			}
		}
		return false;
	}
	
	public int mergeCommunity(Map configurationMap, Map groupMap, List communityPreferences){
		if (configurationMap == null){
			AppLogger.fine("MDM configurationMap are null!", new Object[0]);
			return -1;
		}
		
		String communityName = getCommunityName(configurationMap);
		
		// getCommunityName yields empty when the map lacks a communityName key, so such a
		// configuration is rejected with -1.
		if (communityName.isEmpty()){
			AppLogger.fine("MDM communityName in configurationMap not found!", new Object[0]);
			return -1;
		}

		//Determine if the CP has already been created 
		boolean newCommunity = true;
		Iterator it = communityPreferences.iterator();
		while(it.hasNext()) {
		   CommunityPreference cp = (CommunityPreference) it.next();
		   // Matched by exact name; the loop stops after the first match.
		   if(cp.getCommunityName().equals(communityName)) {
			   //only strip credentials if the community was created by MDM
				if (cp.isCreatedByMDM() == true) {
					// Removal edits the caller's maps in place. groupMap is shared across the
					// whole pass in applyConfiguration, so later communities also receive it
					// without credentials.
					stripCredentials(groupMap);
					stripCredentials(configurationMap);
				}
			   
			   //If a group wide config parameter group exists, merge it with the individual configuration map entries
			    if(groupMap != null) {
			    	// Group values go first so the individual map applied next overrides them.
			    	cp.configureFromMap(groupMap);
			    }

			    //Your individual configuration values come in a map as well
			    //Apply these individual configuration parameters, they take precedence over the group
			    cp.configureFromMap(configurationMap);
			    
			    AppLogger.fine("MDM updated %s", cp);
			    
			    newCommunity = false;
			    break;
		   } 
		}
		
		if(newCommunity) {
			// No name matched, so a fresh preference is built from the full maps and appended to
			// the caller's list.
			CommunityPreference cp = new CommunityPreference();
			
			if(groupMap != null) {
				cp.configureFromMap(groupMap);
			}

			cp.configureFromMap(configurationMap);
			
			communityPreferences.add(cp);
			AppLogger.fine("MDM created %s", cp);

		}
		
		return 0;
	}
	
	public void stripCredentials(Map map) {
		if (map != null) {
			map.remove(CommunityPreference.ConfigParameter.user.name());
			map.remove(CommunityPreference.ConfigParameter.password.name());
			map.remove(CommunityPreference.ConfigParameter.authProxyUser.name());
			map.remove(CommunityPreference.ConfigParameter.authProxyPassword.name());
		}
	}
	
	public String getCommunityId(String s){
		if (s == null) return "";
		
		String[] split = s.split("\\.");
		
		// Two layouts: under the chat prefix with 5 or more parts, the fifth segment is the id; a
		// 4-part community package uses its fourth. Anything else yields empty, and
		// parseConfiguration skips such keys.
		if ((split.length >= 5) && (s.startsWith("com.ibm.mobile.chat.") == true)) {
			return split[4];
		}else if(isMobileCommunityPackage(s)){
			return split[3];
		}
		
		return "";
	}
	
	public String getCommunityName(Map configurationMap){
		
		if (configurationMap != null){
			Set set = configurationMap.entrySet();
			Iterator i = set.iterator();
			while(i.hasNext()) {
				Map.Entry me = (Map.Entry)i.next();
	
				if (((String)me.getKey()).equals("communityName")) {
					return (String)me.getValue();
				}
			}
		}

		AppLogger.fine("MDM Unable to retrieve a communityName!", new Object[0]);
		return "";
	}
	
	public int removeOrphans(Map configurationMap, List communityPreferences){
		
		if ((communityPreferences == null) || (configurationMap == null)){
			AppLogger.fine("MDM communityPreferences and/or configurationMap are null!", new Object[0]);
			return -1;
		}
		
		int numRemoved = 0;
		Set set = configurationMap.entrySet();
		Iterator cps = communityPreferences.iterator();
		// Only management-created preferences are candidates. Each is kept if any group's map,
		// group -1 included, has a communityName equal to its name, and removal goes through the
		// iterator so the list can shrink while being walked.
		while(cps.hasNext()) {
		   CommunityPreference cp = (CommunityPreference) cps.next();
		   if (cp.isCreatedByMDM()){
			   String communityName = cp.getCommunityName();
			   Iterator configs = set.iterator();
				boolean isOrphan = true;
				while(configs.hasNext()) {
					Map.Entry me = (Map.Entry)configs.next();
					String configvalue = getCommunityName((Map) me.getValue());
					if(communityName.equals(configvalue)){
						AppLogger.fine("MDM Found a configuration from MDM that matches the CP: %s", communityName);
						isOrphan = false;
						break;
					}
				}
				
				//MDM-created communities without a matching configuration are removed
				if (isOrphan){
					AppLogger.fine("MDM The cp: %s has been designated as an orphan.  Removing.", communityName);
					cps.remove();
					numRemoved += 1;
				}
		   }
		}
		
		return numRemoved;
	}
	
	public int applyConfiguration(Bundle bundle) {
		if (bundle == null) return -5;
		AppLogger.info("MDM Configuration received!  Attempting to logout user.");
		// The user is sent back to login before any preference changes.
		exitApp(false);
		
		boolean changed  = false;
		
		Map configurations = parseConfiguration(bundle);

		Map groupConfig = null;
		// Group -1 holds values shared by every community in this configuration.
		if(configurations.containsKey("-1")) {
			groupConfig = (Map)configurations.get("-1");
		}else{
			groupConfig = null;
		}
		
		List communityPreferences = settings.getCommunities();
		
		int numRemoved = removeOrphans(configurations, communityPreferences);
		if (numRemoved > 0){
			changed = true;
		}

		Set configGroupsSet = configurations.entrySet();
		Iterator configGroups = configGroupsSet.iterator();
		while(configGroups.hasNext()) {
			Map.Entry me = (Map.Entry)configGroups.next();
			// The shared group is merged into the others, never turned into a community of its
			// own.
			if (((String)me.getKey()).equals("-1")) {
				continue;	
			}
			// changed becomes true if any merge returns 0; settings are written once after the
			// loop. The method returns 0 even when merges fail.
			changed |= (mergeCommunity((Map) me.getValue(), groupConfig, communityPreferences) == 0);
		}
		
		if(changed) {
			settings.setCommunities(communityPreferences);
		}
		
		syncCommunities(communityPreferences);
		
		return 0;
	}
	
	public int syncCommunities(List communityPreferences){
		if (communityPreferences == null){
			AppLogger.fine("MDM communityPreferences are null!", new Object[0]);
			return -1;
		}
		
		// If the stored community name matches a preference, 1 is returned and the selection kept.
		String clientVersion = this.settings.getCommunityName();
		//find if activated community exists 
		if (!clientVersion.isEmpty()){
			for (int i = 0; i< communityPreferences.size(); i++){
			  CommunityPreference cp = (CommunityPreference) communityPreferences.get(i);
			  // A community whose name equals getCommunityName counts as active, and 1 is returned
			  // without changing the selection.
			  if (cp.getCommunityName().equals(clientVersion)){
				  AppLogger.fine("MDM Activated community already exists", new Object[0]);
				  return 1;
			  }   
			}
		}
		
		// Reached when no name matched or the stored name is empty; an empty list returns 0
		// without selecting anything.
		if (communityPreferences.size() == 0){
			AppLogger.fine("MDM communityPreferences is empty!", new Object[0]);
		}else{
			//If it doesn't exist, select first community and refresh the login fragment
			this.settings.setActiveCommunityIndex(0);
			LoginFragment loginFrag = LoginFragment.getInstance();
			
			if (loginFrag != null){
				loginFrag.updateFields();
		    }
		}
		
		return 0;
	}
	
	public Map parseConfiguration(Bundle bundle){
		// Builds group id → (community id → value). A six-part chat key ending in acme.g1 lands in
		// table[g1][acme], a five-part chat key in table[0][acme], and a four-part community
		// package in table[-1][acme].
		Map table = new HashMap();
		if (bundle != null){
			Set set = bundle.keySet();
			Iterator i = set.iterator();
			while(i.hasNext()) {
				String packageID = (String)i.next();
				String groupID = getConfigGroup(packageID);
				String communityID = getCommunityId(packageID);
				if (communityID.isEmpty() != true) {
					String configvalue = bundle.getString(packageID);
					Map innerNVPs = null;
					// Reuses the existing inner map so several keys of one group accumulate.
					if(table.containsKey(groupID)) {
						innerNVPs = (Map)table.get(groupID);
					}else{
						innerNVPs = new HashMap();
					}
					innerNVPs.put(communityID, configvalue);	
					table.put(groupID, innerNVPs);	
				} 
			}
		}
		return table;
	}
	
	public String getConfigGroup(String packageId){
		if (packageId == null) return "";
				
		String[] parameters = packageId.split("\\.");
		
		// Six parts: the last segment is the group. Four or more: -1 for a community package, else
		// 0. Fewer than four: empty, though getCommunityId is also empty for those keys, so they
		// are never stored.
		if (parameters.length == 6){
			return parameters[parameters.length - 1];
		}else if (parameters.length >= 4){
			if (isMobileCommunityPackage(packageId)){
				//Allow for MDM config consolidation across CPs in the configurationMap by using '-1' as the group ID
				return "-1";
			}
			
			return "0";
		}else{
			return "";
		}
		
	}
	
	/*
	 * Remove All 
	 * SharedPreferences
	 * Files stored in the application directory
	 */
	public void wipeAppData(Context context){
		
		//Clear shared settings
		EncryptedSharedPreferences.getInstance(context).edit().clear().commit();
		
		// Also clears a plain SharedPreferences file; commit runs synchronously, so both are empty
		// before the directory is deleted.
		context.getSharedPreferences("com.zalrenex.prefs", Context.MODE_PRIVATE).edit().clear().commit();
			
		//Delete application directory
		File app = new File(context.getCacheDir().getParent());

		// The cache directory's parent is the app's data directory, so this removes everything
		// stored under it.
		FileUtils.deleteRecursively(app);
	}
	
	public void addMdmListener(LaunchCallback cb) {
        this.mdm.addMDMListener(cb);
    }

	public void removeMdmListener(LaunchCallback cb) {
        this.mdm.removeMDMListener(cb);
    }
}

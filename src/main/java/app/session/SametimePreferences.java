/*
 * Holds the app's preference state for one or more server communities, each a CommunityPreference
 * whose JSON form is kept together in one SharedPreferences string, with the selected community's
 * values also mirrored under individual keys. When AppCrypto is not yet active, binding the
 * SharedPreferences is deferred; binding loads or migrates the community list, purges tmp. staging
 * keys and registers this object as change listener. Reads go to the active community, its
 * PolicyStore or the raw preferences. Writes go through storeBoolean, storeInt and storeString,
 * which update the active community's policy map and queue into one shared editor guarded by lock.
 * onSharedPreferenceChanged copies edits of policy keys back into the active community, and
 * passwords pass through encrypt and decrypt around storage.
 */
package app.session;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.common.PermissionPrompts;
import app.crypto.AppCrypto;
import app.crypto.PasswordStore;
import app.device.AppUtils;
import com.pelrara.android.common.LotusApplication;
import app.log.AppLogger;
import app.provider.ChatColumns;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the common preferences class.
 * Community preferences are kept in CommunityPreference objects, which are JSON-ified and persisted together in a single preference value.
 * A few preferences are stored under their own SharedPreferences keys.
 * To get preference values, use the specific accessor.
 * To set values, use the appropriate setXXX method rather than editing the SharedPreferences directly.
 */

public class SametimePreferences implements SharedPreferences.OnSharedPreferenceChangeListener, ChatColumns, CommunityConstants {
	/**
	 * Used for resources, the content resolver and permission checks; the constructor rejects
	 * null, so it is never null afterwards.
	 */
	public final Context context;
	/**
	 * Guards the communities list and the shared editor; the store methods and the community list
	 * methods synchronize on it.
	 */
	public final Object lock;

	/**
	 * Main store for preference policies
	 */
	public CommunityPreference activeCommunity;
	/**
	 * List of all current community profiles extracted from the json stored in 'allCommunities'
	 * access through getCommunities()
	 */
	public List communities;

	/**
	 * Actual store of shared preferences.
	 * Prefer setting values to using this Object.
	 */
	public SharedPreferences preferences;

	/**
	 * If editor is not used in a single function call, it should be committed before exiting function
	 */
	public SharedPreferences.Editor editor;

	/**
	 * Set only by create(); getInstance returns null until then, and each create call replaces it
	 * with a new object.
	 */
	public static volatile SametimePreferences instance;

	public SametimePreferences(final Context context,final SharedPreferences preferences) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}
		this.context = context;
		this.lock = new Object();
		activeCommunity = new CommunityPreference();
		communities = new ArrayList();

		// When AppCrypto is not active, setPreferences is postponed to a state listener; until
		// that listener runs, preferences is null and no method that touches it may be called.
		if (!AppCrypto.getInstance().isActive()) {
			AppCrypto.getInstance().addStateListener(new  AppCrypto.StateListener() {
				@Override
				public void onStateChanged(final AppCrypto.State oldState,final AppCrypto.State newState) {
					// Runs when a state change reports ACTIVE as the old state; the listener
					// removes itself before binding, so later state changes do not bind again.
					if (oldState ==  AppCrypto.State.ACTIVE) {
						 AppCrypto.getInstance().removeStateListener(this);
						setPreferences(preferences);
					}
				}
			});
		} else {
			setPreferences(preferences);
		}
	}

	public static SametimePreferences getInstance() {
		return instance;
	}

	/**
	 * Passing null makes setPreferences fall back to the application-wide SharedPreferences
	 * obtained from the context.
	 */
	public static SametimePreferences create(final Context context) {
		instance = new SametimePreferences(context,null);
		return instance;
	}

	public int getDeleteTranscriptsDays() {
		final String str = activeCommunity.getString("deleteTranscripts");
		int days = -1;
		try {
			// Numeric text is used directly, with anything below -1 raised to -1; for example "-5"
			// gives -1 and "30" gives 30.
			days = Integer.parseInt(str);
			if (days < -1) {
				days = -1;
			}
		} catch (final NumberFormatException e) {
			// Non-numeric text is compared with the first five labels of the LABEL_DELETE_HISTORY
			// array, mapped in order to 1, 7, 30, 90 and 365 days; text matching none of them
			// stays -1.
			if (context != null) {
				final String[] strs = context.getResources().getStringArray(R.array.LABEL_DELETE_HISTORY);
				if (str.compareTo(strs[0]) == 0) {
					days = 1;
				} else if (str.compareTo(strs[1]) == 0) {
					days = 7;
				} else if (str.compareTo(strs[2]) == 0) {
					days = 30;
				} else if (str.compareTo(strs[3]) == 0) {
					days = 90;
				} else if (str.compareTo(strs[4]) == 0) {
					days = 365;
				}
			}
			// The result is written back as a number, so the next call takes the parseInt path;
			// this write happens only when parsing failed.
			setStringValue("deleteTranscripts",Integer.toString(days));
		}
		return days;
	}

	/**
	 * Mirrors a changed key into the active community, but only for keys that already have a
	 * Policy in its map. An existing key is reread with the type of the old Policy, using
	 * CommunityPreference.INSTANCE's value as fallback, and the new Policy replaces the old one; a
	 * removed key gets the default community's Policy back when one exists.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences prefs,final String key) {
		// Logging happens only at FINE level and never for allCommunities, whose value holds every
		// community's JSON.
		if (AppLogger.isLoggable(AppLogger.FINE) && (!key.equals("allCommunities"))) {
			logPreferenceChange(prefs,key);
		}

		final Map _preferences = activeCommunity.getPreferences();
		Policy p = (Policy) _preferences.get(key);
		if (p != null) {
			final CommunityPreference defaultPref = CommunityPreference.INSTANCE;
			final boolean exists = prefs.contains(key);
			if (exists) {
				Object value = null;
				final int type = p.getType();

				// policy types: 1 string, 2 boolean, 3 int, 5 set of strings
				switch (type) {
					case 2:
						p = new Policy(key,prefs.getBoolean(key,defaultPref.getBoolean(key,false)));
						break;

					case 3:
						p = new Policy(key,prefs.getInt(key,defaultPref.getInt(key,0)));
						break;

					case 1:
						p = new Policy(key,prefs.getString(key,defaultPref.getString(key,"")));
						break;

					// Set policies are stored as JSON array text; each element is read with
					// optString into a LinkedHashSet that keeps the stored order, e.g. ["a","b"]
					// gives {a, b}. Unparsable text is logged and yields a Policy holding a null
					// set.
					case 5:
						value = prefs.getString(key,defaultPref.getString(key,null));
						Set array = null;
						if (value != null) {
							try {
								final JSONArray jArray = new JSONArray((String) value);
								final int len = jArray.length();
								array = new LinkedHashSet(len);
								for (int i = 0; i < len; i++) {
									array.add(jArray.optString(i));
								}
							} catch (final JSONException jsonEx) {
								AppLogger.fine(jsonEx,"converting string to JSONArray");
							}
						}
						p = new Policy(key,array);
						break;

					// An unknown type leaves the existing Policy in place.
					default:
						AppLogger.fine("unhandled policy type %d",type);
						return;
				}
				_preferences.put(key,p);
			} else {
				// Without a default Policy for the removed key, the current one stays in the map.
				final Map _preferencesDef = defaultPref.getPreferences();
				if (_preferencesDef != null) {
					final Policy temp = (Policy) _preferencesDef.get(key);
					if (temp != null) {
						_preferences.put(key,temp);
					}
				}
			}
		}
	}

	public boolean isDisplayContactsPhoto() {
		return activeCommunity.getBoolean("displayContactsPhoto");
	}

	public boolean isDisplayTimestamps() {
		return activeCommunity.getBoolean("displayTimestamps");
	}

	public int getTextDirection() {
		final String str = activeCommunity.getString("textDirection");
		int dir = 0;
		// Text that is not an integer gives 0 after logging.
		try {
			dir = Integer.parseInt(str);
		} catch (final NumberFormatException e) {
			AppLogger.fine("getTextDirection failed!");
			AppLogger.fine(e);
		}
		return dir;
	}

	public boolean isUseShowOnlineOnly() {
		return activeCommunity.getBoolean("useShowOnlineOnly");
	}

	public boolean isEnableWarnUnavailable() {
		return activeCommunity.getBoolean("enableWarnUnavailable");
	}

	public boolean isEnableTranscripts() {
		return activeCommunity.getBoolean("enableTranscripts");
	}

	public boolean isRingBackMobile() {
		return activeCommunity.getBoolean("ringBackMobile");
	}

	public String getRingbackNumber() {
		return activeCommunity.getString("ringbackNumber");
	}

	public boolean isBidiSupport() {
		return activeCommunity.getBoolean("bidiSupport");
	}

	public boolean isDisplaySystemMsg() {
		return activeCommunity.getBoolean("displaySystemMsg");
	}

	public String getTranscriptExpiredClean() {
		return activeCommunity.getString("transcriptExpiredClean");
	}

	public String getAllowMobileClient() {
		return getPolicyManager().getValue("av.allowMobileClient");
	}

	public String getUserName() {
		return activeCommunity.getUserName();
	}

	public String getServerHost() {
		try {
			return new URL(activeCommunity.getServerUrl()).getHost();
		} catch (MalformedURLException e) {
			AppLogger.fine(e);
			return "";
		}
	}

	/**
	 * Combines the user-selected status with the background status. Traces: foreground 7 with
	 * background 10 gives 10; foreground 7 with background 6 gives 7; foreground 8 gives 8; any
	 * other foreground, such as 6, gives the background value.
	 */
	public int getEffectiveStatus() {
		final int foregroundStatus = getStatus();
		final int backgroundStatus = getBackgroundStatus();
		int status;
		switch (foregroundStatus) {
			case 10:
			case 7:
				/* Away or in a meeting: the background status takes priority
				* unless the background status is the active one (6) */
				if (backgroundStatus != 6)
					status = backgroundStatus;
				else
					status = foregroundStatus;
				break;
			case 8:
				// do not disturb is kept as selected
				status = foregroundStatus;
				break;
			default:
				status = backgroundStatus;
				break;
		}
		return status;
	}

	public boolean isEnableVibrationNotification() {
		return activeCommunity.getBoolean("enableVibrationNotification");
	}

	/**
	 * Indicates if the app has been started for the first time.
	 *
	 * @return true if this is first login
	 */
	public boolean isFirstInstall() {
		// Defaults to true when the key was never written, so only setFirstInstall(false) turns it
		// off.
		return preferences.getBoolean("firstInstall",true);
	}

	public boolean isWifiOnlyVideoChats() {
		return activeCommunity.getBoolean("wifiOnlyVideoChats");
	}

	public boolean isForceSUTlite() {
		return activeCommunity.getBoolean("forceSUTlite");
	}

	public final void loadCommunities() {
		String json = preferences.getString("allCommunities",null);
		// Migration runs when no community JSON exists yet or when the legacy key
		// all.login.communityName is still present; allCommunities is reread afterwards and
		// loading stops if it is still missing.
		if ((json == null) || preferences.contains("all.login.communityName")) {
			try {
				// Try migration first
				final PreferenceMigrator migrator = new PreferenceMigrator(SametimePreferences.this);
				migrator.migratePreferences();
				// Refresh the pointer to the new JSON
				json = preferences.getString("allCommunities",null);
				if (json == null) {
					// The migration didn't work.  Fail.
					AppLogger.fine("Community Preference migration failed!");
					return;
				}
			} catch (final Exception e) {
				// Any exception from migration ends loading with the community list and the active
				// community left as they were.
				AppLogger.fine("Community Preference migration failed with " + e);
				return;
			}
		}

		// The active community is chosen by name; if no entry matches, activeCommunity keeps the
		// empty CommunityPreference made in the constructor.
		final String activeCommunityNameStr = preferences.getString("activeCommunity","");

		try {
			final JSONArray jArray = new JSONArray(json);
			// Entries are appended to communities rather than replacing it, and when two entries
			// share the active name the later one ends up active.
			for (int i = 0; i < jArray.length(); i++) {
				final CommunityPreference cpref = new CommunityPreference(jArray.getJSONObject(i));
				communities.add(cpref);
				if (cpref.getCommunityName().equals(activeCommunityNameStr)) {
					activeCommunity = cpref;
				}
			}
		} catch (final Exception jsonEx) {
			// A malformed entry stops the loop, leaving the entries parsed before it in the list.
			AppLogger.fine("Community Preference import failed!");
			AppLogger.fine(jsonEx);
		}
	}

	/**
	 * @return The timestamp from which provisioning intents can be considered, or zero to let all
	 * intents be processed.
	 */
	public long getProvisionIntentStamp() {
		return preferences.getLong("provisionIntentStamp",0);
	}

	public final void initializeAppCrypto() {
		final String METHOD = "initializeAppCrypto";
		final AppCrypto crypto =  AppCrypto.getInstance();
		// Only when no secret exists yet is the state reset to ACTIVE and a secret set from the
		// device's Settings.Secure.ANDROID_ID; an existing secret is left alone.
		if (!crypto.hasSecret()) {
			Log.d(METHOD,"AppCrypto secret does not exist, creating new");
			crypto.clearSecret(AppCrypto.State.ACTIVE);
			crypto.updateSecret(context,Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID),
					false);
		}
	}

	public int getLatestConnectionState() {
		return preferences.getInt("latestConnectionState",0);
	}

	/**
	 * True only when the authenticating proxy is enabled, it does not reuse the login credentials, and
	 * either the proxy user name or the proxy password is empty.
	 */
	public boolean isLoginRequired() {
		// For example, proxy enabled, reuse off, user name set but no stored proxy password gives
		// true; turning reuse on gives false whatever the credentials. The emptiness test uses the
		// stored, still encrypted proxy password, not getProxyPassword().
		boolean authProxyEnabled = isAuthProxyEnabled();
		boolean reuseCredentials = isAuthProxyReuseCredentials();
		String proxyUserName = getProxyUserName();
		String password = activeCommunity.getProxyPassword();
		return authProxyEnabled && !reuseCredentials && (TextUtils.isEmpty(proxyUserName) || TextUtils.isEmpty(password));
	}

	public boolean isEnableLightNotification() {
		return activeCommunity.getBoolean("enableLightNotification");
	}

	public boolean isCloudCommunity() {
		return activeCommunity.isCloudCommunity();
	}

	/**
	 * Indicates the Enable Logging Preference value
	 *
	 * @return true Enable Logging is ON
	 */
	public boolean isEnableLogging() {
		// Without a stored choice, the default comes from the application's isAlpha feature flag.
		return preferences.getBoolean("enableLogging", SametimeApplication.getDarkLaunchConfig().isEnabled("isAlpha"));
	}

	/**
	 * Creates the shared editor lazily; the store methods call this under lock, so queued writes
	 * share one editor until commitEditor applies it.
	 */
	public final void ensureEditor() {
		if (editor == null) {
			editor = preferences.edit();
		}
	}

	public boolean isMdmGrantAccess() {
		return preferences.getBoolean("MdmGrantAccess",true);
	}

	/**
	 * Calls clearAll on the policy store before deriving RejectUntrustedCerts as the inverse of
	 * the active community's allowUntrustedSSL flag.
	 */
	public void refreshUntrustedCertSetting() {
		getPolicyManager().clearAll();
		setBooleanValue("RejectUntrustedCerts",!isAllowUntrustedCerts());
	}

	public String getPassword() {
		// A missing or undecryptable password comes back as an empty string, never null.
		final String pswd = decrypt(activeCommunity.getPassword());
		return pswd == null ? "" : pswd;
	}

	public void saveCommunities() {
		synchronized (lock) {
			// The whole list is serialised under lock and written as one string with apply, which
			// updates memory at once and the file in the background.
			final JSONArray jsonArray = CommunityPreference.toJsonArray(communities);

			final String jsonStr = jsonArray.toString();
			preferences.edit().putString("allCommunities",jsonStr).apply();
		}
	}

	public String getPhotoPort() {
		return String.valueOf(activeCommunity.getPhotoPort());
	}

	/* -------------------- begin policy specific accessors -------------------- */

	/**
	 * Indicates if the user allow contact export
	 *
	 * @return true if user allow contact export
	 */
	public boolean isAllowContactExport() {
		return getPolicyManager().getBoolean("im.mobile.allowContactExport",false);
	}

	/**
	 * Indicates if location reporting is allowed by policy
	 *
	 * @return true if allowed
	 */
	public boolean isAllowLocationReporting() {
		return getPolicyManager().getBoolean("im.mobile.allowLocationReporting",true);
	}

	public boolean isAllowMobilePhoto() {
		return getPolicyManager().getBoolean("allowMobilePhoto",true);
	}

	/**
	 * Indicates if the notification should contain message content
	 *
	 * @return true if recipient's message will be displayed on the notification
	 */
	public boolean isNotificationMsgContent() {
		return getPolicyManager().getBoolean("im.mobile.notificationMsgContent",true);
	}

	public int getAutoDeleteChatDays() {
		// The second argument is the fallback when the policy store has no value; applyPolicies
		// treats -1 as no server limit on chat deletion.
		return getPolicyManager().getInt("autoDeleteChatDays[2006]",-1);
	}

	public boolean isAutoSaveChats() {
		return getPolicyManager().getBoolean("enableAutoSaveChats[2004]",false);
	}

	public boolean isDisableChatHistory() {
		return getPolicyManager().getBoolean("im.mobile.disableChatHistory",false);
	}

	public boolean isDisablePushNotification() {
		// Defaults to true, so push counts as disabled when the store holds no value;
		// applyPolicies acts on this for a running session.
		return getPolicyManager().getBoolean("im.mobile.disablePushNotification",true);
	}

	public boolean isDisablePasswordSave() {
		return getPolicyManager().getBoolean("im.mobile.disablePasswordSave",false);
	}

	public final boolean isDisableUntrustedSsl() {
		return getPolicyManager().getBoolean("im.mobile.disableUntrustedSsl",false);
	}

	/**
	 * Sets the preferences that this particular object will affect.
	 * Sets the Current Community from the Preferences
	 *
	 * @param preferences
	 *            the preferences instance that this object will affect.
	 */
	public void setPreferences(final SharedPreferences preferences) {
		// Order matters: preferences must be bound before loadCommunities and clearTmpPreferences
		// read them, and the listener is registered last, after the tmp. keys written by
		// writeCommunityPrefs have been removed.
		this.preferences = preferences == null ? LotusApplication.getSharedPreferences(context) : preferences;
		loadCommunities();
		clearTmpPreferences();
		registerListener(this);
	}

	public boolean isAvEnabledAsMobile() {
		// avenablestatus holds "1" for mobile and "2" for desktop as tested here; any other value
		// makes both checks false.
		return getAvEnableStatus().equals("1");
	}

	public boolean isAvEnabledAsDesktop() {
		return getAvEnableStatus().equals("2");
	}

	public String getAvEnableStatus() {
		final String status = activeCommunity.getString("avenablestatus");
		AppLogger.fine("STCA-127 getAVEnableStatus %s",status);
		return status;
	}

	/**
	 * Gets the value of the specified preference.
	 * If the preference exists as a gatekeeper policy, that value is returned
	 * otherwise, the preferences manager is queried for the value.
	 *
	 * @param preferenceName
	 *            key of the preference
	 * @return the value of the preference, or empty string if not found.
	 */
	public String getPreferenceValue(final String preferenceName) {
		String preferenceValue;
		final Policy p = activeCommunity.getPolicy(preferenceName);
		if (p != null) {
			preferenceValue = p.getString();
		} else {
			preferenceValue = preferences.getString(preferenceName,"");
		}
		return preferenceValue;
	}

	public boolean isEnableSaveChats() {
		return getPolicyManager().getBoolean("enableSaveChats[2002]",true);
	}

	public void setAuthEndpointAdvancedForm(final boolean value) {
		setBooleanValue("authEndpointIsAdvancedForm",value);
	}

	public PolicyStore getPolicyManager() {
		// Each community has its own PolicyStore, so switching the active community switches the
		// policy lookups made in this class.
		return activeCommunity.getPolicies();
	}

	public void setFirstInstall(final boolean firstInstall) {
		setBooleanValue("firstInstall",firstInstall);
	}

	public int getMaxFileTransferSize() {
		return getPolicyManager().getInt("maxFileTransferSize[2]",1000);
	}

	public boolean isAuthEndPointRetrieved() {
		return activeCommunity.getBoolean("authEndPointRetrieved",false);
	}

	public boolean isEnableOfflineMessages() {
		return getPolicyManager().getBoolean("im.enableOfflineMessages",false);
	}

	public void setBackgroundStatus(final int status) {
		// Codes are normalised first, e.g. 2 is stored as 7; an unknown code stores the current
		// foreground status instead.
		setIntPreference("backgroundStatus",normalizeStatus(status));
	}

	public boolean isWebAudioVideoFeature() {
		return getPolicyManager().getGatekeeperBoolean("webaudiovideo.onetoonefeature",true);
	}

	public SharedPreferences.Editor getEditor() {
		// Returns a new editor on each call, separate from the shared editor used by the store
		// methods.
		return preferences.edit();
	}

	public boolean isSutEnabled() {
		return Boolean.parseBoolean(getPolicyManager().getValue("SUTEnabled"));
	}

	public void setSametimePreviousStatus(final int status) {
		setIntPreference("sametimePreviousStatus",status);
	}

	public String getServerPort() {
		return String.valueOf(activeCommunity.getServerPort());
	}

	public void setStatus(final int status) {
		setIntPreference("status",normalizeStatus(status));
	}

	public boolean isAuthProxyEnabled() {
		return activeCommunity.isAuthProxyEnabled();
	}

	public void setPassword(final String password) {
		// The plain password never reaches storage; encrypt returns null on null input or failure,
		// and that null is what gets stored then.
		final String passwordEncrypted = encrypt(password);
		setStringValue("password",passwordEncrypted);
	}

	/**
	 * Returns the decrypted proxy password of the current community.
	 *
	 * @return the decrypted password, or empty string if it does not exist or cannot be decrypted.
	 */
	public String getProxyPassword() {
		final String proxyPassword = activeCommunity.getProxyPassword();
		if (proxyPassword == null) {
			return "";
		} else {
			final String pswd = decrypt(proxyPassword);
			return pswd == null ? "" : pswd;
		}
	}

	public Map getAllPreferences() {
		return preferences.getAll();
	}

	public boolean isAuthProxyReuseCredentials() {
		return activeCommunity.isAuthProxyReuseCredentials();
	}

	public void setTranscriptExpiredClean(final String cleanSet) {
		setStringValue("transcriptExpiredClean",cleanSet);
	}

	public String getProxyUserName() {
		return activeCommunity.getProxyUserName();
	}

	public void setUserName(final String userName) {
		setStringValue("userName",userName);
	}

	public boolean isAutologin() {
		return activeCommunity.getBoolean("autologin");
	}

	/**
	 * Maps the chosen index to milliseconds: 0 gives 0, 1 gives 1 h, 2 gives 4 h, 3 gives 8 h, 4
	 * gives 24 h and 6 gives 7 days; index 5 and any other value fall to the 3-day default of
	 * 259200000 ms.
	 */
	public long getBackgroundRemainDurationMs() {
		final int backgroundSpecIndex = getBackgroundRemainDurationIndex();
		switch (backgroundSpecIndex) {
			case 0:
				return 0L;
			case 1:
				return 3600000L; //1 hr
			case 2:
				return 14400000L; //4 hrs
			case 3:
				return 28800000L; //8 hrs
			case 4:
				return 86400000L; //24hrs
			case 6:
				return 604800000L; //7 day
			default:
				return 259200000L; //3 day
		}
	}

	public int getSametimePreviousStatus() {
		return preferences.getInt("sametimePreviousStatus",0);
	}

	public final String getSaveCity() {
		return activeCommunity.getString("saveCity");
	}

	public final void setSaveCity(final String saveCity) {
		setStringValue("saveCity",saveCity);
	}

	public boolean isSavePassword() {
		return activeCommunity.isSavePassword();
	}

	public int getBackgroundRemainDurationIndex() {
		return activeCommunity.getInt("backgroundRemainDurationIndex");
	}

	public int getBackgroundStatus() {
		return activeCommunity.getInt("backgroundStatus");
	}

	public String getServerUriString() {
		return Uri.parse(activeCommunity.getServerUrl()).toString();
	}

	public String getServerUrlWithPort() {
		final String url = activeCommunity.getServerUrl();
		final int port = activeCommunity.getServerPort();
		// A zero or negative port returns the url unchanged; port 1533 gives url + ":1533". The
		// extra capacity of 6 fits the colon and up to five digits.
		if (port <= 0) {
			return url;
		}
		final StringBuilder sb = new StringBuilder(url.length() + 6);
		sb.append(url);
		sb.append(':');
		sb.append(port);
		return sb.toString();
	}

	public boolean isCachedCpuHasNeon() {
		return preferences.getBoolean("cachedCPUHasNeon",true);
	}

	public boolean isShareLocation() {
		return activeCommunity.getBoolean("shareLocation");
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public String getCachedFcmRegisterId() {
		// The stored id is the encrypted form written by cacheFcmRegisterId; decrypt returns null
		// when decryption fails.
		return decrypt(preferences.getString("cachedFcmRegisterId",""));
	}

	public boolean isEnableSound() {
		return activeCommunity.getBoolean("enableSound");
	}

	public String getIpAddress() {
		return preferences.getString("cachedIpAddress","127.0.0.1"); //$NON-NLS-1$
	}

	public boolean isEnableSpeechNotification() {
		return activeCommunity.getBoolean("enableSpeechNotification");
	}

	public String getCachedServerAddress() {
		return activeCommunity.getString("cachedServerAddress");
	}

	public boolean isEnableSpeechStopDialog() {
		return activeCommunity.getBoolean("enableSpeechStopDialog");
	}

	public boolean isEnableChatSpeech() {
		return activeCommunity.getBoolean("enableChatSpeech");
	}

	public int getStatus() {
		return activeCommunity.getInt("status");
	}

	/**
	 * <p>Returns number of communities currently configured in the User Preferences.</p>
	 *
	 * @return The number of communities currently configured in User Preferences.
	 */
	public int getCommunityCount() {
		// Counts a snapshot copy taken under lock.
		return getCommunities().size();
	}

	public String getDefaultAudioChat() {
		return activeCommunity.getString("defaultaudiochat");
	}

	public void setActiveCommunity(final CommunityPreference activeCommunity) {
		// Ignores null and the already active object, so setActiveCommunityIndex with a bad index
		// changes nothing.
		if (activeCommunity != null && activeCommunity != this.activeCommunity) {
			// The listener is detached around copying the new community's policies out to
			// individual keys and writing its name and RejectUntrustedCerts; the new community is
			// assigned before those writes because the store methods and the listener act on
			// activeCommunity.
			unregisterListener(this);
			this.activeCommunity = activeCommunity;
			saveCommunityPolicies(activeCommunity);
			preferences.edit().putString("activeCommunity",activeCommunity.getCommunityName())
					.putBoolean("RejectUntrustedCerts",!activeCommunity.isAllowUntrustedSSL()).apply();
			registerListener(this);
		}
	}

	/**
	 * Blanks the stored password only when password saving is off and getPassword
	 * returns non-empty.
	 */
	public void clearPassword() {
		if (!isSavePassword() && !TextUtils.isEmpty(getPassword())) {
			setPassword("");
		}
	}

	public boolean isAuthEndpointIsAdvancedForm() {
		return activeCommunity.getBoolean("authEndpointIsAdvancedForm",false);
	}

	public void setLatestConnectionState(final int newState) {
		setIntPreference("latestConnectionState",newState);
	}

	public void setCachedIpAddress(String ipAddress) {
		if (ipAddress == null) {
			final Random rand = new Random(System.currentTimeMillis());

			final StringBuilder ipBuf = new StringBuilder(15);
			// A null address is replaced by a random dotted quad seeded from the clock, each part
			// in 0..254 because nextInt(255) excludes 255, e.g. 17.203.4.99.
			ipBuf.append(rand.nextInt(255)).append('.').append(rand.nextInt(255)).append('.').append(rand.nextInt(255));
			ipBuf.append('.').append(rand.nextInt(255));
			ipAddress = ipBuf.toString();
		}
		setStringValue("cachedIpAddress",ipAddress);
	}

	public void setEnableTranscripts(final boolean value) {
		setBooleanValue("enableTranscripts",value);
	}

	public void setWifiOnlyVideoChats(final boolean value) {
		setBooleanValue("wifiOnlyVideoChats",value);
	}

	public void setServerHost(String hostname) {
		if (hostname != null) {
			hostname = hostname.trim();
			final int scheme = hostname.indexOf("://");
			if (scheme > 0) {
				hostname = hostname.substring(scheme + 3);
			}
		}
		setStringValue("serverHost",hostname);
	}

	public List getCommunities() {
		synchronized (lock) {
			// Returns a copy, so callers may iterate or add and remove entries without holding
			// lock and without changing the stored list's membership.
			return new ArrayList(communities);
		}
	}

	public boolean isAllowUntrustedCerts() {
		return activeCommunity.isAllowUntrustedSSL();
	}

	public void unregisterListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	public String getStatusText(final int statusType) {
		return buildStatusText(statusType,context,true);
	}

	public void setBackgroundRemainDurationIndex(final int durationIndex) {
		setIntPreference("backgroundRemainDurationIndex",durationIndex);
	}

	public void setAuthProxyReuseCredentials(final boolean value) {
		setBooleanValue("authProxyReuseCredentials",value);
	}

	public String cacheFcmRegisterId(final String fcmRegisterId) {
		final String cachedFcmRegisterId = encrypt(fcmRegisterId);
		setStringValue("cachedFcmRegisterId",cachedFcmRegisterId);
		return cachedFcmRegisterId;
	}

	public void setCachedServerAddress(final String serverAddr) {
		setStringValue("cachedServerAddress",serverAddr);
	}

	public CommunityPreference getActiveCommunity() {
		return activeCommunity;
	}

	public void setBooleanValue(final String key,final boolean value) {
		storeBoolean(key,value,true);
	}

	public boolean isAuthEndpointReady() {
		// Ready means the endpoint was retrieved and the advanced form is not in use; both flags
		// default to false.
		return (isAuthEndPointRetrieved()) && (!isAuthEndpointIsAdvancedForm());
	}

	public void setActiveCommunityByName(final String name) {
		// Searches a snapshot and activates the first community whose name matches exactly; no
		// match leaves the active community unchanged.
		final List communities = getCommunities();
		for (final Iterator iterator = communities.iterator(); iterator.hasNext(); ) {
			final CommunityPreference community = (CommunityPreference) iterator.next();
			if (community.getCommunityName().equals(name)) {
				setActiveCommunity(community);
				break;
			}
		}
	}

	public void setForceSUTlite(final boolean value) {
		setBooleanValue("forceSUTlite",value);
	}

	/**
	 * Sets the list of all the preferences communities.
	 *
	 * @param communities
	 *            the communities list.
	 */
	public void setCommunities(final List communities) {
		synchronized (lock) {
			// The caller's list object itself becomes the stored list, and it is serialised at
			// once.
			this.communities = communities;
			saveCommunities();
		}
	}

	public void setCachedEmailAddress(final String emailAddress) {
		setStringValue("cachedEmailAddress",emailAddress);
	}

	public String getCommunityName() {
		return activeCommunity.getCommunityName();
	}

	public void registerListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	public void setStringValue(final String key,final String value) {
		storeString(key,value,true);
	}

	public void setAuthEndPointRetrieved(final boolean value) {
		setBooleanValue("authEndPointRetrieved",value);
	}

	public void setEnableSpeechNotification(final boolean value) {
		setBooleanValue("enableSpeechNotification",value);
	}

	public CommunityPreference getCommunity(final int index) {
		synchronized (lock) {
			// Returns null for an out-of-range index instead of throwing.
			if ((index < 0) || (index >= communities.size())) {
				return null;
			}
			return (CommunityPreference) communities.get(index);
		}
	}

	public final void logPreferenceChange(final SharedPreferences prefs,final String key) {
		if (prefs.contains(key)) {
			Object value = null;
			// The stored type is unknown here, so reads are tried as String, then boolean, then
			// int, each ClassCastException moving to the next; long or float values end up logged
			// as UNKNOWN.
			try {
				value = prefs.getString(key,null);
				if (value != null) {
					value = maskValue(key,(String) value);
				}
			} catch (final ClassCastException e1) {
				try {
					value = prefs.getBoolean(key,false);
				} catch (final ClassCastException e2) {
					try {
						value = prefs.getInt(key,0);
					} catch (final ClassCastException e3) {
						value = "UNKNOWN";
					}
				}
			}
			AppLogger.fine("SharedPreference %s changed to %s",key,maskValue(key,String.valueOf(value)));
		} else {
			AppLogger.fine("SharedPreference %s removed",key);
		}
	}

	public final int normalizeStatus(final int status) {
		// Each state has a low code and a high counterpart (1/6, 2/7, 3/8, 5/10), and the high one
		// is returned; any other code, e.g. 4 or 9, returns the stored status, so setting an
		// invalid code keeps the current value.
		switch (status) {
			case 1:
			case 6:
				return 6;
			case 2:
			case 7:
				return 7;
			case 3:
			case 8:
				return 8;
			case 5:
			case 10:
				return 10;
			default:
				return getStatus();
		}
	}

	public void setProxyCredentials(final String userName,final String password) {
		// The password is encrypted first; the first two writes are queued with commit false and
		// the third commits, so all three reach storage in one apply.
		final String encryptedPW = encrypt(password);
		storeBoolean("authProxyReuseCredentials",false,false);
		storeString("proxyUserName",userName,false);
		storeString("proxyPassword",encryptedPW,true);
	}

	public void setEnableChatSpeech(final boolean value) {
		setBooleanValue("enableChatSpeech",value);
	}

	public void setActiveCommunityIndex(final int index) {
		setActiveCommunity(getCommunity(index));
	}

	public void applyPolicies() {
		// Policy values override user choices: password saving survives only if policy does not
		// disable it, and transcripts are on when history is not disabled and either auto-save or
		// the user setting is on. Every write here passes commit false, so it stays queued in the
		// shared editor until a later committing store or commitEditor applies it.
		storeBoolean("savePassword",!isDisablePasswordSave() && isSavePassword(),false);
		storeBoolean("enableTranscripts",!isDisableChatHistory() && (isAutoSaveChats() || isEnableTranscripts()),false);
		// Combines the two deletion limits: a policy of -1 keeps the user's value; otherwise the
		// shorter one wins, e.g. policy 30 and user 90 give 30, and a user value of -1 takes the
		// policy value.
		final int autoDeleteChat = getAutoDeleteChatDays();
		int deleteTranscriptDays = getDeleteTranscriptsDays();
		if (autoDeleteChat == -1)
			deleteTranscriptDays = deleteTranscriptDays;
		else if (deleteTranscriptDays != -1)
			deleteTranscriptDays = Math.min(autoDeleteChat,deleteTranscriptDays);
		else {
			deleteTranscriptDays = autoDeleteChat;// just use Chat Delete setting.
		}
		storeString("deleteTranscripts",String.valueOf(deleteTranscriptDays),false);
		// Location sharing is forced off when policy disallows it, but never forced on.
		if (!isAllowLocationReporting()) {
			storeBoolean("shareLocation",false,false);
		}

		// Push is switched on or off only for a running session; without one nothing happens here.
		SametimeSession session = SametimeSession.getCurrent();
		if (session != null) {
			if (isDisablePushNotification()) {
				session.disablePush("Push notification disabled by server policy");
			} else {
				session.initPush();
			}
		}
		// The preference RejectUntrustedCerts and the Server Policy DISABLE_UNTRUSTEDSSL
		// are not directly linked.
		// the server policy value of true will update both RejectUntrustedCerts and allowUntrustedSSL.
		final boolean disableUntrustedSsl = isDisableUntrustedSsl();
		// When policy disables untrusted SSL, the user option becomes non-editable and both flags
		// are set to reject; otherwise the flags keep their values and only editability is
		// restored.
		storeBoolean("allowUntrustedSSLEditable",!disableUntrustedSsl,false);
		if (disableUntrustedSsl) {
			storeBoolean("RejectUntrustedCerts",true,false);
			storeBoolean("allowUntrustedSSL",false,false);
		}
	}

	public String dumpPreferences(final String prefix) {
		final StringBuilder sb = new StringBuilder(2000);
		if (prefix != null) {
			sb.append(prefix);
		}

		final Map sorted = getAllPreferences();
		// Keys are sorted through a TreeSet and string values are masked; each entry is appended
		// as a new tab-indented line after the optional prefix.
		final TreeSet set = new TreeSet(sorted.keySet());
		for (final Iterator iterator = set.iterator(); iterator.hasNext(); ) {
			final String key = (String) iterator.next();
			Object valueObj = sorted.get(key);
			if (valueObj instanceof java.lang.String) {
				valueObj = maskValue(key,(String) valueObj);
			}
			sb.append("\n\t").append(key).append(" = ").append(valueObj);
		}
		return sb.toString();
	}

	public void writeCommunityPrefs(final CommunityPreference communityPrefs) {
		// Copies a community into tmp. keys, the staging area read back by readCommunityPrefs and
		// purged by clearTmpPreferences on the next setPreferences. Ports are written as strings,
		// and when credentials are reused the staged proxy user name is the login user name.
		final boolean useSamePassword = communityPrefs.isAuthProxyReuseCredentials();

		//@formatter:off
		preferences.edit()
		.putString("tmp.login.communityName",                  communityPrefs.getCommunityName())
		.putInt(   "tmp.login.accountType",                    communityPrefs.getAccountType())
		.putString("tmp.login.host",                           communityPrefs.getServerHost())
		.putBoolean("tmp.login.secureConnectionEnabled",       communityPrefs.isSecureConnection())
		.putBoolean("tmp.login.allowUntrustedCert",            communityPrefs.isAllowUntrustedSSL())
		.putBoolean("tmp.login.enableAllowUntrustedCert",      communityPrefs.isAllowUntrustedSSLEditable())
		.putString("tmp.login.port",                           String.valueOf(communityPrefs.getServerPort()))
		.putString("tmp.photoProxyPort",                       String.valueOf(communityPrefs.getPhotoPort()))
		.putString("tmp.login.userName",                       communityPrefs.getUserName())
		.putBoolean("tmp.login.savepassword",                  communityPrefs.isSavePassword())
		.putBoolean("tmp.proxy.authEnabled",                   communityPrefs.isAuthProxyEnabled())
		.putBoolean("tmp.proxy.useSameCred",                   useSamePassword)
		.putString( "tmp.proxy.userName",                      useSamePassword ? communityPrefs.getUserName() : communityPrefs.getProxyUserName())
		.putBoolean("tmp.login.createdByMDM",                  communityPrefs.isCreatedByMDM())
		.apply();
		//@formatter:on
	}

	public void readCommunityPrefs(final CommunityPreference communityPrefs) {

		// Reverses writeCommunityPrefs, with fallbacks for missing keys: account type 1, secure
		// connection on, savePassword, authProxyEnabled and reuse on, untrusted certificates off
		// but editable.
		communityPrefs.putInt("accountType",       preferences.getInt("tmp.login.accountType",1));
		communityPrefs.putString("communityName", preferences.getString("tmp.login.communityName",""));
		communityPrefs.putBoolean("secureConnection",
				preferences.getBoolean("tmp.login.secureConnectionEnabled", true));

		final String serverHost = preferences.getString("tmp.login.host", "");
		if (serverHost != null)
			communityPrefs.putString("serverHost",serverHost.trim());

		// An empty or non-numeric port is logged and leaves the community's serverPort unchanged,
		// since Integer.parseInt rejects both.
		try {
			final String serverPort = preferences.getString("tmp.login.port", "");
			if (serverPort != null) {
				communityPrefs.putInt("serverPort", Integer.parseInt(serverPort.trim()));
			}
		} catch (NumberFormatException nfe) {
			AppLogger.fine("Number Format Exception with COMMUNITY_PORT " + nfe.toString());
		}

		communityPrefs.putBoolean("allowUntrustedSSL",
				preferences.getBoolean("tmp.login.allowUntrustedCert", false));

		communityPrefs.putBoolean("allowUntrustedSSLEditable",
				preferences.getBoolean("tmp.login.enableAllowUntrustedCert", true));

		// An empty photo port is skipped; a non-numeric one is not caught here, so its
		// NumberFormatException reaches the caller.
		final String tmpPhotoPort = preferences.getString("tmp.photoProxyPort", "");
		if (!TextUtils.isEmpty(tmpPhotoPort)) {
			communityPrefs.putInt("photoPort", Integer.parseInt(tmpPhotoPort.trim()));
		}

		communityPrefs.putString("userName",
				preferences.getString("tmp.login.userName", ""));

		communityPrefs.putBoolean("savePassword",
				preferences.getBoolean("tmp.login.savepassword", true));

		communityPrefs.putBoolean("authProxyEnabled",
				preferences.getBoolean("tmp.proxy.authEnabled", true));

		communityPrefs.putBoolean("authProxyReuseCredentials",
				preferences.getBoolean("tmp.proxy.useSameCred", true));

		communityPrefs.putString("proxyUserName",
				preferences.getString("tmp.proxy.userName", ""));
	}

	public void removeCommunity(final int index) {
		synchronized (lock) {
			// Out-of-range indexes are ignored; otherwise later entries move down one index before
			// the list is saved.
			if ((index < 0) || (index >= communities.size())) {
				return;
			}
			communities.remove(index);
			saveCommunities();
		}
	}

	public void setEnableSpeechStopDialog(final boolean value) {
		setBooleanValue("enableSpeechStopDialog",value);
	}

	public boolean getBooleanPreference(final String preferenceName,final boolean defaultValue) {
		// Same lookup order as getPreferenceValue: a policy of the active community wins, and
		// defaultValue applies only to the raw preferences.
		final Policy p = activeCommunity.getPolicy(preferenceName);
		if (p != null) {
			return p.getBoolean();
		}
		return preferences.getBoolean(preferenceName,defaultValue);
	}

	/**
	 * Commits editor and resets it.
	 */
	public final void commitEditor() {
		// Requires ensureEditor to have run; the store methods call this inside lock, and
		// resetting editor to null makes the next write start a new editor.
		editor.apply();
		editor = null;
	}

	public void clearTmpPreferences() {
		final SharedPreferences.Editor clear = preferences.edit();
		boolean didModify = false;
		final Set keys = getAllPreferences().keySet();
		for (final Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
			final String key = (String) iterator.next();
			if (key.startsWith("tmp.")) {
				clear.remove(key);
				didModify = true;
			}
		}
		// apply runs only when at least one tmp. key was removed.
		if (didModify) {
			clear.apply();
		}
	}

	public void setIntPreference(final String key,final int value) {
		storeInt(key,value,true);
	}

	public final void storeBoolean(final String key,final boolean newValue,final boolean commit) {
		// If the key is a policy of the active community, its in-memory value changes at once; the
		// SharedPreferences write is then queued in the shared editor and applied only when commit
		// is true, so callers can batch writes and commit on the last. storeInt and storeString
		// follow the same steps.
		final Policy p = activeCommunity.getPolicy(key);
		if (p != null) {
			activeCommunity.putBoolean(key,newValue);
		}
		synchronized (lock) {
			ensureEditor();
			editor.putBoolean(key,newValue);
			if (commit) {
				commitEditor();
			}
		}
	}

	public final void storeInt(final String key,final int newValue,final boolean commit) {
		final Policy p = activeCommunity.getPolicy(key);
		if (p != null) {
			activeCommunity.putInt(key,newValue);
		}
		synchronized (lock) {
			ensureEditor();
			editor.putInt(key,newValue);
			if (commit) {
				commitEditor();
			}
		}
	}

	public final void saveCommunityPolicies(final CommunityPreference community) {
		// Writes each policy under its id with the matching SharedPreferences type in one apply;
		// set policies go out as JSON array text, the form onSharedPreferenceChanged parses back.
		// Unknown types are logged and skipped.
		final Collection policies = community.getPreferences().values();
		final SharedPreferences.Editor editor = preferences.edit();
		for (final Iterator iterator = policies.iterator(); iterator.hasNext(); ) {
			final Policy policy = (Policy) iterator.next();
			final String key = policy.getId();
			final int type = policy.getType();
			// policy types: 1 string, 2 boolean, 3 int, 5 set of strings
			switch (type) {
				case 2:
					editor.putBoolean(key,policy.getBoolean());
					break;

				case 3:
					editor.putInt(key,policy.getIntValue());
					break;

				case 1:
					editor.putString(key,policy.getString());
					break;

				case 5:
					editor.putString(key,policy.getJsonString());
					break;

				default:
					AppLogger.fine("unhandled policy type %d",type);
					break;
			}
		}
		editor.apply();
	}

	public final void storeString(final String key,final String newValue,final boolean commit) {
		final Policy p = activeCommunity.getPolicy(key);
		if (p != null) {
			activeCommunity.putString(key,newValue);
		}

		synchronized (lock) {
			ensureEditor();
			editor.putString(key,newValue);
			if (commit) {
				commitEditor();
			}
		}
	}

	public final String maskValue(final String key,String value) {
		// Null or empty values are returned as "null" or "" without masking.
		if (value == null || value.length() == 0) {
			return String.valueOf(value);
		}

		final String lowerKey = key.toLowerCase(Locale.US);
		// Keys naming a password or secret in any letter case, and keys listed in preferenceKeys,
		// are replaced whole by # and the value's hashCode, which still shows whether a value
		// changed.
		if (lowerKey.contains("password") || lowerKey.contains("secret")) {
			return "#" + value.hashCode();
		}

		final String[] keys = CommunityConstants.preferenceKeys;
		for (final String k : keys) {
			if (k.equals(key)) {
				return '#' + String.valueOf(value.hashCode());
			}
		}

		final int valLen = value.length();
		final StringBuilder sb = new StringBuilder(valLen);
		int lastIndex = 0;
		int index = 0;

		// because value may contain a lot of JSON, we only scrub encrypted values
		while ((index = value.indexOf("{enc}",index)) >= 0) {
			// Trace for {"p":"{enc}abc","n":1}: the match at 6 appends {"p":" and #, the next
			// quote at 14 bounds encStr {enc}abc, whose hashCode is appended, and the tail
			// ","n":1} is added after the loop. Without a closing quote the rest of the value is
			// hashed.
			sb.append(value.substring(lastIndex,index)); // append everything up to the encrypted string
			sb.append('#');
			final int endIdx = value.indexOf('"',index);
			String encStr;
			if (endIdx == -1) {
				encStr = value.substring(index);
				lastIndex = valLen;
			} else {
				encStr = value.substring(index,endIdx);
				lastIndex = endIdx;
			}
			index = index + encStr.length(); // continue searching from end of encStr
			if (encStr.length() > 0) {
				sb.append(String.valueOf(encStr.hashCode()));
			}
		}

		// The tail is added only after a match; with no match sb stays empty and the original
		// value is kept.
		if (lastIndex > 0 && lastIndex < valLen) {
			sb.append(value.substring(lastIndex));// attach the tail
		}

		if (sb.length() > 0) {
			value = sb.toString();
		}
		// Line breaks and tabs are inserted before JSON objects and before the
		// communityPreferences and userPolicies parts for multi-line log output.
		value = value.replace("{\"","\n\t\t{\"");
		value = value.replace("{\"communityPreferences","\n\t{\"communityPreferences");
		value = value.replace("\"userPolicies\":[","\n\t\"userPolicies\":[");
		return value;
	}

	/**
	 * Returns decrypted password.
	 *
	 * @param password
	 *            Encrypted password
	 * @return Decrypted password or null on error. if the input string is null, return null
	 */
	public String decrypt(final String password) {
		if (null != password) {
			try {
				// initializeAppCrypto makes sure a secret exists before use; any failure is logged
				// and turned into null.
				initializeAppCrypto();
				return PasswordStore.decryptPassword(password);
			} catch (final Exception e) {
				AppLogger.fine(e.toString());
			}
		}
		return null;
	}

	public void setStatusChoice(final int status,final int choiceIndex) {
		// Unknown status codes have no key and are ignored; otherwise only the selected index is
		// stored, not the choice list.
		final String key = getStatusKey(status);
		if (key != null)
			setIntPreference(key,choiceIndex);
	}

	public void setCachedCpuHasNeon(final boolean b) {
		setBooleanValue("cachedCPUHasNeon", b);
	}

	public void setProvisionIntentStamp(final long s) {
		// Written with its own editor, bypassing the shared editor and policy mirroring.
		preferences.edit().putLong("provisionIntentStamp",s).apply();
	}

	public String getDefaultStatusMessage(final int statusIndex,final Context ctx) {
		// Both codes of a state share a message, e.g. 2 and 7 give the away text; any other code
		// gives an empty string.
		switch (statusIndex) {
			case 1:
			case 6:
				return ctx.getString(R.string.DEFAULT_STATUS_MESSAGE_AVAILABLE);
			case 3:
			case 8:
				return ctx.getString(R.string.DEFAULT_STATUS_MESSAGE_DND);
			case 2:
			case 7:
				return ctx.getString(R.string.DEFAULT_STATUS_MESSAGE_AWAY);
			case 5:
			case 10:
				return ctx.getString(R.string.DEFAULT_STATUS_MESSAGE_MEETING);
		}
		return "";
	}

	/**
	 * Returns a string describing a user's status message.
	 *
	 * @param userStatus     a status code
	 * @param ctx            a context to fetch strings from the application resources.
	 * @param appendLocation whether the shared location is appended
	 * @return The string describing the user's current status.
	 */
	public String buildStatusText(final int userStatus,final Context ctx,boolean appendLocation) {
		String statusText = null;

		// The saved index selects an entry from the stored choices in their set order; when no
		// choices are stored or the index is past them, the default message for the status is
		// used, e.g. index 3 with two stored choices falls back.
		final String key = getStatusKey(userStatus);
		final int index = activeCommunity.getInt(key,0);
		final Set statusOptions = activeCommunity.getSet(key + "Choices",null);
		if ((statusOptions != null) && (statusOptions.size() > index)) {
			statusText = (String) statusOptions.toArray()[index];
		} else {
			statusText = getDefaultStatusMessage(userStatus,ctx);
		}

		// Location is appended only when requested, sharing is on, fine location permission is
		// granted and a city is saved; the format resource combines status and city.
		if (appendLocation && isShareLocation()
				&& PermissionPrompts.isPermissionGranted(ctx,Manifest.permission.ACCESS_FINE_LOCATION)) {
			final String city = getSaveCity();
			if (!TextUtils.isEmpty(city)) {
				statusText = ctx.getString(R.string.LABEL_STATUS_WITH_LOCATION,statusText,city);
			}
		}

		return statusText;
	}

	public static String getStatusKey(final int userStatus) {
		// Maps both codes of each state to the key of its chosen message index; the same key plus
		// "Choices" holds the list. Unknown codes return null.
		switch (userStatus) {
			case 5:
			case 10:
				return "meetingMessage";

			case 1:
			case 6:
				return "availableMessage";

			case 2:
			case 7:
				return "awayMessage";

			case 3:
			case 8:
				return "dndMessage";
		}
		return null;
	}

	public int loadStatusChoices(final int currentStatus,final List choices,final Context ctx) {
		// Fills the caller's list and returns the saved index, reset to 0 when outside the list;
		// an empty list gets the default message, so the returned index is valid. An unknown
		// status leaves choices untouched and returns 0.
		final String key = getStatusKey(currentStatus);
		if (key == null) {
			return 0;
		}

		int index = 0;
		Set storedStatuses;
		storedStatuses = activeCommunity.getSet(key + "Choices",null);
		if (storedStatuses != null) {
			choices.addAll(storedStatuses);
		}
		if (choices.isEmpty()) {
			choices.add(getDefaultStatusMessage(currentStatus,ctx));
		}
		index = activeCommunity.getInt(key,0);
		if (index < 0 || index >= choices.size()) {
			index = 0;
		}

		return index;
	}

	public void setStatusChoices(final int status,final String[] choices,final int current) {
		final String key = getStatusKey(status);
		if (key != null) {
			// Stores the index and the list in one apply; an index outside 1..length-1 becomes 0,
			// e.g. current 5 with three choices stores 0.
			final JSONArray stringSet = new JSONArray();
			for (final String choice : choices) {
				stringSet.put(choice);
			}

			preferences.edit()
			// out of range selections fall back to the first choice
			.putInt(key,current <= 0 || current >= choices.length ? 0 : current)
			.putString(key + "Choices",stringSet.toString()).apply();
			// Blocks the calling thread for 100 ms after the asynchronous apply has been queued.
			SystemClock.sleep(100);
		}
	}

	public void setShareLocation(final Boolean value) {
		// A null value throws on unboxing.
		setBooleanValue("shareLocation",value.booleanValue());
	}

	/**
	 * Updates the user's current location if they have opted to share it and clears the old location otherwise.
	 *
	 * @param context A Context
	 */
	public void updateLocation(final Context context) {
		String location = null;
		// The saved city is cleared to an empty string whenever sharing is off, permission is
		// missing or the city lookup returns nothing.
		if (isShareLocation() && PermissionPrompts.isPermissionGranted(context,Manifest.permission.ACCESS_FINE_LOCATION)) {
			location = AppUtils.getUserCity(context);
		}

		if (location != null && location.length() > 0) {
			setSaveCity(location);
		} else {
			setSaveCity("");
		}
	}

	public void importPolicies(final JSONObject json) {
		if (json != null) {
			// The server JSON fills the active community's PolicyStore with gatekeeper and user
			// policies after its attributes are logged. The listener is detached while
			// applyPolicies and saveCommunities run, and saveCommunities writes the community list
			// carrying any policy values applyPolicies changed, when the active community is one
			// of the listed entries.
			final PolicyStore policies = getPolicyManager();
			policies.logServerAttributes(json);
			policies.parseGatekeeper(json);
			policies.parseUserPolicies(json);

			preferences.unregisterOnSharedPreferenceChangeListener(this);
			applyPolicies();
			saveCommunities();
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Sets a specified community in this map of communities.
	 *
	 * @param index
	 *            the index of the community to set.
	 * @param community
	 *            the CommunityPreference to set.
	 */
	public void setCommunity(final int index,final CommunityPreference community) {
		synchronized (lock) {
			// Out-of-range indexes are ignored; replacing an entry does not change which object is
			// active.
			if ((index < 0) || (index >= communities.size())) {
				return;
			}
			communities.set(index,community);
			saveCommunities();
		}
	}

	/**
	 * Adds a specified community to the end of this list of communities.
	 *
	 * @param community
	 *            the CommunityPreference to add.
	 */
	public void addCommunity(final CommunityPreference community) {
		synchronized (lock) {
			// The community is saved with the rest at once but is not made active.
			communities.add(community);
			saveCommunities();
		}
	}

	/**
	 * Enrypts password.
	 *
	 * @param passwordText
	 *            Unencrypted password
	 * @return Encrypted password
	 */
	public String encrypt(final String passwordText) {
		// Null input and any encryption failure both give null, so callers store null in those
		// cases.
		if (null != passwordText) {
			try {
				initializeAppCrypto();
				return PasswordStore.encryptPassword(passwordText);
			} catch (final Exception e) {
				AppLogger.fine(e.toString());
				return null;
			}
		}
		return null;
	}
}

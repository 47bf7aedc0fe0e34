package app.session;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

import app.log.AppLogger;
import app.provider.ChatColumns;

/**
 * Migrate Community Preferences from old SharedPreferences string format.
 * Migrate status message history from old SharedPreferences to new JSON string format.
 * Delete obsolete keys.
 * Migrate legacy policies to Community Preferences.
 */
public class PreferenceMigrator implements CommunityConstants, ChatColumns {

    /**
     * Obsolete preference keys which are removed from SharedPreferences during migration.
     * The values of "savepassword", "loginProxyPhotoPort", "proxy.authEnabled" and
     * "useDifferentCredProxy" are first migrated to the CommunityPerference.
     */
    public static final String[] legacyKeys = {"savepassword", "loginProxyPhotoPort", "proxy.authEnabled", "useDifferentCredProxy"
            , "allowLocationReporting", "allowContactExport", "allowChangesToPrefNumbers"
            , "allowMultipointCalls", "allowWebClient", "avCapAvailableThroughSMS", "allowAccessToTPartyFromCListAndIM"
            , "allowMobilePhoto"
            , "disableChatHistory", "disableURLDialer", "noSavingUserPassword"
            , "serverDisablePushNotification", "serverEnableOfflineMessaging"
            , "forceLogoutDurationMin", "loggedUserPolicies", "loggedGateKeeperPolicies"
            , "allowOfflineAccess", "offlineAccessPwdRequired", "offlineAccessPromptDelayMin"
                    , "offlineAccessPwdExpiryDays", "offlineAccessPwdMinLength"
            , "maxAVRecentEntryCount"
            , "enableSaveChat", "enableAutoSaveChats", "autoDeleteChatDays"
            , "enableMobilePolicy"
            , "ringbackNumberHasFocus", "DialledNumber"
            , "SUTAllowAddTelDevice", "SUTAllowEditSUTRules", "SUTAllowOfflineSUTRules"
            , "enableExternalCommunity", "enableImageCapture", "enableMobilePhoto"
            , "enableLimitContactSize", "limitContactSize"

            , "useBLCache", "enableSUT", "enableSTAudioVideo", "allowCreateInstantMeetings"
            , "p2pFileTransferEnabled", "fileshare","webaudiovideo.onetoonefeature"

            , "provision.intent.stamp", "tmp.login.pushNotificationEnabled", "tmp.login.pushNotificationSupported"
    };

    /** Keys removed at migration so that their default values apply again. */
    public static final Set<String> forcedDefaultKeys = new LinkedHashSet<>();
    static {
        // Removed at the start of migratePreferences and committed before communities are read, so
        // migrateCommunity takes the DefaultPolicies value for these keys (false for both) instead
        // of a stored one.
        forcedDefaultKeys.add("forceSUTlite");

        forcedDefaultKeys.add("displayContactsPhoto");
    }

    /**
     * findObsoleteKeys drops every key with one of these prefixes. It runs only after
     * readCommunities and buildDefaultCommunity have read the "all." and "login." values.
     */
    public static final String[] keyPrefixes = { // Legacy prefixes cleared during upgrade
            "all.", "im.", "login."
    };

    public final SharedPreferences preferences;
    public final SametimePreferences host;

    /**
     * Create a migrator for the preferences of the given SametimePreferences.
     * @param host the SametimePreferences instance of the application
     */
    public PreferenceMigrator(SametimePreferences host) {
        this.host = host;
        // The SharedPreferences are fetched once here, and every get*Pref read goes through this
        // instance.
        this.preferences = host.getPreferences();
    }

    /**
     * Get a boolean setting.
     * @param key the key to use
     * @param defaultValue the default value to use in case the key doesn't exist.
     * @return The requested setting.
     */
    public final boolean getBooleanPref(String key, boolean defaultValue)
    {
        return preferences.getBoolean(key,defaultValue);
    }

    /**
     * Get an integer setting.
     * @param key the key to use
     * @param defaultValue the default value to use in case the key doesn't exist.
     * @return The requested setting.
     */
    public final int getIntPref(String key, int defaultValue)
    {
        return preferences.getInt(key,defaultValue);
    }

    /**
     * Get a String setting.
     * @param key the key to use
     * @param defaultValue the default value to use in case the key doesn't exist.
     * @return The requested setting.
     */
    public final String getStringPref(String key, String defaultValue)
    {
        return preferences.getString(key,defaultValue);
    }

    /**
     * Get a String setting or an empty string.
     * @param key the key to use
     * @return The requested setting or empty string if key is not defined.
     */
    public final String getStringOrEmpty(String key) {
        return preferences.getString(key, "");
    }

    /**
     * Migrate and store legacy status messages.
     * @param editor the Editor used for reading and storing SharedPreferences
     */
    public final void migrateStatusMessages(Editor editor)
    {
        migrateStatusMessage(editor, "availableMessage");
        migrateStatusMessage(editor, "awayMessage");
        migrateStatusMessage(editor, "dndMessage");
        migrateStatusMessage(editor, "meetingMessage");
    }

    /**
     * Move the numbered legacy status message keys (id_0, id_1, ...) into a JSON array
     * stored under id + "Choices". The legacy keys are removed.
     * @param editor the editor to use for status string migration
     * @param id One of "availableMessage", "awayMessage", "dndMessage", "meetingMessage"
     */
    public final void migrateStatusMessage(Editor editor, String id)
    {
        Set<String> choices = new LinkedHashSet<>();
        StringBuilder builder = new StringBuilder(100);

        // Reads id_0 through id_100 and stops at the first index with no value. An entry after a
        // gap is neither migrated nor removed. The LinkedHashSet keeps first-seen order and drops
        // duplicates, e.g. awayMessage_0="Out", awayMessage_1="Lunch", awayMessage_2="Out" gives
        // awayMessageChoices ["Out","Lunch"].
        for (int index=0; index<=100; index++) {
            builder.append(id);
            builder.append('_');
            builder.append(index);
            String key = builder.toString();
            // The builder is reused for each key, so it is cleared after every toString().
            builder.setLength(0);
            String value = getStringPref(key, null); // null if no message at index
            if (value == null)
                break;
            AppLogger.fine("migrated status message key=%s statusMsg=%s", key, value);
            editor.remove(key); // remove migrated legacy key
            choices.add(value);
        }
        // With no legacy entries this still writes the empty array "[]".
        String json = new JSONArray(choices).toString();
        editor.putString(id+"Choices", json);
    }

    public final void applyServerUrl(CommunityPreference builder, String host)
    {
        boolean secure = host.toLowerCase(Locale.US).startsWith("https://");
        builder.putBoolean("secureConnection", secure);
        int endSchemePos = host.indexOf("://");
        if (endSchemePos > 0)
            host = host.substring(endSchemePos + 3);
        builder.putString("serverHost", host.trim());
    }

    /**
     * Build a community from the single-community legacy keys.
     * @return the community, or null if no "login.host" is stored
     */
    public CommunityPreference buildDefaultCommunity() {
        String host = getStringOrEmpty("login.host");
        if (host.isEmpty())
            return null;

        CommunityPreference builder = new CommunityPreference();
        // Runs first so that every DefaultPolicies key gets a value, which the explicit legacy
        // keys below then overwrite.
        migrateCommunity(builder);
        int accountType = getIntPref("login.accountType", 1);
        builder.putInt("accountType", accountType);
        applyServerUrl(builder, host);

        // With no stored activeCommunity the community is named after the host, taken after the
        // scheme was stripped.
        host = getStringOrEmpty("activeCommunity");
        if (TextUtils.isEmpty(host))
            host = builder.getServerHost();
        builder.putString("communityName", host);

        host = getStringOrEmpty("login.port").trim();
        // An empty port gives 0, not the 9443 policy default. A non-numeric value throws
        // NumberFormatException to the caller.
        int serverPort = host.isEmpty() ? 0 : Integer.parseInt(host);
        builder.putInt("serverPort", serverPort);

        host = getStringOrEmpty("loginProxyPhotoPort").trim();
        int photoPort = host.isEmpty() ?  0 : Integer.parseInt(host);
        builder.putInt("photoPort", photoPort);

        builder.putBoolean("allowUntrustedSSL", getBooleanPref("login.allowUntrustedCert", false));
        builder.putBoolean("allowUntrustedSSLEditable", getBooleanPref("login.enableAllowUntrustedCert", true));
        builder.putString("userName", getStringOrEmpty("userName"));
        boolean savePassword = getBooleanPref("savepassword", true);
        builder.putBoolean("savePassword", savePassword);
        // The password is kept only when savePassword is true. The same flag also gates the proxy
        // password below.
        builder.putString("password", savePassword ?
                getStringOrEmpty("password") : "");

        boolean authProxyEnabled = getBooleanPref("proxy.authEnabled", true);
        builder.putBoolean("authProxyEnabled", authProxyEnabled);
        // Stored inverted: useDifferentCredProxy=true gives authProxyReuseCredentials=false.
        builder.putBoolean("authProxyReuseCredentials", !getBooleanPref("useDifferentCredProxy", false));
        builder.putString("proxyUserName", getStringOrEmpty("proxyUserName"));
        builder.putString("proxyPassword", savePassword ?
                getStringOrEmpty("proxyPassword") : "");

        AppLogger.fine("created CommunityPerference from defaults: %s", builder);
        return builder;
    }

    /**
     * Copies each policy key from SharedPreferences, or its default, into builder. The switch
     * reads type 1 as a string, 2 as a boolean, 3 as an int and 5 as a JSON array of strings. Any
     * other type is logged and its key is not written.
     */
    public final void migrateCommunity(CommunityPreference builder) {
        AppLogger.fine("migrating CommunityPerferences for %s", builder);

        for (Policy legacy : DefaultPolicies.policies) {
            String key = legacy.getId();
            int type = legacy.getType();
            try {
                switch (type) {
                    case 1: {
                        String value = getStringPref(key, legacy.getString());
                        builder.putString(key, value);
                        break;
                    }

                    case 2: {
                        boolean value = getBooleanPref(key, legacy.getBoolean());
                        builder.putBoolean(key, value);
                        break;
                    }

                    case 3: {
                        int value = getIntPref(key, legacy.getIntValue());
                        builder.putInt(key, value);
                        break;
                    }

                    case 5: {
                        Set<String> set = new LinkedHashSet<>();
                        // A null result yields an empty set. Array order is kept and duplicates
                        // are dropped.
                        String data = getStringPref(key, legacy.getJsonString());
                        if (data != null) {
                            JSONArray jsonArray = new JSONArray((String) data);
                            for (int index=0; index<jsonArray.length(); index++) {
                                String status = jsonArray.getString(index);
                                set.add(status);
                            }
                        }
                        builder.putSet(key, set);
                        break;
                    }

                    default:
                        AppLogger.fine("unhandled policy type %d", type);
                }
            } catch (Exception ex) {
                // The catch is per policy, so one bad value skips only its own key. Examples are a
                // stored value of a different type, which makes SharedPreferences throw
                // ClassCastException, or malformed JSON.
                AppLogger.fine("%s for policy %s (type %d)", ex, key, type);
            }
        }
    }

    public void migratePreferences() {
        final boolean FINE_EDITOR = AppLogger.isLoggable(AppLogger.fineLevel);
        if (FINE_EDITOR)
            AppLogger.fine(host.dumpPreferences("\n\nBefore PreferenceMigration:"));

        final Editor editor = host.getEditor();
        removeKeys(editor, forcedDefaultKeys, "Forced defaults for SharedPerferences:");

        // Migrate and store legacy status messages
        migrateStatusMessages(editor);

        // The forced-default removals and the new *Choices arrays are committed before
        // readCommunities, whose migrateCommunity reads those keys.
        editor.commit();

        // Read and store legacy server/photo proxy/logon information
        List<CommunityPreference> communities = readCommunities();
        String newPreferenceStore = CommunityPreference.toJsonArray(communities).toString();
        editor.putString("allCommunities", newPreferenceStore);

        String activeCommunity = getStringOrEmpty("activeCommunity");
        // The first community becomes active only if no activeCommunity is stored and at least one
        // community exists.
        if (TextUtils.isEmpty(activeCommunity) && !communities.isEmpty())
            editor.putString("activeCommunity", communities.get(0).getCommunityName());

        // Identify and remove obsolete keys

        Set<String> keysToRemove = findObsoleteKeys();
        // Obsolete keys are found only after the communities have been read from them. The
        // removals take effect at the final commit.
        if (!keysToRemove.isEmpty())
            removeKeys(editor, keysToRemove, "Removed obsolete SharedPerferences:");

        editor.commit();
        if (FINE_EDITOR)
            AppLogger.fine(host.dumpPreferences("\n\nAfter PreferenceMigration:"));
    }

    public final void removeKeys(Editor editor, Set<String> keysToRemove, String message) {
        // The log text is built only when fine logging is on, sized at about 30 characters per
        // key.
        StringBuilder sb = AppLogger.isLoggable(AppLogger.fineLevel) ?
                new StringBuilder(keysToRemove.size() * 30).append(message) : null;
        for (String key : keysToRemove) {
            editor.remove(key);
            if (sb != null)
                sb.append("\n\t").append(key);
        }

        if (sb != null)
            AppLogger.fine(sb.toString());
    }

    /**
     * True when the string value contains "[", "displayname" and "]" anywhere, in any order and
     * case. A missing key reads as "" and gives false, and a non-string value gives false.
     */
    public final boolean isDisplayNameValue(String key) {
        boolean displayName = false;
        try {
            String value = getStringPref(key, "").toLowerCase(Locale.US);
            displayName = (value.contains("[") && value.contains("displayname") && value.contains("]"));
        } catch (ClassCastException ex) { // value is not a String
        }
        return displayName;
    }

    public final Set<String> findObsoleteKeys() {
        Set<String> keys = new TreeSet<>();
        SharedPreferences preferences = host.getPreferences();

        Set<String> allPreferences = host.getAllPreferences().keySet();
        for (String key : allPreferences) {
            for (String keyPrefix : keyPrefixes) {
                // The display-name test does not depend on the prefix, so it takes effect on the
                // first pass. break stops further prefix checks once a key has matched.
                if (key.startsWith(keyPrefix) || isDisplayNameValue(key)) {
                    if (preferences.contains(key)) // only remove actual keys
                        keys.add(key);
                    break;
                }
            }
            if (key.startsWith("tmp.") && preferences.contains(key)) // leftover tmp.* keys
                keys.add(key);
        }

        for (String key : legacyKeys) // migrated and legacy keys
            if (preferences.contains(key))
                keys.add(key);

        return keys;
    }

    /**
     * Parse a length-prefixed list of strings. The first character is the width W of
     * every number in the list; then follow a separator, the W-digit entry count and a
     * separator, and for each entry its W-digit length, a separator, the value and a separator.
     * @param value the encoded list, may be null
     * @return the parsed strings, or an empty array if value is empty or malformed
     */
    public final String[] parseCommunityList(String value) {
        // Example with width 2: "2:02:05:alpha:03:bob:" gives {"alpha","bob"}. Characters at
        // separator positions are skipped without being checked, and anything after the last entry
        // is ignored. Any failure, such as a non-digit, a too-short string or a width of 0,
        // discards the whole list.
        String[] keys;
        if (value != null && value.length() > 0) {
            try {
                int numCur = 0;
                int numLength = 0;

                final String lenChar = value.substring(0, 1);
                numLength = Integer.parseInt(lenChar);
                // The count occupies indices 2 to W+1. The first entry's length starts at W+3,
                // after the separator at W+2.
                numCur = Integer.parseInt(value.substring(2, numLength + 2));

                keys = new String[numCur];

                int curPosition = numLength + 3;
                for (int i = 0; i < numCur; i++) {
                    final int valLength = Integer.parseInt(value.substring(curPosition, curPosition + numLength));
                    curPosition = curPosition + numLength + 1;
                    final String loadKey = value.substring(curPosition, curPosition + valLength);
                    keys[i] = loadKey;
                    curPosition = curPosition + valLength + 1;
                }
            } catch (Exception ex) {
                AppLogger.warning(ex + " parsing Community preferences");
                AppLogger.fine(ex);
                return new String[]{};
            }
        } else
            return new String[]{};
        return keys;
    }

    /**
     * Parse SharedPreferences strings (communities and photoProxyPort) into a List of
     * CommunityPreference instances. If no communities exist in SharedPreferences,
     * a default community will be built.
     * @return A List of CommunityPreference instances
     */
    public final List<CommunityPreference> readCommunities() {
        // If the name list is missing or malformed, readCommunities falls back to the single
        // legacy community, or to an empty list when no "login.host" is stored.
        final List<CommunityPreference> communities = new ArrayList<>();

        // Read assigned, legacy communities
        String[] communityName = parseCommunityList(getStringOrEmpty("all.login.communityName"));
        int numCommunities = communityName.length;
        if (numCommunities == 0) {
            CommunityPreference ourDefault = buildDefaultCommunity();
            if (ourDefault != null)
                communities.add(ourDefault);
        }
        else {
            String[] accountType = parseCommunityList(getStringOrEmpty("all.login.accountType"));
            String[] hostSet = parseCommunityList(getStringOrEmpty("all.login.host"));
            String[] portSet = parseCommunityList(getStringOrEmpty("all.login.port"));
            String[] userNameSet = parseCommunityList(getStringOrEmpty("all.login.userName"));
            String[] passwordSet = parseCommunityList(getStringOrEmpty("all.login.password"));
            String[] savePasswordSet = parseCommunityList(getStringOrEmpty("all.login.savepassword"));
            String[] allowUntrustedCertSet = parseCommunityList(getStringOrEmpty("all.login.allowUntrustedCert"));
            String[] allowUntrustedCertSetNew = parseCommunityList(getStringOrEmpty("all.login.enableAllowUntrustedCert"));
            String[] proxyAuthEnabled = parseCommunityList(getStringOrEmpty("all.proxy.authEnabled"));
            String[] proxyUseSameCred = parseCommunityList(getStringOrEmpty("all.proxy.useSameCred"));
            String[] proxyUserName = parseCommunityList(getStringOrEmpty("all.proxy.userName"));
            String[] proxyPassword = parseCommunityList(getStringOrEmpty("all.proxy.password"));
            String[] photoProxyPort = parseCommunityList(getStringOrEmpty("all.photoProxyPort"));
            String[] createdByMDM = parseCommunityList(getStringOrEmpty("all.login.createdByMDM"));

            for (int i=0; i<numCommunities; i++) {
                // A fresh base is built for each community, so instances share no state. Keys that
                // are not set from the arrays keep the single-community values.
                CommunityPreference builder = buildDefaultCommunity();
                if (builder == null)
                    builder = new CommunityPreference();
                communities.add(builder);
                setStringFromArray(builder, "communityName", communityName, i, "");
                setIntFromArray(builder, "accountType", accountType, i, 1);

                String serverHost = (i >= 0 && i < hostSet.length) ? hostSet[i] : "";
                applyServerUrl(builder, serverHost);

                // The array defaults differ from buildDefaultCommunity: a missing port entry gives
                // 9443 here, not 0.
                setIntFromArray(builder, "serverPort", portSet, i, 9443);
                setStringFromArray(builder, "userName", userNameSet, i, "");
                setStringFromArray(builder, "password", passwordSet, i, "");
                setBooleanFromArray(builder, "savePassword", savePasswordSet, i, true);
                setBooleanFromArray(builder, "allowUntrustedSSL", allowUntrustedCertSet, i, false);
                setBooleanFromArray(builder, "allowUntrustedSSLEditable", allowUntrustedCertSetNew, i, true);
                setBooleanFromArray(builder, "authProxyEnabled", proxyAuthEnabled, i, true);
                setBooleanFromArray(builder, "authProxyReuseCredentials", proxyUseSameCred, i, true);
                setStringFromArray(builder, "proxyUserName", proxyUserName, i, "");
                setStringFromArray(builder, "proxyPassword", proxyPassword, i, "");
                setIntFromArray(builder, "photoPort", photoProxyPort, i, 0);
                setBooleanFromArray(builder, "createdByMDM", createdByMDM, i, false);
                AppLogger.fine("created CommunityPerference from string set @%d: %s", i, builder);
            }
        }
        return communities;
    }

    /**
     * The default applies only when the array is too short. An empty string entry is kept as it
     * is.
     */
    public final void setStringFromArray(CommunityPreference builder, String key, String[] strings, int i, String defaultValue) {
        String value = (i >= 0 && i < strings.length) ? strings[i] : defaultValue;
        builder.putString(key, value);
    }

    /**
     * A short array or a non-numeric entry gives defaultValue, and the parse failure is logged.
     */
    public final void setIntFromArray(CommunityPreference builder, String key, String[] strings, int i, int defaultValue) {
        int value;
        if (i >= strings.length)
            value = defaultValue;
        else try {
            value = Integer.parseInt(strings[i]);
        }
        catch(NumberFormatException ex) {
            value = defaultValue;
            AppLogger.fine(ex, "parsing %s value: %s", key, strings[i]);
        }
        builder.putInt(key, value);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" give false.
     * defaultValue applies only when the array is too short.
     */
    public final void setBooleanFromArray(CommunityPreference builder, String key, String[] strings, int i, boolean defaultValue) {
        boolean value = (i >= 0 && i < strings.length) ? Boolean.parseBoolean(strings[i]) : defaultValue;
        builder.putBoolean(key, value);
    }
}

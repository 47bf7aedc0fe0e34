/*
 * Holds one community's connection settings as Policy objects keyed by id. They are filled from
 * built-in defaults, from saved JSON, from a device-management parameter map or from a profile
 * link, and written back out as JSON. Typed getters look in this object's own map first, then in
 * the shared INSTANCE built with the default policies, and finally return "", false or 0. The put
 * methods replace the whole Policy for an id, so the last writer wins. Server-side user policies
 * travel alongside in a separate PolicyStore and are saved next to the preferences by toJson.
 */
package app.session;

import android.net.Uri;

import app.crypto.PasswordStore;
import app.device.HtmlUtils;
import app.log.AppLogger;
import app.login.ChatListenerBase.LoginFlow;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityPreference implements CommunityConstants {
    /**
     * Shared fallback used by the one-argument getters; it is built by the no-argument
     * constructor, so it starts out holding the default policies.
     */
    public static final CommunityPreference INSTANCE = new CommunityPreference();

    /**
     * Server-side policies kept apart from the preferences map; the JSON constructor loads its
     * user policies and toJson saves them under userPolicies.
     */
    public PolicyStore policies = new PolicyStore();
    // community preferences. If an id is not defined here the value of the
    // shared instance is returned, else "", false or 0 as applicable
    public Map preferences = new HashMap();

    // Create community preference from JSON object. Constructor.
    public CommunityPreference(JSONObject json) {
        // Defaults must be loaded first so that any same-id entry read from communityPreferences
        // replaces the default rather than being overwritten by it.
        this(); // initialize with default policies

        // retrieve preferences
        policies.parsePolicies(preferences, json.optJSONArray("communityPreferences"));

        // initialize user policies in policy store
        policies.parseUserPolicies(json);
    }

    public CommunityPreference() {
        // initialize with default policies
        for (Policy policy : DefaultPolicies.policies)
            preferences.put(policy.getId(), policy);
    }

    // converts community preferences in JSON
    public static JSONArray toJsonArray(List preferences) {
        JSONArray array = new JSONArray();

        // An element whose toJson throws is logged and skipped, so the array can hold fewer
        // entries than the list.
        for (CommunityPreference preference : (List<CommunityPreference>) preferences) {
            try {
                array.put(preference.toJson());
            } catch (JSONException ex) {
                AppLogger.fine(ex, "CommunityPreference: %s", preference);
            }
        }
        return array;
    }

    public String getCommunityName() {
        return getString("communityName");
    }

    public String getPassword() {
        return getString("password");
    }

    public int getPhotoPort() {
        return getInt("photoPort");
    }

    public PolicyStore getPolicies() {
        return policies;
    }

    public Map getPreferences() {
        return preferences;
    }

    public String getProxyPassword() {
        return getString("proxyPassword");
    }

    public String getProxyUserName() {
        return getString("proxyUserName");
    }

    public String getServerUrl() {
        return (isSecureConnection() ? "https://" : "http://") + getServerHost();
    }

    public String getServerHost() {
        return getString("serverHost");
    }

    public int getServerPort() {
        return getInt("serverPort");
    }

    public String getUserName() {
        return getString("userName");
    }

    public boolean isAllowUntrustedSSLEditable() {
        return getBoolean("allowUntrustedSSLEditable");
    }

    public boolean isAllowUntrustedSSL() {
        return getBoolean("allowUntrustedSSL");
    }

    public boolean isCreatedByMDM() {

        return getBoolean("createdByMDM");
    }

    public boolean isAuthProxyEnabled() {
        return getBoolean("authProxyEnabled");
    }

    public boolean isAuthProxyReuseCredentials() {
        return getBoolean("authProxyReuseCredentials");
    }

    public boolean isSavePassword() {
        return getBoolean("savePassword");
    }

    public boolean isSecureConnection() {
        return getBoolean("secureConnection");
    }

    public String toString() {
        return new StringBuilder(200).append("CommunityPreference name: ").append(getCommunityName()).append(' ')
                .append(getUserName()).append('@').append(getServerHost()).append(':').append(getServerPort())
                .append(" isSecure: ").append(isSecureConnection()).append(" MDM: ").append(isCreatedByMDM())
                .toString();
    }

    public boolean isCloudCommunity() {
        // Accounts typed 256 are treated as cloud communities; configureFromMap and
        // setCommunityDefaults store this value.
        return getInt("accountType") == 256;
    }

    public LoginFlow getLoginFlow() {
        // Only the value 1 selects the normal flow; any other stored value, and the 0 returned
        // when the id is found neither here nor in INSTANCE, selects SAML.
        if (getInt("idpUrl_request") == 1) {
            return LoginFlow.NORMAL_FLOW;
        } else {
            return LoginFlow.SAML_FLOW;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();

        // Every stored Policy, defaults included, is written, so the JSON constructor gets the
        // same entries back when reloading.
        for (Policy policy : (Collection<Policy>) preferences.values())
            array.put(policy.toJson());

        // With the org.json put rules a null userPolicies removes the key, so nothing is written
        // for it until parseUserPolicies has stored an array.
        return new JSONObject().put("communityPreferences", array)
                .put("userPolicies", policies.userPolicies);
    }

    // Put a preference value

    public void putBoolean(String id, boolean b) {
        // Replaces any earlier Policy for the id whatever its type; the Policy constructor forces
        // displayContactsPhoto to true regardless of b.
        preferences.put(id, new Policy(id, b));
    }

    /**
     * Names of the MDM configuration parameters.
     */
    public static enum ConfigParameter {
        /**
         * Keys of the map given to configureFromMap must match these constant names exactly, case
         * included.
         */
        communityName, cloudCommunity, immutable, serverURL, serverHostName, serverPort, ssl, allowUntrustedSSL, user, password,
        disablePasswordSave, passwordCacheTimeout, authProxyEnabled, authProxyReuseCredentials, authProxyUser, authProxyPassword,
        photoPort,

        disableChatHistory, allowWiFiOnly, allowLocationReporting, allowContactExport, allowOfflineAccess
    }

    public boolean getBoolean(String id) {
        Policy policy = (Policy) preferences.get(id);

        // Policy.getBoolean also reads a stored "1", "true" or Integer 1 as true; when absent
        // here, INSTANCE is asked and gives false if it has no such policy either.
        if (policy != null)
            return policy.getBoolean();
        else
            return INSTANCE.getBoolean(id, false);
    }

    public boolean getBoolean(String id, boolean valueIfNone) {
        Policy policy = (Policy) preferences.get(id);

        if (policy != null)
            return policy.getBoolean();
        else
            return valueIfNone;
    }

    // Complete building default parameters for a MDM community profile.

    public void configureFromMap(Map parameters) {
        // Marks the profile as device-managed before any parameter is applied, so isCreatedByMDM
        // is true even for an empty map.
        putBoolean("createdByMDM", true);

        // Entries are applied in the map's iteration order, so when serverURL and serverHostName,
        // or serverURL and ssl, are both present, whichever is processed later wins.
        for (Map.Entry e : (Set<Map.Entry>) parameters.entrySet()) {
            ConfigParameter key;
            try {
                // Unknown names make valueOf throw IllegalArgumentException; they are logged and
                // skipped instead of ending the loop.
                key = ConfigParameter.valueOf((String) e.getKey());
            } catch (IllegalArgumentException ex) {
                AppLogger.fine("Unrecognized configuration parameter: %s, value: %s", e.getKey(), e.getValue());
                continue;
            }

            // Every value is read as a String; b is true only for "true" in any case, so "1" or
            // "yes" count as false.
            String value = (String) e.getValue();
            boolean b = Boolean.parseBoolean(value);

            switch (key) {
            case cloudCommunity:
                // A false value leaves accountType as it was rather than clearing it.
                if (b)
                    putInt("accountType", 256);
                break;

            case communityName:
                putString("communityName", value);
                break;

            case serverURL: {
                Uri uri = Uri.parse(value);
                putBoolean("secureConnection", uri.getScheme().startsWith("https"));
                putString("serverHost", uri.getHost());
                if (uri.getPort() != -1)
                    putInt("serverPort", uri.getPort());
            }
                break;

            case serverHostName:
                // if value has a schema, strip it and put without
                if (HtmlUtils.hasNonWhitespace(value) == true) {
                    int ind = value.indexOf("://"); // e.g. http://gslb.domain

                    if (ind > 0)
                        // 3 for ://
                        value = value.substring(ind + 3).trim();
                }
                putString("serverHost", value);
                break;

            case serverPort:
                putInt("serverPort", Integer.parseInt(value));
                break;

            case ssl:
                putBoolean("secureConnection", b);
                break;

            case allowUntrustedSSL:
                putBoolean("allowUntrustedSSL", b);
                // Editability follows the same flag, so a managed profile that forbids untrusted
                // certificates also stores the setting as not editable.
                putBoolean("allowUntrustedSSLEditable", b);
                break;

            case user:
                putString("userName", value);
                break;

            case password:
                // Stored through encryptPassword, which yields "" when the value is null or
                // encryption throws.
                putString("password", encryptPassword(value));
                break;

            case authProxyEnabled:
                putBoolean("authProxyEnabled", b);
                break;

            case photoPort:
                putInt("photoPort", Integer.parseInt(value));
                break;

            case authProxyReuseCredentials:
                putBoolean("authProxyReuseCredentials", b);
                break;

            case authProxyUser:
                putString("proxyUserName", value);
                break;

            case authProxyPassword:
                putString("proxyPassword", encryptPassword(value));
                break;

            case disablePasswordSave:
                // Inverted on purpose: disablePasswordSave=true stores savePassword false.
                putBoolean("savePassword", !b);
                break;

            case immutable:
            case passwordCacheTimeout:
                AppLogger.fine("Ignored configuration parameter: %s, value: %s", key, value);
                break;

            case disableChatHistory:
            case allowWiFiOnly:
            case allowLocationReporting:
            case allowContactExport:
            case allowOfflineAccess:
                AppLogger.fine("Ignored configuration parameter: %s, value: %s", key, value);
                break;

            default:
                AppLogger.fine("Unrecognized configuration parameter: %s, value: %s", key, value);
                break;

            } // switch
        }

        // Applied after the loop so a cloud profile ends up on port 443 over https with host
        // "webchat." plus the first defaultServers entry, overriding any serverURL,
        // serverHostName, serverPort or ssl parameter.
        if (isCloudCommunity()) {
            putBoolean("secureConnection", true);
            putInt("serverPort", 443);
            putString("serverHost", "webchat." + defaultServers[0]);
        }
    }

    // Convenience method to retrieve a preference value, there is no
    // assert
    // if the id is not found.

    public int getInt(String id) {
        // Falls back to INSTANCE and then to 0; a stored string that is not a number makes
        // Policy.getIntValue throw ClassCastException.
        Policy policy = (Policy) preferences.get(id);

        if (policy != null)
            return policy.getIntValue();
        else
            return INSTANCE.getInt(id, 0);
    }

    public Policy getPolicy(String id) {
        return (Policy) preferences.get(id);
    }

    // Convenience method to retrieve a preference value, there is no
    // assert
    // if the id is not found.

    public String getString(String id) {
        // A Policy whose value is null gives null here, while an id missing from both this map and
        // INSTANCE gives "".
        Policy policy = (Policy) preferences.get(id);

        if (policy != null)
            return policy.getString();
        else
            return INSTANCE.getString(id, "");
    }

    // Convenience method to retrieve a preference value, there is no
    // assert
    // if the id is not found.

    public int getInt(String id, int valueIfNone) {
        Policy policy = (Policy) preferences.get(id);

        if (policy != null)
            return policy.getIntValue();
        else
            return valueIfNone;
    }

    // Convenience method to retrieve a preference value, there is no
    // assert
    // if the id is not found.

    public Set getSet(String id, Set valueIfNone) {
        // No INSTANCE fallback; the Policy must hold a JSONArray, as putSet stores, or getSet
        // throws ClassCastException.
        Policy policy = (Policy) preferences.get(id);

        if (policy != null)
            return policy.getSet();
        else
            return valueIfNone;
    }

    // Convenience method to retrieve a preference value, there is no
    // assert
    // if the id is not found.

    public String getString(String id, String valueIfNone) {
        Policy policy = (Policy) preferences.get(id);

        if (policy != null)
            return policy.getString();
        else
            return valueIfNone;
    }

    // set default values for a community

    public void setCommunityDefaults(String name) {
        // The same cloud values configureFromMap forces, except serverHost is left untouched;
        // configureFromUri uses this for the cloud action.
        putString("communityName", name);
        putInt("accountType", 256);
        putInt("serverPort", 443);
        putBoolean("secureConnection", true);
        putBoolean("allowUntrustedSSL", false);
        putBoolean("allowUntrustedSSLEditable", false);
    }

    // Put an int preference value

    public void putInt(String id, int value) {
        preferences.put(id, new Policy(id, value));
    }

    // Put a preference string
    public void putString(String id, String s) {
        preferences.put(id, new Policy(id, s));
    }

    // community account type
    public int getAccountType() {
        return getInt("accountType");
    }

    // Put a preference Set
    public void putSet(String id, Set s) {
        preferences.put(id, new Policy(id, s));
    }

    // Return the password encrypted.
    public final String encryptPassword(String password) {
        try {
            // A null password becomes "" without calling PasswordStore.
            return (password != null) ? PasswordStore.encryptPassword(password) : "";
        } catch (Exception e) {
            AppLogger.fine(e.toString());
            return "";
        }
    }

    // Set common defaults from community info from a profile link.

    public void configureFromUri(Uri uri) {

        String host = uri.getHost();

        // Checked before any put, so a link without a host leaves the preferences unchanged.
        if (host == null || host.isEmpty())
            throw new IllegalArgumentException("server host missing");

        putString("serverHost", host);

        String commName = uri.getQueryParameter("communityName");
        // A missing or empty communityName parameter falls back to the host, e.g. a link to
        // chat.example names the community chat.example.
        if ((commName == null) || (commName.length() == 0)) {
            commName = host;
        }
        putString("communityName", commName);

        if ("SetSmartCloudCommunity".equals(uri.getQueryParameter("action"))) {
            // The cloud action ignores the port, ssl, allowUntrustedSSL and proxy flags from the
            // link; the values from setCommunityDefaults stand instead.
            setCommunityDefaults(commName);
        }

        else {
            if (uri.getPort() != -1) {
                putInt("serverPort", uri.getPort());
            }
            String ssl = uri.getQueryParameter("ssl");
            if (ssl != null) {
                // Boolean.valueOf treats anything but "true" in any case as false, so ssl=1 turns
                // the secure connection off.
                putBoolean("secureConnection", Boolean.valueOf(ssl).booleanValue());
            }
            String allowed = uri.getQueryParameter("allowUntrustedSSL");
            if (allowed != null) {
                boolean b = Boolean.valueOf(allowed);
                putBoolean("allowUntrustedSSL", b);
                putBoolean("allowUntrustedSSLEditable", b);
            }

            String authProxyEnabled = uri.getQueryParameter("authProxyEnabled");
            if (authProxyEnabled != null) {
                putBoolean("authProxyEnabled", Boolean.valueOf(authProxyEnabled));
            }
            String authProxyReuseCredentials = uri.getQueryParameter("authProxyReuseCredentials");
            if (authProxyReuseCredentials != null) {
                putBoolean("authProxyReuseCredentials", Boolean.valueOf(authProxyReuseCredentials));
            }
        }

        // put username and password if any
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            // For user info u:p the user name is u and p is stored encrypted; only the first colon
            // splits, so colons inside the password survive, and with no colon any earlier
            // password is kept.
            int i = userInfo.indexOf(':');
            if (i >= 0) {
                putString("userName", userInfo.substring(0, i));
                putString("password", encryptPassword(userInfo.substring(i + 1)));
            } else {
                putString("userName", userInfo);
            }
        }

        String savePass = uri.getQueryParameter("savePassword");
        if (savePass != null) {
            putBoolean("savePassword", Boolean.valueOf(savePass));
        }
        String authProxyUser = uri.getQueryParameter("authProxyUser");
        if (authProxyUser != null) {
            putString("proxyUserName", authProxyUser);
        }
        String photoPort = uri.getQueryParameter("photoPort");
        if (photoPort != null) {
            // A non-numeric photoPort throws NumberFormatException after the earlier settings have
            // already been stored.
            putInt("photoPort", Integer.parseInt(photoPort));
        }
    } // configureFromUri()

    public void setLoginFlow(LoginFlow loginFlow) {
        // Any other value, including null, leaves idpUrl_request unchanged.
        if (loginFlow == LoginFlow.SAML_FLOW) {
            putInt("idpUrl_request", 0);
        } else if (loginFlow == LoginFlow.NORMAL_FLOW) {
            putInt("idpUrl_request", 1);
        }
    }
} // class CommunityPreference

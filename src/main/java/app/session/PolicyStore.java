/*
 * Keeps server-delivered policies in three maps: Policy objects parsed from user policies,
 * validated plain string values for the ids in KNOWN_NAMES, and raw gatekeeper id-to-string pairs.
 * Ids pass through NAME_MAP when parsed and when looked up, so a coded id and its mapped name
 * reach the same entry. parseUserPolicies and parseGatekeeper each rebuild their maps from a JSON
 * response, and the getters read them with caller-supplied defaults. parsePolicies fills whatever
 * map the caller passes, as CommunityPreference does with its preferences.
 */
package app.session;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.log.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The policy store maintains records of policies, groups, and server
// attributes.
public class PolicyStore implements ConfigBase {
    /**
     * Validated string values of KNOWN_NAMES policies, keyed by resolved name; addValidatedPolicy
     * fills it through putValue.
     */
    public final HashMap values = new HashMap();
    /**
     * Policy objects from user policies; parseUserPolicy keys them by resolved name, while the put
     * methods use the key as given.
     */
    public Map policies = new HashMap();
    public HashMap gatekeeperPolicies = new HashMap();
    /**
     * Set to whatever parseUserPolicies last read, including null when the response had no
     * userPolicies; clearAll does not reset it.
     */
    public JSONArray userPolicies; // copy of the user policies array

    // Policy IDs map. Used when logging and identifying a Policy.
    public static final Map NAME_MAP = new HashMap();

    // Sorted list of well-known names

    public static final String[] KNOWN_NAMES = { "av.allowChangesToPrefNumbers", "av.allowMultipointCalls", "av.allowWebClient",
            "av.allowAccessToTPartyFromCListAndIM", "av.avCapAvailableThroughSMS", "av.allowMobileClient",
            "av.ConferenceTemplateList", "av.enableClientEncryption", "av.videoResolution", "av.allowSIPTrunking",
            "av.enableSVC", "av.mobileLineRate", "av.allowMobileWiFiOnly", "im.mobile.avMobileQoSEnable",
            "im.mobile.avMobileQosServiceType", "im.mobile.avMobileQoS_Audio", "im.mobile.avMobileQoS_Video",
            "im.mobile.avMobileQoS_FECC" };

    static {
        // binarySearch in parseUserPolicy needs this array sorted; without the sort some names
        // could not be found.
        Arrays.sort(KNOWN_NAMES);

        // Keys here are the raw ids that resolveName turns into the stored names.
        NAME_MAP.put("im.2033", "im.mobile.allowContactExport");
        NAME_MAP.put("im.2031", "im.mobile.disableChatHistory");
        NAME_MAP.put("im.2032", "im.mobile.disablePasswordSave");
        NAME_MAP.put("im.2029", "im.mobile.disableUrlDialler");
        NAME_MAP.put("im.2024", "im.mobile.offlineAccessEnabled");
        NAME_MAP.put("im.2034", "im.mobile.offlineAccessPwdRequired");
        NAME_MAP.put("im.2027", "im.mobile.offlineAccessPromptDelayMin");
        NAME_MAP.put("im.2026", "im.mobile.offlineAccessPwdExpiryDays");
        NAME_MAP.put("im.2025", "im.mobile.offlineAccessPwdMinLength");
        NAME_MAP.put("im.2028", "im.mobile.disableUntrustedSsl");
        NAME_MAP.put("im.2030", "im.mobile.forceLogoutDurationMin");

        NAME_MAP.put(String.valueOf(2006), "autoDeleteChatDays[2006]");
        NAME_MAP.put(String.valueOf(2004), "enableAutoSaveChats[2004]");
        NAME_MAP.put(String.valueOf(2002), "enableSaveChats[2002]");
        NAME_MAP.put(String.valueOf(1), "enableFileTransfer[1]");
        NAME_MAP.put(String.valueOf(2), "maxFileTransferSize[2]");
        NAME_MAP.put(String.valueOf(3), "excludeFileTypesEnabled[3]");

        NAME_MAP.put(String.valueOf(4), "excludeFileTypes[4]");
    }

    // Reset the policy store
    public void clearAll() {
        // Leaves userPolicies and the static NAME_MAP untouched.
        values.clear();
        policies.clear();
        gatekeeperPolicies.clear();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // The key is resolved through NAME_MAP before lookup, so a caller may pass either the
        // coded id or its mapped name.
        Policy p = (Policy) policies.get(resolveName(key));

        return (p != null) ? p.getBoolean() : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        Policy p = new Policy(key, value);

        // Stored under the key as given, without resolveName, unlike the lookups.
        policies.put(key, p);
    }

    public HashMap getValues() {
        return values;
    }

    public void putValue(String key, String value) {
        values.put(resolveName(key), value);
    }

    public boolean getGatekeeperBoolean(String key, boolean defaultValue) {
        Object v = gatekeeperPolicies.get(key);

        // Gatekeeper values are kept as strings; only "true" in any case reads as true, and an
        // item stored without a value is null and returns the default.
        return (v != null) ? Boolean.valueOf(String.valueOf(v)).booleanValue() : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        Policy p = (Policy) policies.get(resolveName(key));

        return (p != null) ? p.getIntValue() : defaultValue;
    }

    public String getValue(String id) {
        Object object = values.get(resolveName(id));

        return (object != null) ? String.valueOf(object) : null;
    }

    // Checks the persistent chat policy.

    public boolean isPersistentChatEnabled() {
        Object object = policies.get(resolveName("im.persistentChatEnabled"));

        // String.valueOf uses Policy.toString, giving for example im.persistentChatEnabled = true,
        // so the check looks for true anywhere in that text.
        return (object != null) && String.valueOf(object).contains("true");
    }

    // Name, if any, used to map a policy ID to an arbitrary name.

    public final String resolveName(String id) {
        String name = (String) NAME_MAP.get(id);

        return (name == null) ? id : name;
    }

    public void putInt(String id, int value) {
        Policy p = new Policy(id, value);

        policies.put(id, p);
    }

    public void putString(String id, String value) {
        Policy p = new Policy(id, value);

        policies.put(id, p);
    }

    // Parses the user policies of a JSON object.

    public void parseUserPolicies(final JSONObject json) {
        // When the array is missing the method returns before clearing, so earlier policies and
        // values stay while userPolicies becomes null.
        if ((userPolicies = json.optJSONArray("userPolicies")) == null) {
            AppLogger.fine("No userPolicies found");
            return;
        }

        // Both maps are rebuilt from scratch so policies the server no longer sends do not linger.
        policies.clear();
        values.clear();

        // The log buffer is built only when FINE logging is on; parseUserPolicy skips all text
        // work when it is null.
        StringBuilder buf = AppLogger.isLoggable(AppLogger.FINE) ? new StringBuilder(2000) : null;

        for (int i = 0, length = userPolicies.length(); i < length; i++) {
            try {
                // A bad entry is logged and skipped so the remaining entries still load.
                parseUserPolicy((JSONObject) userPolicies.getJSONObject(i), buf);
            } catch (Exception ex) {
                AppLogger.fine(ex, "parseUserPolicy() exception for item %s", userPolicies.opt(i));
            }
        }

        if (buf != null)
            AppLogger.fine(buf.toString());
    }

    // Parse and record a single user policy.

    public final void parseUserPolicy(final JSONObject json, StringBuilder buf) throws JSONException {
        final String id = json.getString("id");
        // The mapped name, when there is one, becomes the storage key; otherwise the raw id is
        // used.
        String name = (String) NAME_MAP.get(id);
        String idName = id;

        if (name != null) {
            if (buf != null) {
                idName = new StringBuilder(id).append('[').append(name).append(']').toString();
            }
        } else {
            name = id;
        }

        // getString throws JSONException when value is missing, which parseUserPolicies logs
        // before moving on.
        String value = json.getString("value");

        if (buf != null) {
            buf.append("\n\t").append(idName).append(" = ").append(value);
        }

        // Known ids are matched by raw id and go through validation into the values map instead of
        // the policies map.
        if (Arrays.binarySearch(KNOWN_NAMES, 0, KNOWN_NAMES.length, id) >= 0) {
            addValidatedPolicy(id, value, buf);
            return;
        }

        // Types 1, 2 and 3 are kept; every other type, including a missing one, becomes 0 and is
        // stored as a string.
        int type = json.optInt("type", 0);

        // treat unspecified types as string types as in the
        // gatekeeper
        // parser
        if (type != 1 && type != 2 && type != 3)
            type = 0;

        switch (type) {
        case 2:
            // "true" in any case or "1" give true, e.g. "TRUE" and "1" are true while "yes" is
            // false.
            boolean bool = Boolean.parseBoolean(value) || "1".equals(value);
            putBoolean(name, bool);
            break;

        case 3:
            // A non-numeric value throws NumberFormatException, caught and logged by
            // parseUserPolicies.
            putInt(name, Integer.parseInt(value));
            break;

        case 0:
        case 1:
        case 4:
            putString(name, value);
            break;

        default:
            AppLogger.fine("unhandled policy type %d", type);
            break;
        }
    } // parseUserPolicy()

    // logServerAttributes() Iterates over serverAttributes and logs their
    // data
    public void logServerAttributes(JSONObject json) {
        if (AppLogger.isLoggable(AppLogger.FINE)) {
            JSONArray attributes = json.optJSONArray("serverAttributes");

            if (attributes != null) {
                // Putting each object on its own indented line makes the attribute dump readable
                // in the log.
                AppLogger.fine(new StringBuilder(2000).append("Server Attributes: ")
                        .append(attributes.toString().replace("{", "\n\t\t{")).toString());
            }
        }
    }

    // Some special policies require that we validate the values.

    public final void addValidatedPolicy(final String id, final String value, StringBuilder buf) {
        boolean ok = false;

        // These ids must parse as integers from 0 to 255: "46" is kept, "300" and "x" are
        // rejected.
        if (id.equals("im.mobile.avMobileQoS_Audio") || id.equals("im.mobile.avMobileQoS_Video")
                || id.equals("im.mobile.avMobileQoS_FECC")) {
            try {
                // Validate as a value from 0 to 255.
                ok = Integer.parseInt(value) >= 0 && Integer.parseInt(value) <= 255;
            } catch (NumberFormatException ex) {
            }
        } else if (id.equals("im.mobile.avMobileQosServiceType")) {
            // Validate as a service type.
            ok = value.equalsIgnoreCase("DIFFSERV") || value.equalsIgnoreCase("IP_PRECEDENCE");
        } else if (!id.equalsIgnoreCase("im.mobile.avMobileQoSEnable")) {
            // Known ids without a specific rule are accepted as is.
            ok = true;
        } else {
            // Validate as a flag.
            ok = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
        }

        // Rejected values are not stored; the only trace is the note appended to the log buffer.
        if (ok)
            putValue(id, value);
        else if (buf != null) {
            buf.append("   (ignored, invalid value: ").append(value).append(')');
        }
    }

    public void parseGatekeeper(final JSONObject json) {
        final JSONArray array = json.optJSONArray("gatekeeper");

        if (array == null) {
            AppLogger.fine("no gatekeeper policy found");
            return;
        }

        StringBuilder buf = AppLogger.isLoggable(AppLogger.FINE) ? new StringBuilder("Parsing policies:") : null;

        // A new map replaces the old one rather than clearing it; a response without a gatekeeper
        // array returns earlier and keeps the previous entries.
        gatekeeperPolicies = new HashMap();
        final int length = array.length();

        for (int i = 0; i < length; i++) {
            try {
                final JSONObject item = array.getJSONObject(i);

                if (buf != null)
                    buf.append("\n\t").append(item);

                // optString with a null default stores null for items without a value; a repeated
                // id keeps the last value.
                gatekeeperPolicies.put(item.getString("id"), item.optString("value", null));
            } catch (Exception ex) {
                AppLogger.fine(ex, "parsePolicy() exception for item %s", array.opt(i));
            }
        }

        if (buf != null)
            AppLogger.fine(buf.toString());
    }

    // parsePolicies() parses the JSON array putting the results in a Map.
    public void parsePolicies(Map policies, JSONArray array) {
        if (array == null) {
            AppLogger.fine("JSONArray is null");
            return;
        }

        for (int i = 0, length = array.length(); i < length; i++) {
            try {
                Policy policy = new Policy((JSONObject) array.getJSONObject(i));
                // Entries are keyed by resolved name, so a later entry with the same id or mapped
                // name replaces an earlier one; an entry that fails to parse is logged and
                // skipped.
                policies.put(resolveName(policy.getId()), policy);

            } catch (Exception ex) {
                AppLogger.fine(ex, "parsePolicy() exception for item %s", array.opt(i));
            }
        }
    }
}

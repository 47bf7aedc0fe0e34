/*
 * Holds the typed defaults that PreferenceMigrator.migrateCommunity walks through, in array order,
 * when it builds a CommunityPreference from legacy SharedPreferences. For each entry it reads the
 * stored value under the entry's key, falls back to the entry's default, and puts the result into
 * the community under the same key. It only copies entries whose type is string, boolean, int or
 * string set; entries of any other type are logged and skipped.
 */
package app.session;

import java.util.Set;

/**
 * Default policy definitions, read when legacy preferences are migrated
 * into a {@link CommunityPreference}.
 */

public final class DefaultPolicies implements CommunityConstants{

    /**
     * Each default applies only when the key is absent from SharedPreferences. Several of these
     * keys are overwritten right after migrateCommunity: buildDefaultCommunity rewrites
     * accountType, serverHost, secureConnection, communityName, serverPort, photoPort and the
     * credential keys, and readCommunities then rewrites them per community. For example,
     * serverPort 9443 here becomes 0 in buildDefaultCommunity when "login.port" is empty. In
     * readCommunities it becomes 9443 again when the legacy port list has no entry at that index.
     * The string-set entries start as null, which makes migrateCommunity store an empty set unless
     * a JSON array string is saved under the key.
     */
    public static final Policy[] policies = {

        new Policy("createdByMDM", false),
        new Policy("accountType", 1),
        new Policy("communityName", ""),
        new Policy("serverHost", ""),
        new Policy("serverPort", 9443),
        new Policy("secureConnection", true),
        new Policy("allowUntrustedSSL", false),
        new Policy("allowUntrustedSSLEditable", true),
        new Policy("userName", ""),
        new Policy("password", ""),
        new Policy("savePassword", true),
        new Policy("authProxyEnabled", true),
        new Policy("authProxyReuseCredentials", true),
        new Policy("proxyUserName", ""),
        new Policy("proxyPassword", ""),
        new Policy("photoPort", 0),
        new Policy("idpUrl_request", 0),

        new Policy("saveCity", ""),

        new Policy("transcriptExpiredClean", ""),
        new Policy("forceSUTlite", false),

        new Policy("cachedEmailAddress", (String) null),
        new Policy("cachedServerAddress", (String) null),
        new Policy("cachedCPUHasNeon", true),

        new Policy("status", 6),
        new Policy("backgroundStatus", 7),
        new Policy("availableMessage", 0),
        new Policy("awayMessage", 0),
        new Policy("meetingMessage", 0),
        new Policy("dndMessage", 0),

        /* Sets of strings, stored as JSON arrays
         */
        new Policy("availableMessageChoices", (Set<String>) null),
        new Policy("awayMessageChoices", (Set<String>) null),
        new Policy("meetingMessageChoices", (Set<String>) null),
        new Policy("dndMessageChoices", (Set<String>) null),

        new Policy("autologin", true),
        new Policy("shareLocation", false),
        new Policy("backgroundRemainDurationIndex", 5),
        new Policy("useShowOnlineOnly", true),
        new Policy("displayContactsPhoto", false),
        new Policy("displayTimestamps", true),
        new Policy("enableWarnUnavailable", false),
        new Policy("displaySystemMsg", false),
        new Policy("enableChatSpeech", false),
        new Policy("enableTranscripts", true),

        new Policy("deleteTranscripts", String.valueOf(-1)),
        new Policy("bidiSupport", false),
        new Policy("textDirection", String.valueOf(0)),
        new Policy("enableSound", true),
        new Policy("enableVibrationNotification", true),
        new Policy("enableLightNotification", true),
        new Policy("enableSpeechNotification", false),
        new Policy("enableSpeechStopDialog", true),
        new Policy("avenablestatus", "1"),
        new Policy("defaultaudiochat", "0"),
        new Policy("wifiOnlyVideoChats", false),
        new Policy("overrideSUTRules", false),
        new Policy("ringBackMobile", true),
        new Policy("ringbackNumber", ""),
        new Policy("permexport", false),

        new Policy("authEndPointRetrieved", false),
        new Policy("authEndpointIsAdvancedForm", false)
    };
}

/*
 * Collects the shared intent actions, extra and preference keys, package names, content provider
 * authorities, storage segment names and numeric result codes that separate components match
 * against one another. The only code that runs is one static block, which fills a set of file
 * extensions when the class is first initialised. Senders and receivers compare these values by
 * exact string or number equality, so changing a value here changes the contract on both sides at
 * once. Any copy of a value written out literally elsewhere would then stop matching. Several
 * constants are derived from others, such as result-code chains and millisecond durations, so
 * editing a base value also shifts the values built on it. A few differently named constants hold
 * identical strings and cannot be told apart at runtime.
 */
package app.chooser;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds only static members plus one nested enum. Static final Strings and ints set from constant
 * expressions are inlined into the classes that use them at compile time, so a changed value
 * reaches another class only once that class is recompiled too.
 */
public class AppConstants {
    /**
     * Google Play Link
     */
    public static final String GOOGLE_PLAY_ID = "market://details?id=";

    /**
     * Base domain place holder string
     */
    public static final String DOMAIN_PLACE_HOLDER = "%domain%";

    /**
     * Username place holder string
     */
    public static final String USERNAME_PLACE_HOLDER = "%username%";

    /**
     * Email place holder string
     */
    public static final String EMAIL_PLACE_HOLDER = "%email%";

    /**
     * Upn place holder string
     */
    public static final String UPN_PLACE_HOLDER = "%upn%";

    /**
     * User place holder string
     */
    public static final String USER_PLACE_HOLDER = "%user%";
    
    /**
     * DeviceId placeholder string
     */
    public static final String DEVICEID_PLACE_HOLDER = "%deviceid%";

    /**
     * Key for broadcast to collect data const
     */
    public static final String COLLECT_DATA_BROADCAST_ACTION = "com.zalrenex.maas360.android.collect_data";

    /**
     * Logged data list file name
     */
    public static final String LOG_FILE_NAME_LIST = "logfilenamelist";

    /**
     * File name keys from log provider.
     */
    public static final String FILE_NAME_LIST = "filenamelist";

    /**
     * Begins with the full GENERIC_REMOTE_CONTROL_PACKAGE_NAME string below, followed by one more
     * segment. The two are separate literals, so renaming that package does not rename this
     * action.
     */
    public static final String INFORM_RC_ACTION = "com.zalrenex.maas360.android.remoteControl.MDMremoved";
    
    public static final String GENERIC_REMOTE_CONTROL_PACKAGE_NAME = "com.zalrenex.maas360.android.remoteControl";
    
    /**
     * An explicit Android component is named by a package plus a fully qualified class name. This
     * class name does not sit under GENERIC_REMOTE_CONTROL_PACKAGE_NAME, so neither string can be
     * derived from the other and both must be kept up to date.
     */
    public static final String GENERIC_REMOTE_CONTROL_RECEIVER = "com.zalrenex.remotecontrol.receivers.StartRCIntentReceiver";

    /**
     * Like many keys in this class, the value is identical to the constant's own name, which makes
     * it easy to find in logged bundles.
     */
    public static final String GENERIC_REMOTE_CONTROL_DATA = "GENERIC_REMOTE_CONTROL_DATA";
    
    /**
     * Built in key for generic start up data bundle.
     */
    public static final String START_UP_DATA_KEY = "START_UP_DATA_KEY";
    /**
     * Companion to START_UP_DATA_KEY above: one names the key entry and this one names the value
     * entry of the same startup payload.
     */
    public static final String START_UP_DATA_VALUE = "START_UP_DATA_VALUE";
    
    /**
     * Strings declared for kiosk mode management
     */
    public static final String KIOSK_MODE_ACTIONS_PENDING = "com.zalrenex.maas360.android.kioskModeActionsPending";
    /**
     * Name of the preference store for kiosk policy. KIOSK_POLICY_NAME and KIOSK_POLICY_VALUE on
     * the next two lines are the field keys used inside it.
     */
    public static final String KIOSK_POLICY_PREFS = "KIOSK_POLICY_PREFS";
    public static final String KIOSK_POLICY_NAME = "KIOSK_POLICY_NAME";
    public static final String KIOSK_POLICY_VALUE = "KIOSK_POLICY_VALUE";

    /**
     * Enum to hold values for accessibility state
     */
    public enum AccessibilityState {
        /**
         * Declared first, so its ordinal is 0; ACCESSIBLE is 1 and INACCESSIBLE is 2. If an
         * ordinal or a constant name is ever stored, then reordering, inserting or renaming
         * constants changes what a stored value maps back to.
         */
        NOT_CHECKED,
        ACCESSIBLE,
        INACCESSIBLE
    }
    
    /**
     * Remote control app default package name
     */
    public static final String IROOBT_SAMSUNG_RC_APP_PACKAGE_NAME = "com.zalrenex.maas360.android.samsungRemoteControl";

    /*
     * default kiosk app package name.
     */
    public static final String KIOSK_APP_PACKAGE_NAME = "com.zalrenex.maas360.android.launcher";

    /**
     * Intent action to install first party app.
     */
    public static final String INSTALL_FIRST_PARTY_APP_ACTION = "com.zalrenex.maas360.INSTALL_FIRST_PARTY_APP";

    /**
     * Key for the app to be installed by the install activity.
     */
    public static final String INSTALL_ACTIVITY_APP_IDENTIFIER = "INSTALL_ACTIVITY_APP_IDENTIFIER";

    /**
     * Set of file extensions supported by the secure editor
     */
    public static final Set SECURE_EDITOR_SUPPORTED_EXT = new HashSet();

    static {
        // Runs once, when the class is initialised, and after the HashSet field initializer
        // because static initializers run in textual order. Entries are lowercase and have no
        // leading dot, and HashSet lookups are exact. A caller must therefore pass "pdf" rather
        // than ".pdf" or "PDF" for contains to return true.
        SECURE_EDITOR_SUPPORTED_EXT.add("xls");
        SECURE_EDITOR_SUPPORTED_EXT.add("xlsx");
        SECURE_EDITOR_SUPPORTED_EXT.add("doc");
        SECURE_EDITOR_SUPPORTED_EXT.add("docx");
        SECURE_EDITOR_SUPPORTED_EXT.add("ppt");
        SECURE_EDITOR_SUPPORTED_EXT.add("pptx");
        SECURE_EDITOR_SUPPORTED_EXT.add("txt");
        SECURE_EDITOR_SUPPORTED_EXT.add("pdf");
        SECURE_EDITOR_SUPPORTED_EXT.add("csv");
        SECURE_EDITOR_SUPPORTED_EXT.add("rtf");
        SECURE_EDITOR_SUPPORTED_EXT.add("hwp");
        // This is the last of twelve entries. The set is a plain raw-typed HashSet, so it stays
        // modifiable: any class can add or remove extensions at runtime, and every reader sees the
        // change.
        SECURE_EDITOR_SUPPORTED_EXT.add("asc");
    }

    /**
     * Marker path for completed library copying.
     */
    public static final String COPIED_LIBS_COMPLETE = "/copied_libs_complete";

    /**
     * Key for the application name.
     */
    public static final String APP_NAME = "appName";

    /**
     * Key for the application display name.
     */
    public static final String APP_DISPLAY_NAME = "APP_DISPLAY_NAME";

    /**
     * Key for the Application id
     */
    public static String APP_ID = "appId";

    /**
     * Key to the Additional Information required by the application
     */
    public static final String GET_INFO = "getinfo";

    /**
     * Intent Key to indicate that intent comes from secure mail.
     */
    public final static String FROM_SECURE_MAIL = "FROM_SECURE_MAIL";

    /**
     * Key to indicate that intent is being propagated from the docs.
     */
    public final static String CALLED_BY_DOCS = "called_by_docs";

    /**
     * Lowercase with underscores, like CALLED_BY_DOCS, while FROM_SECURE_MAIL is uppercase. Keys
     * are matched exactly, so the case must be copied as written when reading an extra back.
     */
    public final static String FROM_SDK_APP = "from_sdk_app";

    /**
     * RSA signature algorithm
     */
    public static final String SHA1withRSA = "SHA1withRSA";

    /**
     * RSA asymetric encryption
     */
    public static final String RSA = "RSA";

    /**
     * Content watcher refresh time. Full refresh every 28 days.
     */
    public static final int FULL_REFRESH_INTERVAL_IN_DAYS = 28;

    /**
     * Build in file key to pass the name of the file.
     */
    public static final String FILE_NAME = "fileName";

    /**
     * Key to indicate that intent is being propagated from a first party app and is not a Welcome activity.
     */
    public static final String LAUNCHED_FROM_FIRST_PARTY_APP = "LAUNCHED_FROM_FIRST_PARTY_APP";

    /**
     * Package name of Docs application
     */
    public static final String MAAS360_DOCS_APP_PACKAGE_NAME = "com.zalrenex.maas360.android.docs";

    /**
     * Package name of irobot installed Docs application
     */
    public static final String IROBOT_MAAS360_DOCS_APP_PACKAGE_NAME = "com.zalrenex.maas360.android.docs.irobot";

    /**
     * Package name of secure email application
     */
    public static final String MAAS360_PIM_APP_PACKAGE_NAME = "com.zalrenex.maas360.android.pim";

    /**
     * Package name of irobot installed Secure email application
     */
    public static final String IROBOT_MAAS360_PIM_APP_PACKAGE_NAME = "com.zalrenex.maas360.android.pim.irobot";

    /**
     * Package name of secure chat application.
     */
    public static final String SECURE_CHAT_APP_PACKAGE_NAME = "com.zalrenex.maas360.android.securechat";

    /**
     * Package name of irobot installed secure chat application.
     */
    public static final String IROBOT_SECURE_CHAT_APP_PACKAGE_NAME = "com.zalrenex.maas360.android.securechat.irobot";

    /**
     * Package name of secure browser application.
     */
    public static final String SECURE_BROWSER_PACKAGE_NAME = "com.zalrenex.maas360.android.securebrowser";

    /**
     * Package name of secure viewer application.
     */
    public static final String SECURE_VIEWER_PACKAGE_NAME = "com.zalrenex.maas360.android.secureviewer";

    /**
     * Package name of irobot installed secure viewer application.
     */
    public static final String IROBOT_SECURE_VIEWER_PACKAGE_NAME = "com.zalrenex.maas360.android.secureviewer.irobot";

    /**
     * Package name of secure editor application.
     */
    public static final String SECURE_EDITOR_PACKAGE_NAME = "com.zalrenex.maas360.android.secureeditor";

    /**
     * Package name of irobot installed secure editor application.
     */
    public static final String IROBOT_SECURE_EDITOR_PACKAGE_NAME = "com.zalrenex.maas360.android.secureeditor.irobot";

    /*
     * On prem application package names
     */
    public static final String MAAS360_DOCS_APP_ON_PREM_PACKAGE_NAME = "com.zalrenex.maas360.android.docs.mop";
    /**
     * Each on-prem name is the matching base package name plus a further ".mop" segment. For
     * example, SECURE_EDITOR_PACKAGE_NAME plus ".mop" gives SECURE_EDITOR_ON_PREM_PACKAGE_NAME.
     * They are separate literals, so a renamed base package needs the same change here.
     */
    public static final String MAAS360_PIM_APP_ON_PREM_PACKAGE_NAME = "com.zalrenex.maas360.android.pim.mop";
    public static final String SECURE_CHAT_APP_ON_PREM_PACKAGE_NAME = "com.zalrenex.maas360.android.securechat.mop";
    public static final String SECURE_BROWSER_ON_PREM_PACKAGE_NAME = "com.zalrenex.maas360.android.securebrowser.mop";
    public static final String SECURE_VIEWER_ON_PREM_PACKAGE_NAME = "com.zalrenex.maas360.android.secureviewer.mop";
    public static final String SECURE_EDITOR_ON_PREM_PACKAGE_NAME = "com.zalrenex.maas360.android.secureeditor.mop";

    /**
     * Package name of the SDK test application.
     */
    public static final String SDK_TEST_APP_ID = "com.zalrenex.maas360.android.testappsdk";

    /**
     * Package for iRobot kiosk app for the first party apps
     */
    public static final String IROBOT_KIOSK_APP_PACKAGE_NAME = "com.zalrenex.maas360.android.launcher";

    /*
     * Bitmask attribute name from email
     */
    public static final String PRIMARY_BITMASK_FROM_EMAIL = "PRIMARY_BITMASK_FROM_EMAIL";

    /**
     * Key for the email address of the user
     */
    public static final String EMAIL_ADDRESS = "emailAddress";

    /**
     * Action name to start auth dialog activity
     */    
    public static final String MAAS_AUTH_DIALOG_ACTION = "com.zalrenex.maas360.authentication_AUTH_DIALOG";

    /**
     * Other package names.
     */
    public static final String SAMSUNG_RC_APP_PACKAGE_NAME = IROOBT_SAMSUNG_RC_APP_PACKAGE_NAME;

    /**
     * Name of shared library
     */
    public static final String SHARED_LIBRARY_NAME = "SHARED_LIBRARY_NAME";

    /**
     * SDK activation required or not
     */
    public static final String IS_SDK_ACTIVATION_NEEDED = "IS_SDK_ACTIVATION_NEEDED";

    /**
     * Hash of execution file of this shared library
     */
    public static final String SHARED_LIBRARY_SHA1 = "SHARED_LIBRARY_SHA1";

    /**
     * Data containing encrypted shared library
     */
    public static final String SHARED_LIBRARY_DATA = "SHARED_LIBRARY_DATA";

    /**
     * Key for encryption info used by sdk activation request
     */
    public static final String ENCRYPTION_INFO = "ENCRYPTION_INFO";

    /**
     * Key for encrypted data used by sdk activation response
     */
    public static final String ENCRYPTION_INFO_BYTE_STREAM = "ENCRYPTION_INFO_BYTE_STREAM";

    /**
     * Key indicating that the package is not a valid app
     */
    public static final String NOT_A_VALID_APP = "not_valid_app";

    /**
     * MEG Protocol version
     */
    public static final String MEG_PROTOCOL_VERSION = "5";

    /**
     * Key for the decrypted content uri
     */
    public static final String DECRYPTED_CONTENT_URI = "decryptedContentUri";
    
    /**
     * Key for the action play back data
     */
    public static final String ORIGINAL_INTENT_DATA = "ORIGINAL_INTENT_DATA";

    /**
     * Docstore actions and keys
     */
    public static final String MAAS_DOCUMENT_VIEWER_DELEGATOR_ACTION = "com.zalrenex.maas360.android.MaaS360DocumentViewerDelegator.VIEW_ACTION";
    /**
     * This action and the three after it use a prefix without the "android" segment, unlike
     * MAAS_DOCUMENT_VIEWER_DELEGATOR_ACTION just above. A receiver must match each full string
     * exactly.
     */
    public static final String GET_FILES_FROM_DOCS = "com.zalrenex.maas360.docstore_GET_FILES";
    public static final String SAVE_TO_DOCSTORE_ACTION = "com.zalrenex.maas360.docstore_SAVE_TO_DOCSTORE";
    public static final String CREATE_EMPTY_FILE_IN_DOCS_ACTION = "com.zalrenex.maas360.docstore_CREATE_EMPTY_FILE_IN_DOCSTORE";   
    public static final String IMPORT_FROM_DOCSTORE_ACTION = "com.zalrenex.maas360.docstore_IMPORT_FROM_DOCSTORE";
    /**
     * The raw authority on the next line is this authority with a ".raw" segment appended, the
     * same pattern used by the email attachment authorities further down.
     */
    public static final String MAAS_DOCSTORE_PROVIDER_AUTHORITY = "com.zalrenex.maas360.android.docstore.contentproviders.docsfileprovider";
    public static final String MAAS_DOCSTORE_RAW_PROVIDER_AUTHORITY = "com.zalrenex.maas360.android.docstore.contentproviders.docsfileprovider.raw";
    /**
     * This third docstore authority differs from the first in its last segment only, so the three
     * are distinct providers and none is a prefix of another except the raw one.
     */
    public static final String MAAS_DOCSTORE_PROVIDER_FIRST_PARTY_AUTHORITY = "com.zalrenex.maas360.android.docstore.contentproviders.docsfirstpartyfileprovider";
    /**
     * "fileNames" and "filePath" differ from FILE_NAME ("fileName") and FILE_NAME_LIST above by
     * one letter or word, so take care to use the exact key the other side writes.
     */
    public static final String FILE_NAMES = "fileNames";
    public static final String FILE_PATH = "filePath";

    /**
     * Status values are exact uppercase strings, and four levels are defined here. A comparison
     * against any other spelling or case falls through to no match.
     */
    public static final String APP_STATUS_ALLOW = "ALLOW";
    public static final String APP_STATUS_SOFT_BLOCK = "SOFT_BLOCK";
    public static final String APP_STATUS_EMERGENCY_BLOCK = "EMERGENCY_BLOCK";
    public static final String APP_STATUS_BLOCK = "BLOCK";

    /**
     * Result code for failed authentication
     */
    public static final int AUTH_FAILED_RESULT_CODE = 2;

    public static final String DOCS_SETTINGS_PREFS = "DOCS_SETTINGS_PREFS";

    public static final String BC = "BC";

    /**
     * CRC for persona policy
     */
    public static final String PERSONA_POLICY_CRC = "persona_policy_CRC";

    /**
     * A persona policy entry is addressed by three keys: PERSONA_POLICY_CRC above, this evaluation
     * time, and PERSONA_POLICY_KEY on the next lines.
     */
    public static final String PERSONA_CRC_EVALUATION_TIME = "persona_crc_evaluation_time";

    public static final String PERSONA_POLICY_KEY = "persona_policy_key";

    /**
     * Package name of vpn app
     */
    public static final String MAAS360_VPN_PACKAGE_NAME = "com.zalrenex.maas360.android.maas360vpn";
    
    /**
     * VPN content provider authority.
     */
    public static final String MAAS360_VPN_AUTHORITY = "com.zalrenex.maas360.android.control.dao.provider.maas360vpncontentprovider";

    /**
     * Uppercase, unlike PERSONA_POLICY_SEGMENT ("persona_policy") below, so the two names address
     * different segments.
     */
    public static final String PERSONA_POLICY_ENCRYPTION_INFO_SEGMENT = "PERSONA_POLICY_ENCRYPTION_INFO_SEGMENT";

    /**
     * Policy cache segments
     */
    public static final String PERSONA_POLICY_SEGMENT = "persona_policy";
    /**
     * The value uses a dot ("policy.marker"), as DOC_MARKER does on the next line, while the
     * surrounding segment names use underscores. Compare them as exact strings.
     */
    public static final String PERSONA_POLICY_LAST_UPDATE_TIME = "policy.marker";
    public static final String DOC_MARKER = "docs.marker";
    public static final String MDM_POLICY_SEGMENT = "mdm_policy";
    public static final String MDM_POLICY_KEY = "mdm_policy_key";
    /**
     * MDM_POLICY_HASH and APPLIED_MDM_POLICY_HASH two lines down are separate keys, so a stored
     * hash and an applied hash can hold different values at the same time.
     */
    public static final String MDM_POLICY_HASH = "mdm_policy_hash";
    public static final String MDM_POLICY_ENCRYPTION_INFO_SEGMENT = "MDM_POLICY_ENCRYPTION_INFO_SEGMENT";
    public static final String APPLIED_MDM_POLICY_HASH = "applied_mdm_policy_hash";
    public static final String OLD_MDM_HASH_EVALUATION_TIME = "old_mdm_hash_evaluation_time";
    /**
     * Paired with OLD_MDM_HASH_EVALUATION_TIME on the line above. The "old_" variants mirror the
     * current ones, as the OLD_MDM_POLICY_* segments below do.
     */
    public static final String MDM_HASH_EVALUATION_TIME = "mdm_hash_evaluation_time";

    /**
     * Old Policy Cache segments
     */
    public static final String OLD_MDM_POLICY_SEGMENT = "old_mdm_policy";
    /**
     * Mirrors MDM_POLICY_HASH with an "old_" prefix, so the current and old hashes are kept under
     * separate keys and are never overwritten by each other.
     */
    public static final String OLD_MDM_POLICY_HASH = "old_mdm_policy_hash";

    /**
     * Same naming as MDM_POLICY_ENCRYPTION_INFO_SEGMENT with an OLD_ prefix, matching the
     * old/current split of the segments above.
     */
    public static final String OLD_MDM_POLICY_ENCRYPTION_INFO_SEGMENT = "OLD_MDM_POLICY_ENCRYPTION_INFO_SEGMENT";
    
    /**
     * Result for approve device
     */
    public static final int APPROVE_DEVICE_FAILED = 0;
    /**
     * Failed is 0 and OK is 1, the same layout as the request-OTP, logon-hours and enqueue-cert
     * codes below.
     */
    public static final int APPROVE_DEVICE_OK = 1;
    /**
     * Derived as APPROVE_DEVICE_OK + 1, so it evaluates to 2. Changing the OK value shifts this
     * code along with it.
     */
    public static final int APPROVE_DEVICE_NOT_NEEDED = APPROVE_DEVICE_OK + 1;

    /**
     * The OTP and logon-hours families reuse the values 0 and 1. A code means something only
     * together with the request it answers, because equal numbers recur across families.
     */
    public static final int REQUEST_OTP_FAILED = 0;
    public static final int REQUEST_OTP_OK = 1;
    
    public static final int LOGON_HOURS_FAILED = 0;
    public static final int LOGON_HOURS_OK = 1;
    
    public static final int ENQUEUE_CERT_RESPONSE_FAILED = 0;
    /**
     * Each enqueue-cert code is the previous one plus 1: FAILED 0, OK 1, PASSCODE_INCORRECT 2,
     * EXPIRED 3. Inserting a code in the middle of the chain renumbers every code after it.
     */
    public static final int ENQUEUE_CERT_RESPONSE_OK = ENQUEUE_CERT_RESPONSE_FAILED + 1;
    public static final int ENQUEUE_CERT_RESPONSE_PASSCODE_INCORRECT = ENQUEUE_CERT_RESPONSE_OK + 1;
    /**
     * The last link in the chain resolves to 3. A caller that switches on these values must cover
     * all four results or route the rest to a default branch.
     */
    public static final int ENQUEUE_CERT_RESPONSE_EXPIRED = ENQUEUE_CERT_RESPONSE_PASSCODE_INCORRECT + 1;
    
    public static final String SECURE_EMAIL_UPDATE_PASSWORD_ACCOUNT_KEY = "accountKey";
    
    /**
     * The request-OTP, enqueue-cert and approve-device families all use the same "email" key
     * string. One bundle therefore cannot carry two different email values for two of these
     * requests at once.
     */
    public static final String SECURE_EMAIL_REQUEST_OTP_EMAIL_KEY = "email";
    /**
     * Request key read together with SECURE_EMAIL_REQUEST_OTP_EMAIL_KEY in the same OTP request;
     * the request name itself is on the next line.
     */
    public static final String SECURE_EMAIL_REQUEST_OTP_RESEND_KEY = "resend";
    public static final String SECURE_EMAIL_REQUEST_OTP = "secure_email_request_otp";

    /**
     * Request name for certificate enqueueing. Its keys follow on the next four lines, and the
     * results are the ENQUEUE_CERT_RESPONSE_* codes above.
     */
    public static final String SECURE_EMAIL_ENQUEUE_CERT = "secure_email_enqueue_cert";
    public static final String SECURE_EMAIL_ENQUEUE_CERT_TEMPLATE_ID_KEY = "templateId";
    public static final String SECURE_EMAIL_ENQUEUE_CERT_PASSCODE_KEY = "passcode";
    public static final String SECURE_EMAIL_ENQUEUE_CERT_EMAIL_KEY = "email";
    /**
     * "force" is a separate key from the email and passcode keys, so leaving it out of a request
     * gives whatever default the reader applies.
     */
    public static final String SECURE_EMAIL_ENQUEUE_CERT_FORCE_KEY = "force";

    public static final String SECURE_EMAIL_BLOCK_DEVICE = "secure_email_block_device";

    /**
     * Secure email related config constants
     */
    public static final String SECURE_EMAIL_CONFIG_SEGMENT = "secure_email_config";
    /**
     * Request name for device approval. Its results are the APPROVE_DEVICE_* codes above, and its
     * keys follow on the next lines.
     */
    public static final String SECURE_EMAIL_APPROVE_DEVICE = "secure_email_approve_device";
    public static final String SECURE_EMAIL_APPROVE_DEVICE_EMAIL_KEY = "email";
    public static final String SECURE_EMAIL_APPROVE_DEVICE_ACTIVESYNC_ID_KEY = "activeSyncId";
    public static final String SECURE_EMAIL_APPROVE_DEVICE_CHECK_POLICY_KEY = "checkPolicy";
    /**
     * "deletedEmail" is distinct from the shared "email" key, so it can travel in the same bundle
     * as an approve-device email without clashing.
     */
    public static final String SECURE_EMAIL_DELETED_EMAIL_KEY = "deletedEmail";

    /**
     * Request name for logon hours. The refresh flag, the logon hours payload and the result key
     * each have their own string on the next three lines, and results use the LOGON_HOURS_* codes.
     */
    public static final String SECURE_EMAIL_GET_LOGON_HOURS = "secure_email_get_logon_hours";
    public static final String SECURE_EMAIL_GET_LOGON_HOURS_REFRESH_SERVER_KEY = "refreshServer";
    public static final String SECURE_EMAIL_GET_LOGON_HOURS_LOGON_HOURS_KEY = "logonHours";
    /**
     * Result key, distinct from the "logonHours" payload key above, so a reply can carry both the
     * data and the status.
     */
    public static final String SECURE_EMAIL_GET_LOGON_HOURS_RESULT_KEY = "logonHoursResult";
    
    /**
     * Lowercase request or event name. The account keys after it ("protocolVersion", "server",
     * "syncLookback") are camelCase field names.
     */
    public static final String SECURE_EMAIL_DELETED = "secure_email_deleted";
    public static final String SECURE_EMAIL_ACCOUNT_PROTOCOL_KEY = "protocolVersion";
    public static final String SECURE_EMAIL_ACCOUNT_SERVER_KEY = "server";
    public static final String SECURE_EMAIL_ACCOUNT_SYNC_LOOKBACK = "syncLookback";
    /**
     * Uses the same "secure_email_" prefix as the other request names, while its account key is
     * "accountKey" near the top of this group.
     */
    public static final String SECURE_EMAIL_UPDATE_PASSWORD = "secure_email_update_password";
    
    /**
     * Each file store has its own segment name. "email_attachments" here is distinct from
     * ATTACHMENT_FILES_SEGMENT ("attachment_files") further down, so the two never share data.
     */
    public static final String LOCAL_DOCS_FILES_SEGMENT = "local_docs_files";
    public static final String WFS_FILES_SEGMENT = "wfs_files";
    public static final String SHAREPOINT_FILES_SEGMENT = "sp_files";
    public static final String BOX_FILES_SEGMENT = "box_files";
    public static final String USER_SYNC_FILES_SEGMENT = "user_sync_files";
    public static final String EMAIL_ATTACHMENTS_SEGMENT = "email_attachments";
    public static final String KEYSTORE_SEGMENT = "keystore";
    /**
     * The value is the short generic string "key", which must not be reused for any other entry in
     * the same store, or the two would overwrite each other.
     */
    public static final String WRAPPING_ENC_KEY = "key";
    
    /**
     * The value equals the constant name for every entry in this block except
     * AVAILABLE_DOCS_DATA_SEGMENT, whose value drops the "_SEGMENT" suffix
     * ("AVAILABLE_DOCS_DATA").
     */
    public static final String AVAILABLE_PIM_DB_SEGMENTS = "AVAILABLE_PIM_DB_SEGMENTS";
    public static final String AVAILABLE_PIM_DATA_SEGMENT = "AVAILABLE_PIM_DATA_SEGMENT";
    public static final String AVAILABLE_PIM_ATTACHMENT_SEGMENTS = "AVAILABLE_PIM_ATTACHMENT_SEGMENTS";
    public static final String AVAILABLE_DOCS_DB_SEGMENTS = "AVAILABLE_DOCS_DB_SEGMENTS";
    public static final String AVAILABLE_DOCS_DATA_SEGMENT = "AVAILABLE_DOCS_DATA";
    public static final String AVAILABLE_DOCS_FILE_SEGMENTS = "AVAILABLE_DOCS_FILE_SEGMENTS";
    public static final String USER_PROFILE_DAO_SEGMENT = "USER_PROFILE_DAO_SEGMENT";
    /**
     * Lowercase segment name; CONTAINER_BADGE_ITEM_KEY and CONTAINER_BADGE_DATA_KEY further down
     * are the keys used for badge entries.
     */
    public static final String CONTAINER_BADGE_SEGMENT = "container_badge";
    
    /**
     * Written as a bare literal: 3 × 86,400,000 = 259,200,000. Unlike ONE_DAY_IN_MILLIS below, it
     * is not derived, so it would not follow a change there.
     */
    public static final long THREE_DAYS_IN_MILLIS = 259200000;
    /**
     * Also a literal: 6 × 86,400,000 = 518,400,000, exactly twice THREE_DAYS_IN_MILLIS.
     */
    public static final long SIX_DAYS_IN_MILLIS = 518400000;

    /**
     * Declared as int, unlike the long millisecond durations in this class, so it can be passed to
     * int parameters without a cast.
     */
    public static final int CONNECTIVITY_STABILIZATION_DELAY = 30000;

    /**
     * A plain count of 1, not milliseconds. ONE_HOUR_IN_MILLIS further down holds 3,600,000 for
     * the same hour, so using one where the other is expected is off by a factor of 3,600,000.
     */
    public static final int ONE_HOUR = 1;
    
    /**
     * Secure chat account configuration constants
     */
    public static final String CHAT_CONFIGURATION_STATUS_UPDATED = "chatConfigurationStatusUpdated";
    /**
     * Status values 0, 1 and 2 follow on the next lines. CHAT_CONFIGURATION_STATUS_UPDATED above
     * is the companion key of this group.
     */
    public static final String CHAT_CONFIGURATION_STATUS = "chatConfigurationStatus";
    public static final int CHAT_CONFIGURATION_STATUS_CONFIGURED_SUCCESSFULLY = 0;
    public static final int CHAT_CONFIGURATION_STATUS_DELETED = 1;
    /**
     * A delete that is still in progress has its own code, 2, so a reader can tell "deleting"
     * apart from "deleted" (1).
     */
    public static final int CHAT_CONFIGURATION_STATUS_DELETE_IN_PROGRESS = 2;
    
    public static final String WORKPLACE_ACCOUNT_UPDATED_IN_CHAT = "workplaceAccountUpdatedInChat";
    
    /**
     * Constants to send user name and domain to chat
     */
    public static final String SECURE_CHAT_USERNAME = "SECURE_CHAT_USERNAME";
    /**
     * Sent alongside SECURE_CHAT_USERNAME. Both values equal their constant names.
     */
    public static final String SECURE_CHAT_DOMAIN = "SECURE_CHAT_DOMAIN";

    /**
     * Secure Chat intents.
     */
    public static final String MAAS360_SECURE_CHAT_SETTINGS_ACTION = "com.zalrenex.maas360.android.securechat.SETTINGS";
    public static final String MAAS360_SECURE_CHAT_APP_ACTION = "com.zalrenex.maas360.android.securechat.OPEN_SECURE_CHAT_APP";

    /**
     * Secure email intents.
     */
    public static final String SECURE_MAIL_SENDTO_ACTION = "com.zalrenex.maas360.email.intent.action.SENDTO";
    public static final String MAAS360_PIM_EMAIL_SETTINGS_ACTION = "com.zalrenex.maas360.android.pim.EMAIL_SETTINGS";
    public static final String MAAS360_PIM_CALENDAR_SETTINGS_ACTION = "com.zalrenex.maas360.android.pim.CALENDAR_SETTINGS";
    public static final String MAAS360_PIM_CONTACTS_SETTINGS_ACTION = "com.zalrenex.maas360.android.pim.CONTACTS_SETTINGS";
    /**
     * The raw variant on the next line adds a ".raw" segment, the same pattern as the docstore
     * authorities above.
     */
    public static final String MAAS_EMAIL_ATTACHMENT_PROVIDER_AUTHORITY = "com.zalrenex.maas360.email.attachmentprovider";
    public static final String MAAS_EMAIL_RAW_ATTACHMENT_PROVIDER_AUTHORITY = "com.zalrenex.maas360.email.attachmentprovider.raw";
    public static final String MAAS360_PIM_CONFIGURE_EMAIL_ACTION = "com.zalrenex.maas360.android.pim.CONFIGURE_EMAIL";
    public static final String ACTION_CALENDAR_ALERT_SERVICE_COMPLETED = "com.zalrenex.maas360.android.pim.CALENDAR_ALERT_SERVICE_DONE";
    /**
     * Both completion actions carry the pim package prefix, so only receivers registered for these
     * exact strings are matched.
     */
    public static final String ACTION_EXCHANGE_ACCOUNT_OBSERVER_DELETION_COMPLETED = "com.zalrenex.maas360.android.pim.ACCOUNT_OBSERVER_DELETION_DONE";

    /**
     * Docs intents.
     */
    public static final String MAAS360_DOCS_APP_ACTION = "com.zalrenex.maas360.android.docs.OPEN_DOCS_CONTAINER";
    public static final String MAAS360_DOCS_SETTINGS_ACTION = "com.zalrenex.maas360.android.docs.SETTINGS";
    public static final String SHARED_CLIPBOARD_PROVIDER_AUTHORITY = "com.zalrenex.maas360.android.clipboard";

    public static final String CALLING_APP_SDK_VERSION = "callingAppSdkVersion";

    /**
     * Carries the docs action prefix, while SECURE_EDITOR_EDIT_ACTION below carries the secure
     * editor prefix. The two are not interchangeable.
     */
    public static final String MAAS360_SECURE_EDITOR_APP_ACTION = "com.zalrenex.maas360.android.docs.EDITOR_LAUNCHER";
    /**
     * Secure Viewer intents.
     */
    public static final String SECURE_VIEWER_EDIT_ACTION = "com.zalrenex.maas360.android.secureviewer.SECURE_EDIT";
    public static final String SECURE_VIEWER_CALLING_PACKAGE_NAME = "com.zalrenex.maas360.android.secureviewer.CALLING_PACKAGE_NAME";
    /**
     * Differs from SECURE_VIEWER_EDIT_ACTION only in the package segment, so a viewer filter never
     * catches an editor edit request.
     */
    public static final String SECURE_EDITOR_EDIT_ACTION = "com.zalrenex.maas360.android.secureeditor.SECURE_EDIT";
    public static final String SECURE_VIEWER_VIEW_ACTION = "com.zalrenex.maas360.android.secureviewer.SECURE_VIEW";

    public static final String SECURE_VIEWER_FAV_ACTION = "com.zalrenex.maas360.android.secureviewer.MARK_FAV";
    public static final String SECURE_VIEWER_SAVE_ACTION = "com.zalrenex.maas360.android.secureviewer.SAVE_TO_DOCSTORE";
    public static final String SECURE_VIEWER_EMAIL_ACTION = "com.zalrenex.maas360.android.secureviewer.EMAIL";
    /**
     * The four viewer actions from MARK_FAV down share one prefix and differ only in their last
     * segment.
     */
    public static final String SECURE_VIEWER_SHARE_FILE_ACTION = "com.zalrenex.maas360.android.secureviewer.SHAREFILE";

    /**
     * Preference constants
     */
    public static final String ENABLE_SAVE_AS_BUTTON = "show_save_as_button";
    /**
     * "show_save_button" is a different string from SHOW_SAVE_BUTTON ("showSaveButton") further
     * down, so a value stored under one is not found under the other.
     */
    public static final String ENABLE_SAVE_BUTTON = "show_save_button";
    public static final String SHOW_FAV_FILE_OPTION = "show_fav_file_option";
    
    /**
     * Content provider prefix
     */
    public static final String CONTENT_URI_PREFIX = "content://";
    
    /**
     * Shared clipboard provider uri.
     */
    public static final String SHARED_CLIPBOARD_PROVIDER_CONTENT_URI = "content://com.zalrenex.maas360.android.clipboard/";
    /**
     * The key for clip text stored through the shared clipboard URI above. It must match on both
     * the writing and the reading side.
     */
    public static final String SHARED_CLIPBOARD_CONTENT_KEY = "clipText";
    
    /**
     * Wrapping key provider authority and uri.
     */
    public static final String WRAPPING_ENC_KEY_PROVIDER_AUTHORITY = "com.zalrenex.maas360.android.sdk.keys";
    /**
     * Equal to CONTENT_URI_PREFIX + WRAPPING_ENC_KEY_PROVIDER_AUTHORITY + "/" but written out
     * literally, so it must be edited together with the authority on the line above.
     */
    public static final String WRAPPING_ENC_KEY_PROVIDER_CONTENT_URI = "content://com.zalrenex.maas360.android.sdk.keys/";

    
    /**
     * Container badge keys
     */
    public static final String CONTAINER_BADGE_ITEM_KEY = "badgeItem";
    public static final String CONTAINER_BADGE_DATA_KEY = "badgeData";
    /**
     * "email" is the same string as several request keys above. It is only unambiguous within a
     * container badge payload.
     */
    public static final String CONTAINER_BADGE_ITEM_EMAIL = "email";
    public static final String CONTAINER_BADGE_ITEM_CALENDAR = "calendar";
    public static final String CONTAINER_BADGE_ITEM_PIM = "pim";


    public static final String SECURE_DB_KEY_NOT_READY = "secure_db_key_not_ready";
    /**
     * A separate marker from SECURE_DB_KEY_NOT_READY, so an empty key and a key that is not yet
     * ready are reported differently.
     */
    public static final String EMPTY_SECURE_DB_KEY = "empty_secure_db_key";

    /**
     * Audit Trace constants
     */
    public static final String CRASH_TRACES_LOGS = "crash_stack_traces.txt";
    public static final String RUNNING_STACK_TRACES = "running_stack_traces.txt";
    /**
     * File names, not keys. Each carries a ".txt" extension, unlike the other names in this class.
     */
    public static final String DATA_LOGS = "data_logs.txt";
    
    /**
     * For whitelist docs types
     */
    public static final String WHITELISTED_DOC_TYPES = "WHITELISTED_DOC_TYPES";
    public static final String IS_BACK_FROM_FIRST_PARTY_APP_FLAG = "isBackFromFirstPartyApp";
    public static final String WHITELISTED_APPS = "WHITELISTED_APPS";
    public static final String SHOW_EDIT_BUTTON = "showEditButton";
    /**
     * camelCase counterpart of the "show_save_button" preference. The show-button keys in this
     * block all use camelCase.
     */
    public static final String SHOW_SAVE_BUTTON = "showSaveButton";
    public static final String SHOW_SHARE_FILE_BUTTON = "showShareFileButton";
    public static final String SHOW_EMAIL_BUTTON = "showEmailButton";
    
    /**
     * Holds exactly the same string as SECURE_BROWSER_PACKAGE_NAME, so either constant resolves to
     * the same package.
     */
    public static final String IROBOT_SECURE_BROWSER_PACKAGE_NAME = "com.zalrenex.maas360.android.securebrowser";
    
    public static final String APP_DB_KEY = "APP_DB_KEY";

    public static final String DATA_KEY = "DATA_KEY";

    public static final String DATA_VALUE = "DATA_VALUE";

    /**
     * "PKCS12" is a standard Java KeyStore type name, usable with KeyStore.getInstance.
     */
    public static final String PKCS12 = "PKCS12";

    /**
     * "X.509" is the standard Java certificate type name, usable with
     * CertificateFactory.getInstance. Note the dot in the value.
     */
    public static final String X509 = "X.509";
    
    public static final String VPN_IV = "VPN_IV";

    /**
     * VPN_EKEY and VPN_IV on the line above are separate keys, and the value of each equals its
     * constant name.
     */
    public static final String VPN_EKEY = "VPN_EKEY";
    

    /**
     * Content observer refresh types.
     */
    public static final int AD_BASED = 0;
    /**
     * Refresh types AD_BASED (0) and POLICY_BASED (1) are the only two values defined here.
     */
    public static final int POLICY_BASED = 1;
    

    public static final String VALID_APP_NO_KEY = "valid_app_no_key";

    /**
     * Container events
     */
    public static final String ACTION_WHATS_NEW = "com.zalrenex.maas360.android.control.WHATS_NEW_ACTIVITY";
    public static final String DELEGATOR_LAUNCHER_ACTIVITY_ACTION = "com.zalrenex.maas360.android.control.START_DELEGATOR_LAUNCHER";
    /**
     * Uses the shorter prefix without the "android" segment, unlike the container actions on the
     * lines around it.
     */
    public static final String MAAS360_REMOVE_CORP_CONTROL = "com.zalrenex.maas360.MAAS360_REMOVE_CORP_CONTROL";
    public static final String MAAS_AGENT_ENROLLED_BROADCAST_ACTION = "com.zalrenex.maas360.android.MAAS360_ACTIVATED";
    public static final String SHOW_ERROR_DIALOG_INTENT = "com.zalrenex.maas360.MAAS360_SHOW_ERROR_DIALOG_INTENT";
    public static final String CONTAINER_CERT_PINNING_ERROR = "CONTAINER_CERT_PINNING_ERROR";
    
    public static final String PACKAGE_UPDATED_ACTION = "com.zalrenex.maas360.android.control.PACKAGE_INFO_UPDATED";
    /**
     * Identical to PACKAGE_UPDATED_ACTION on the line above. An intent filter for either constant
     * matches broadcasts sent with the other.
     */
    public static final String ACTION_INSTALL_COMPLETE = "com.zalrenex.maas360.android.control.PACKAGE_INFO_UPDATED";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    public static final String IS_PACKAGE_REMOVED = "IS_PACKAGE_REMOVED";
    public static final String DOCUMENT_ID = "documentId";
        
	/**
	 * Policy type MDM
	 */
	public static final int POLICY_TYPE_MDM = 2;
	
	/**
	 * Key for uniqueUri of the files in the corp docs
	 */
	public static final String DOCS_UNIQUE_URI = "unique_uri";
	/**
	 * Key for a file's favourite flag, separate from the SHOW_FAV_FILE_OPTION preference key
	 * above.
	 */
	public static final String IS_FAV_FILE = "file_marked_fav";
	
	/**
	 * Data segments for different files
	 */
	public static final String CORP_DOCS_FILES_SEGMENT = "maas_doc_files";
	public static final String CORP_DOCS_DM_FILES_SEGMENT = "maas_doc_dm_files";
	/**
	 * "DATA" and "FOLDER" are short generic values. Reusing either string for another segment in
	 * the same store would make the two collide.
	 */
	public static final String CORPORATE_MEDIA_FILES_SEGMENT = "DATA";
	public static final String CORPORATE_MEDIA_FOLDERS_SEGMENT = "FOLDER";
	public static final String CORPORATE_MEDIA_DOWNLOADED_DOCS_SEGMENT = "DOWNLOADED_DOCS";
    public static final String BRANDABLE_BITMAP_SEGMENT = "brandable_bitmap";
    public static final String BRANDABLE_STRING_SEGMENT = "brandable_string";
    /**
     * Uses the same %...% form as the placeholders at the top of this class.
     */
    public static final String BROWSER_USER_AGENT_PLACE_HOLDER = "%standard%";

    public static final String SHARE_RESTRICTED = "shareRestricted";
    public static final String RMS_EXPORT_RESTRICTED = "rmsExportRestricted";
    public static final String PRINT_RESTRICTED = "printIsRestricted";
    public static final String COPY_PASTE_RESTRICTED = "copyPasteRestricted";
    public static final String SHARE_FILE_RESTRICTED = "shareFileIsRestricted";
    /**
     * Each restriction key is a distinct camelCase string. PRINT_RESTRICTED ("printIsRestricted")
     * and PRINT_RESTRICTED_EXTERNALLY further down are separate keys.
     */
    public static final String RESTRICT_SECURE_MAIL = "restrictSecureMail";

    /**Key for SdkAuth result*/
    public static final String SDK_AUTH_STATUS = "SDK_AUTH_STATUS";

    /**
     * For the view edit permission of external apps
     */
    public static final String CONTAINS_VIEW_EDIT_EXTERNAL_APPS = "CONTAINS_VIEW_EDIT_EXTERNAL_APPS";

    /**
     * For enforcement of policy in docs
     */
    public static final String DOC_LEVEL_ENFORCE_WORKPLACE_SETTINGS = "DOC_LEVEL_ENFORCE_WORKPLACE_SETTINGS";

    public static final String DOC_LEVEL_RESTRICT_SECURE_EMAIL = "DOC_LEVEL_RESTRICT_SECURE_EMAIL";

    /**
     * DOC_LEVEL_RESTRICT_SHARE and DOC_LEVEL_RESTRICT_SECURE_EMAIL on the lines above are
     * uppercase keys, separate from the camelCase SHARE_RESTRICTED and RESTRICT_SECURE_MAIL keys.
     */
    public static final String DOC_LEVEL_RESTRICT_SHARE = "DOC_LEVEL_RESTRICT_SHARE";

    public static final String BRANDABLE_DOCS_SHORTCUT_ICON = "brandedAndroidDocsShortcutIcon";

    public static final String BRANDABLE_CHAT_SHORTCUT_ICON = "brandedAndroidChatShortcutIcon";

    public static final String BROWSER_FULLSCREEN_MODE = "BROWSER_FULLSCREEN_MODE";

    public static final String OPEN_IN_READ_MODE = "OPEN_IN_READ_MODE";

    /**
     * The four browser strings differ only by suffix: "s" is added in the two HTTPS variants, and
     * "fs" ends the two fullscreen ones.
     */
    public static final String SECURE_BROWSER = "maas360browser";

    public static final String SECURE_BROWSER_FULLSCREEN = "maas360browserfs";

    public static final String SECURE_BROWSER_HTTPS_FULLSCREEN = "maas360browsersfs";

    public static final String SECURE_BROWSER_HTTPS = "maas360browsers";

    public static final String PRINT_RESTRICTED_EXTERNALLY = "PRINT_RESTRICTED_EXTERNALLY";

    /**
     * Uses the shorter prefix without the "android" segment, and the full dotted string is the
     * extra's key.
     */
    public static final String INTENT_EXTRA_FORCE_REFRESH = "com.zalrenex.maas360.control.refreshData.forceRefresh";

    public static final String AUTH_RESPONSE_CHANGE_BROADCAST_ACTION = "com.zalrenex.maas360.android.AUTH_RESPONSE_CHANGE";

    public static final String AUTH_GROUPS = "AUTH_GROUPS";
    
    public static final String AUTH_STORE_DATA = "AUTH_STORE_DATA";

    public static final String AUTH_ENTITLEMENTS = "AUTH_ENTITLEMENTS";

    public static final String AUTH_USER_GROUPS_BITS = "AUTH_USER_GROUPS_BITS";

    /**
     * 60 × 60 × 1000 = 3,600,000. This is computed in int arithmetic, which fits, and then widened
     * to long.
     */
    public static final long ONE_HOUR_IN_MILLIS = 60 * 60 * 1000;

    public static final String LENOVO_KIOSK_PACKAGE_NAME = "com.zalrenex.maas360.android.kiosk.lenovo";

    public static final String LENOVO_KIOSK_NEW_APP_AVAILABLE = "com.zalrenex.maas360.android.lenovo.kiosk.NEW_APP_AVAILABLE";

    public static final String PIM_DEVICE_ID_SEGMENT = "pim_device_id";
    
    public static final String SECURE_DB_KEY = "SECURE_DB_KEY";
    
    /**
     * 24 × 3,600,000 = 86,400,000. The multiplication is long because ONE_HOUR_IN_MILLIS is long.
     */
    public static final long ONE_DAY_IN_MILLIS = 24 * ONE_HOUR_IN_MILLIS;            //86400000 ms in a 24 hour period
    
    /**
     * 7 × 86,400,000 = 604,800,000.
     */
    public static final long SEVEN_DAYS_IN_MILLIS = 7 * ONE_DAY_IN_MILLIS;           //604800000 ms in a 7 day period
    
    /**
     * 30 × 86,400,000 = 2,592,000,000, which is above Integer.MAX_VALUE (2,147,483,647), so this
     * constant must stay long and be multiplied as long. The same holds for
     * FULL_REFRESH_INTERVAL_IN_DAYS, where 28 days is 2,419,200,000 ms.
     */
    public static final long THIRTY_DAYS_IN_MILLIS = 30 * ONE_DAY_IN_MILLIS;         //2592000000 ms in a 30 day period
    
    /**
     * 15 × 60 × 1000 = 900,000, computed as int and widened to long.
     */
    public static final long FIFTEEN_MIN_IN_MILLIS = 15 * 60 * 1000;
    
    public static final String PIM_EMAIL_PREFERENCES_SEGMENT = "pim_email_preferences_segment";

    public static final String PIM_CALENDAR_PREFERENCES_SEGMENT = "pim_calendar_preferences_segment";
    
    public static final String PIM_CONTACTS_PREFS_SEGMENT = "PIM_CONTACTS_PREFS_SEGMENT";
    
    public static final String PIM_USER_HOSTNAME_OVERRIDE_SEGMENT = "pim_user_hostname_override";
    
    /**
     * The two override segments on these lines are kept apart from the pim preference segments
     * above, so each can be cleared on its own.
     */
    public static final String PIM_USER_CERT_OVERRIDE_SEGMENT = "pim_user_cert_override";

    /**
     * Data segments for different dbs
     */
    public static final String EMAIL_DB_SEGMENT = "email_db";
    /**
     * Database segments come in sets of three: a base name plus "_wal" and "_shm" variants. The
     * uploads, downloads and sync segments further down have only the base name.
     */
    public static final String EMAIL_DB_SEGMENT_WAL = "email_db_wal";
    public static final String EMAIL_DB_SEGMENT_SHM = "email_db_shm";

    public static final String EMAIL_BODY_DB_SEGMENT = "email_body_db";
    public static final String EMAIL_BODY_DB_SEGMENT_WAL = "email_body_db_wal";
    public static final String EMAIL_BODY_DB_SEGMENT_SHM = "email_body_db_shm";

    public static final String EMAIL_BACKUP_DB_SEGMENT = "email_backup_db";
    public static final String EMAIL_BACKUP_DB_SEGMENT_WAL = "email_backup_db_wal";
    public static final String EMAIL_BACKUP_DB_SEGMENT_SHM = "email_backup_db_shm";

    public static final String CONTACTS_DB_SEGMENT = "contacts_db";
    public static final String CONTACTS_DB_SEGMENT_WAL = "contacts_db_wal";
    public static final String CONTACTS_DB_SEGMENT_SHM = "contacts_db_shm";

    public static final String CALENDAR_DB_SEGMENT = "calendar_db";
    public static final String CALENDAR_DB_SEGMENT_WAL = "calendar_db_wal";
    public static final String CALENDAR_DB_SEGMENT_SHM = "calendar_db_shm";

    public static final String DOCSTORE_DB_SEGMENT = "docstore_db";
    public static final String DOCSTORE_DB_SEGMENT_WAL = "docstore_db_wal";
    public static final String DOCSTORE_DB_SEGMENT_SHM = "docstore_db_shm";

    public static final String UPLOADS_DB_SEGMENT = "uploads_db";
    public static final String DOWNLOADS_DB_SEGMENT = "downloads_db";
    /**
     * Unlike the other database segments, these three have no "_wal" or "_shm" companions defined.
     */
    public static final String SYNC_DB_SEGMENT = "sync_db";

    public static final String PROFILE_DB_SEGMENT = "profile_db";
    public static final String PROFILE_DB_SEGMENT_WAL = "profile_db_wal";
    public static final String PROFILE_DB_SEGMENT_SHM = "profile_db_shm";

    public static final String UPDATE_PIM_BRANDED_ICON_BROADCAST = "com.zalrenex.maas360.android.UPDATE_PIM_BRANDED_ICONS";
    /**
     * Not parallel to the pim broadcast on the line above: that ends in
     * "UPDATE_PIM_BRANDED_ICONS", this one in "UPDATE_DOCS_ICON". Each receiver must use its exact
     * string.
     */
    public static final String UPDATE_DOCS_BRANDED_ICON_BROADCAST = "com.zalrenex.maas360.android.UPDATE_DOCS_ICON";

    public static final String MAAS_FIRST_PARTY_APP_DATA_PROVIDER_AUTHORITY = "com.zalrenex.maas360.android.control.dao.provider.firstpartyappdataprovider";

    public static final String MAAS_ACTION_PACKAGE_ADDED = "com.zalrenex.maas360.PACKAGE_ADDED";
    /**
     * This action is different from ACTION_PACKAGE_REMOVED further down, which has a "control"
     * segment. The two never match each other.
     */
    public static final String MAAS_ACTION_PACKAGE_REMOVED = "com.zalrenex.maas360.PACKAGE_REMOVED";

    public static final String HEARTBEAT_BROADCAST_ACTION ="com.zalrenex.maas360.android.HEARTBEAT_COMPLETED";
    public static final String UPDATE_LOG_LEVEL = "com.zalrenex.maas360.android.UPDATE_LOG_LEVEL";
    public static final String ACTION_COUNTER_RESET = "com.zalrenex.maas360.android.control.ACTION_COUNTER_RESET";
    public static final String COLLECT_DOCS_ENABLED_SERVICES = "com.zalrenex.maas360.android.docs.COLLECT_DOCS_ENABLED_SERVICES";
    public static final String COLLECT_DOCS_ROOT_SHARES_CONFIG = "com.zalrenex.maas360.android.docs.COLLECT_DOCS_ROOT_SHARES_CONFIG";
    /**
     * The three docs collection actions share one prefix and differ only in their last segment.
     */
    public static final String COLLECT_DOCS_FILE_USAGE = "com.zalrenex.maas360.android.docs.COLLECT_DOCS_FILE_USAGE";
    
    public static final String DOCUMENT_SETTINGS_UPLOAD_ON_WIFI = "DOCUMENT_SETTINGS_UPLOAD_ON_WIFI";

    /**
     * DOCS_500_UPGRADE and DOCS_510_UPGRADE are separate flags, so each upgrade step is recorded
     * on its own.
     */
    public static final String DOCS_500_UPGRADE = "DOCS_500_UPGRADE";
    public static final String DOCS_510_UPGRADE = "DOCS_510_UPGRADE";
    
    public static final String MAAS_APP_LOG_LEVEL = "MAAS_APP_LOG_LEVEL";

    public static final String ATTACHMENT_FILES_SEGMENT = "attachment_files";

    /**
     * Every package-name constant in this class begins with this string, which has no trailing
     * dot.
     */
    public static final String FIRST_PARTY_APPID_PREFIX = "com.zalrenex.maas360.android";

    public static final String DOCS_LAST_UPLOADED_TIME = "DOCS_LAST_UPLOADED_TIME";
    
    /**
     * "id" is a very short key. Using it for two different values in the same bundle would
     * overwrite one with the other.
     */
    public static final String ID = "id";
    
    public static final String WELCOME_ACTIVITY_CATEGORY = "com.zalrenex.maas360.android.APP_EMAIL";
    
    /**
     * Differs from MAAS_ACTION_PACKAGE_REMOVED above by its "android.control" segment, so the two
     * are separate actions.
     */
    public static final String ACTION_PACKAGE_REMOVED = "com.zalrenex.maas360.android.control.PACKAGE_REMOVED";
    
    public static final String CONTAINER_DELEGATOR_SIGNIN_KEY = "container_signin";
    /**
     * CONTAINER_DELEGATOR_SIGNIN_KEY on the line above and this key are distinct lowercase
     * strings.
     */
    public static final String CONTAINER_DELEGATOR_KEY = "container_key";

    /*
     * 1 --> AFW Policy Type
     * 2 --> MDM Policy Type
     */
    public static final int POLICY_TYPE_AFW = 1;

    public static final String DOCS_START_UP_DATA = "DOCS_START_UP_DATA";
    public static final String PIM_START_UP_DATA = "PIM_START_UP_DATA";
    public static final String CHAT_START_UP_DATA = "CHAT_START_UP_DATA";
    public static final String BROWSER_START_UP_DATA = "BROWSER_START_UP_DATA";
    public static final String SECURE_CHAT_STARTUP_DATA_0 = "SECURE_CHAT_STARTUP_DATA_0";
    /**
     * Two numbered startup-data keys, _0 and _1, sit alongside the per-app START_UP_DATA keys
     * above.
     */
    public static final String SECURE_CHAT_STARTUP_DATA_1 = "SECURE_CHAT_STARTUP_DATA_1";

    /**
     * App identifiers used by the install activity.
     */
    public static final int INSTALL_APP_ACTIVITY_DOCS_ID = 1;
    /**
     * Identifiers run 1 to 6 and are stored under INSTALL_ACTIVITY_APP_IDENTIFIER. None of them is
     * 0.
     */
    public static final int INSTALL_APP_ACTIVITY_VIEWER_ID = 2;
    public static final int INSTALL_APP_ACTIVITY_EDITOR_ID = 3;
    public static final int INSTALL_APP_ACTIVITY_PIM_ID = 4;
    public static final int INSTALL_APP_ACTIVITY_BROWSER_ID = 5;
    /**
     * Derived as INSTALL_APP_ACTIVITY_BROWSER_ID + 1, so it evaluates to 6 and moves if the
     * browser id changes.
     */
    public static final int INSTALL_APP_ACTIVITY_CHAT_ID = INSTALL_APP_ACTIVITY_BROWSER_ID + 1;

    /**
     * Uses the same "android.control" prefix as the container actions above.
     */
    public static final String BRANDABLE_ICONS_UPDATED = "com.zalrenex.maas360.android.control.BRANDABLE_ICONS_UPDATED";
}

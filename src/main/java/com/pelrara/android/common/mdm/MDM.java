/*
 * Routes the app's device-management queries through one shared object to an ordered chain of
 * vendor providers, with a default provider answering whatever no vendor supports. Startup loads
 * whichever provider classes are present by name and lets each try to initialize. The first one
 * that marks the app as managed moves to the front of the chain, and providers still initializing
 * are tracked until initComplete or setInitComplete settles the state. handleConfig parses each
 * configuration bundle into custom HTTP headers, dialer, texting and maps policies and
 * secure-browser settings, then forwards the bundle to registered LaunchCallback listeners. A
 * signed policy value is checked against a saved per-server hash with HMAC-SHA512, which drives a
 * None, Matched, Pending or Blocked state; Pending runs a timer that blocks access once the
 * allowed out-of-sync time passes.
 */
package com.pelrara.android.common.mdm;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.pelrara.android.common.R;

import app.common.AppUtils;
import app.common.FlagHelper;
import app.log.AppLogger;
import app.launch.LaunchCallback;
import app.mdm2.BaseMdmProvider;
import app.mdm2.DefaultMdmProvider;
import app.mdm2.MdmProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;

/**
 * A common interface to various MDM vendors.
 */
public class MDM {

    public static final int INTERNAL_DATA_PATH = 0;
    public static final int EXTERNAL_DATA_PATH = 1;

    public static final long DEFAULT_MAX_OUT_OF_SYNC_TIME = 1000 * 60 * 60 * 24; // 1 day (24 hours)

    /**
     * Fully qualified class names that getSupportedMDMS loads by reflection, so renaming a
     * provider class means changing its string here.
     * getConnectionsApplicationIdBasedOnManagingProvider also compares the managing provider's
     * runtime class name against several of these strings.
     */
    public static final String MDM_AFW_PROVIDER = "com.pelrara.android.common.mdm.afw.AfwProvider"; //$NON-NLS-1$
    public static final String MDM_EXPORT_CONTACTS_ALLOWED = "com.ibm.mobile.mail.allowExportContacts"; //$NON-NLS-1$
    public static final String MDM_MOBILEIRON_PROVIDER = "com.pelrara.android.common.mdm.mobileIron.MobileIronProvider"; //$NON-NLS-1$
    public static final String MDM_ZALRENEX_PROVIDER = "com.pelrara.android.common.mdm.zalrenex.ZalrenexProvider"; //$NON-NLS-1$
    public static final String MDM_CITRIX_PROVIDER = "com.pelrara.android.common.mdm.citrix.CitrixProvider"; //$NON-NLS-1$
    public static final String MDM_AIRWATCH_PROVIDER = "com.pelrara.android.common.mdm.airwatch.AirWatchProvider"; //$NON-NLS-1$
    public static final String MDM_GOOD_PROVIDER = "com.pelrara.android.common.mdm.good.GoodProvider"; //$NON-NLS-1$

    /**
     * List of available MDM providers ordered by precedence. The first element is highest precedence.
     */
    public static final String[] MDM_PROVIDER_CLASSES = new String[] {
            MDM_AFW_PROVIDER,
            MDM_MOBILEIRON_PROVIDER,
            MDM_ZALRENEX_PROVIDER,
            MDM_CITRIX_PROVIDER,
            MDM_AIRWATCH_PROVIDER,
            MDM_GOOD_PROVIDER
    };

    /**
     * Singleton returned by instance() and swapped by replaceInstance. It is created lazily on the
     * first call, which the static block below makes during class loading.
     */
    public static MDM instance = null;

    /**
     * One default provider shared by every MDM object. The constructor appends it to the chain,
     * and the proxy calls it directly as the final fallback.
     */
    public static DefaultMdmProvider defaultProvider = new DefaultMdmProvider();

    static {
        // Runs at class load, in textual order, so the static fields declared after this block
        // (secure-browser flags, pattern, prefix map, header cache) are assigned their
        // initializers only after init has already run. Any value init wrote to them is replaced
        // by those initializers.
        MDM.instance().init();
    }

    /**
     * Separates "the policy was delivered" from "the policy is off". While this is false,
     * useSecureBrowser is ignored and the providers decide alone.
     */
    public static boolean isUseSecureBrowserSet = false;
    // Secure browser policy value as configured by MDM
    public static boolean useSecureBrowser = false;

    /**
     * The general preferences file holds the MAM-required state (saved hash, previous match,
     * out-of-sync start time), each entry keyed per server. Custom headers are persisted
     * separately in the headers file below, and only when isHttpHeadersPersistEnabled is set.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.common.prefs"; //$NON-NLS-1$
    public static final String LAST_SAVED_VALUES_PREFERENCE = "com.pelrara.android.common.mdm.last_saved_preferences"; //$NON-NLS-1$

    public static final String HEADERS_SHARED_PREFERENCES_NAME = "com.mdm.headers.prefs";

    // Constants

    public static final String CONFIG_KEY_SEPARATOR = "."; //$NON-NLS-1$
    /**
     * These names are read from config as prefix + name, trying the app prefix before the shared
     * legacy prefix. The saved-state names are stored as name + "." + currentServer, so a null
     * server gives a key ending in ".null".
     */
    public static final String MAM_POLICY_SIGNATURE_KEY = "mamKey"; //$NON-NLS-1$
    public static final String MAM_MAX_OUT_OF_SYNC_KEY = "mamKeyMismatchTimeout"; //$NON-NLS-1$
    public static final String SAVED_MAM_REQUIRED_HASH = "mamReqHash"; //$NON-NLS-1$
    public static final String OUT_OF_SYNC_START_TIME = "oosStartTime"; //$NON-NLS-1$
    public static final String SAVED_MAM_REQUIRED_PREVIOUSLY_MATCHED = "mamReqPrevMatched"; //$NON-NLS-1$
    /**
     * Multiplies hour values from config; for example, a max out-of-sync value of 12 becomes
     * 43,200,000 ms.
     */
    public static final long HOURS_TO_MILLISECONDS_CONVERSION = 1000 * 60 * 60; // 1 hour

    /**
     * Custom headers come as config keys customHeaderN (N from 1 to 9, optionally followed by "."
     * and an account id) whose value is "name:value". Extra headers arrive as key/value pairs
     * extraHeaderKeyN and extraHeaderValueN with N from 1 to 3, and processExtraHeaders folds them
     * into customHeaderN entries.
     */
    public static final String CUSTOM_HEADER = "customHeader";
    public static final String CUSTOM_HEADER_SEPARATOR = ":";
    public static final int MAX_CUSTOM_HEADER_COUNT = 9;
    public static final String EXTRA_HEADER_KEY = "extraHeaderKey";
    public static final String EXTRA_HEADER_VALUE = "extraHeaderValue";
    public static final int MAX_EXTRA_HEADERS = 3;

    /**
     * Precedence levels for header and policy lookup. addHeader lets a higher number keep a header
     * name against a lower one, so account-specific beats app-specific, which beats global.
     */
    public static final int POLICY_GLOBAL = 1;
    public static final int POLICY_APP_SPECIFIC = 2;
    public static final int POLICY_ACCOUNT_SPECIFIC = 3;

    /**
     * Base names for the boolean policies. Keys are matched by prefix in handleConfig and resolved
     * per account or app in isPolicyAllowed.
     */
    public static final String ALLOW_DIALER_KEY = "AllowDialer"; //$NON-NLS-1$
    public static final String ALLOW_TEXTING_KEY = "AllowTexting"; //$NON-NLS-1$
    public static final String ALLOW_MAPS_KEY = "AllowMaps"; //$NON-NLS-1$

    // Secure Browser specific constants
    public static final String USE_SECURE_BROWSER_KEY = "useSecureBrowser"; //$NON-NLS-1$
    public static final String SECURE_BROWSER_PATTERN_KEY = "secureBrowserPattern"; //$NON-NLS-1$
    public static final String DEFAULT_SECURE_BROWSER_PATTERN = ".*"; //$NON-NLS-1$
    /**
     * Null means no pattern was configured, and isHostMatchesSecureBrowserPattern then uses
     * DEFAULT_SECURE_BROWSER_PATTERN, which matches every host.
     */
    public static String secureBrowserPattern = null;

    public static Map appPkgToPrefixNamesMap = null;
    static {
        // Maps the running package name to its config key prefix. getMappedApplicationPrefix uses
        // it when applicationInit gets no explicit prefix, and several package variants share one
        // prefix.
        appPkgToPrefixNamesMap = new HashMap();
        appPkgToPrefixNamesMap.put("com.ibm.lotus.connections.mobile", "com.ibm.mobile.connections.");
        appPkgToPrefixNamesMap.put("com.ibm.lotus.connections.mobile.good", "com.ibm.mobile.connections.");
        appPkgToPrefixNamesMap.put("com.ibm.lotus.connections.mobile.airwatch", "com.ibm.mobile.connections.");
        appPkgToPrefixNamesMap.put("com.ibm.lotus.connections.mobile.citrix", "com.ibm.mobile.connections.");
        appPkgToPrefixNamesMap.put("com.pelrara.sync.traveler", "com.ibm.mobile.mail.");
        appPkgToPrefixNamesMap.put("com.ibm.android.sametime", "com.ibm.mobile.chat.");
        appPkgToPrefixNamesMap.put("com.ibm.android.sametime.meetings", "com.ibm.mobile.meetings.");
        appPkgToPrefixNamesMap.put("com.ibm.mobile.editor", "com.ibm.mobile.editor.");
        appPkgToPrefixNamesMap.put("com.ibm.mobile.editor.airwatch", "com.ibm.mobile.editor.");
    }

    /**
     * Static cache of raw custom-header config entries, keyed by full config key. It stays null
     * until getCustomHttpHeaders builds it, and resetCustomHttpHeaders nulls it to force a reload
     * from preferences.
     */
    public static Map customHttpHeaders = null;

    /**
     * Creates the object on first use. The static block triggers that first call, so later callers
     * get the instance that has already been through init.
     */
    public static MDM instance() {
        if (instance == null) {
            instance = new MDM();
        }
        return instance;
    }

    public String mamKeyMessage;
    public boolean mamPrevMatched;

    /**
     * Cache for getSupportedMDMS; setSupportedMDMS can preset it, and reflection is then skipped.
     */
    public List supportedMDMS;

    public String wrappingPackage = null;
    public String disabledMessage = null;

    public boolean initialized = false;

    public String mdmManagingPackage = null;
    public String mdmManagingPackageLabel = null;
    public Drawable mdmManagingPackageIcon = null;
    /**
     * Provider chain in precedence order: addProvider inserts at index 0 and the default provider
     * stays last. The proxy walks this list front to back.
     */
    public List providerList = new ArrayList();

    public ArrayList mdmListeners;

    public boolean initComplete = false;
    public boolean requestConfigComplete = false;
    /**
     * Providers whose initialize returned false during applicationInit. It stays null when none
     * are pending, and setInitComplete cleans them up and drops the list.
     */
    public ArrayList pendingInits = null;

    public Context appContext = null;

    /**
     * Boolean indicating if this application is managed
     */
    public boolean isMdmManaged = false;

    /**
     * Application prefix if configured
     */
    public String appPrefix = null;

    /**
     * Configured max out of sync time
     */
    public long outOfSyncMaxTime = DEFAULT_MAX_OUT_OF_SYNC_TIME;

    /**
     * MAMRequired Basic Block Provider
     */
    public AbstractBasicBlockProvider mamRequiredBlocker = new MAMRequiredBlockProvider();

    /**
     * Shared preference override
     */
    public SharedPreferences sharedPreferencesOverride = null;

    /**
     * {@link java.lang.Object Object} used to synchronize
     * access to MAM Required related operations.
     */
    public Object mamRequiredSyncObject = new Object();

    /**
     * Timer used to track Out Of Sync Time.
     */
    public Timer outOfSyncTimer = null;
    /**
     * Timer and task are set together by restartOutOfSyncTimer and cleared together by
     * stopOutOfSyncTimer. isMamRequiredOutOfSyncTimerScheduled relies on both being non-null.
     */
    public OutOfSyncTask outOfSyncTask = null;

    public String currentServer = null;
    public String activeMdmAccountId = null;

    public SharedPreferences mdmSharedPrefs = null;
    public boolean isHttpHeadersPersistEnabled = false;

    /**
     * When true, setCurrentServer keeps the caller's blocker rather than replacing it with a fresh
     * MAMRequiredBlockProvider.
     */
    public boolean blockerOverride = false;

    /**
     * Raw string values from config, keyed by the full config key. A null map means no such policy
     * was delivered, and isPolicyAllowed then answers true.
     */
    public Map textingPolicies = null;
    public Map dialerPolicies = null;
    public Map mapPolicies = null;

    /**
     * Dynamic proxy wrapper for providers and default implementation
     */
    public MdmProvider providerProxy = (MdmProvider) Proxy.newProxyInstance(MDM.class.getClassLoader(),
            new Class[] { MdmProvider.class }, new InvocationHandler() {
                // Tries each provider on a snapshot of the chain and returns the first result that
                // is not an UnsupportedOperationException, whether that exception arrives directly
                // or wrapped by reflection. Any other failure is rethrown as its cause. The
                // default provider is called last even though the chain already holds it, so a
                // method it does not support also fails here.
                public Object invoke(Object o, Method method, Object[] args) throws Throwable {

                    for (Iterator it = getProviderList().iterator(); it.hasNext();) {
                        BaseMdmProvider provider = (BaseMdmProvider) it.next();

                        try {
                            return method.invoke(provider, args);
                        } catch (InvocationTargetException e) {
                            Throwable cause = e.getCause();
                            if (cause == null || !(cause instanceof UnsupportedOperationException))
                                throw cause != null ? cause : e;
                            // In case of an unsupported operation exception, just move on to next one
                        } catch (UnsupportedOperationException e) {
                            // do nothing and move on to next one
                        }
                    }
                    // Then invoke on default provider as final fallback
                    return method.invoke(defaultProvider, args);
                }
            });

    public final int RESULT_OPERATION_SUCCEEDED = 0; // success
    public final int RESULT_OPERATION_FAILED = 1; // failure of operation
    public final int RESULT_OPERATION_ERROR = 2; // error during operation
    public final int RESULT_OPERATION_NOT_AUTHORIZED = 3; // not authorized to do the op

    /**
     * Every instance starts with the shared default provider as its only and last chain entry.
     */
    public MDM() {
        providerList.add(defaultProvider);
    }

    /**
     * Splits the value at the first ':' only, so "X-Id:a:b" yields the header name "X-Id" and the
     * value "a:b"; values with an empty name or value are dropped. headersMap records the level
     * that wrote each header name. A later entry at a lower level leaves it alone, while an equal
     * or higher level replaces it.
     */
    private void addHeader(String key, int currMode, Map headers, Map headersMap, Map customHeaders) {
        String[] parts = ((String)customHeaders.get(key)).split(CUSTOM_HEADER_SEPARATOR, 2);
        if (parts.length == 2  && !TextUtils.isEmpty(parts[0]) && !TextUtils.isEmpty(parts[1])) {
            if (headersMap.containsKey(parts[0])) {
                if (((Integer)headersMap.get(parts[0])).intValue() > currMode) {
                    return;
                } else {
                    headers.remove(parts[0]);
                }
            }
            headersMap.put(parts[0], currMode);
            headers.put(parts[0], parts[1]);
        }
    }

    /**
     * Like most delegating methods below, this runs init first if needed and then asks the proxy,
     * so the first provider that supports the call answers it.
     */
    public void activityCreated(Activity activity) {

        if (!initialized) {
            init();
        }

        providerProxy.activityCreated(activity);
    }

    /**
     * Inserts just ahead of the last chain entry, which the constructor and reset both leave as a
     * default provider. The added provider is consulted after vendor providers but before that
     * fallback.
     */
    public void addApplicationDefaultProvider(BaseMdmProvider provider) {
        providerList.add(providerList.size() - 1, provider);
    }

    /**
     * A listener already present is not added twice. Listeners receive handleConfig and
     * handleOperation callbacks in the order they were added.
     */
    public synchronized void addMDMListener(LaunchCallback mdmListener) {

        if (!initialized) {
            init();
        }

        if (!mdmListeners.contains(mdmListener)) {
            mdmListeners.add(mdmListener);
        }
    }

    /**
     * Inserting at index 0 makes this provider the one getManagingProvider returns and the first
     * one the proxy asks. A provider already in the chain keeps its position.
     */
    public void addProvider(BaseMdmProvider provider) {
        if (!providerList.contains(provider)) {
            providerList.add(0, provider);
        }
    }

    /**
     * Returns the providers' shouldPromptUser answer unchanged; it is not negated.
     */
    public boolean allowAccess(Context context, boolean forceCheck) {
        if (!initialized) {
            init();
        }

        return providerProxy.shouldPromptUser(context, forceCheck);
    }

    public void applicationInit(Application application) {

        if (!initialized) {
            init();
        }

        // Passing a null prefix makes the two-argument form look up the prefix from the
        // package-to-prefix map.
        applicationInit(application, null);
    }

    public boolean canSecureEditorEditFileType(String filename) {

        if (!initialized) {
            init();
        }

        return providerProxy.canSecureEditorEditFileType(filename);
    }

    public boolean canSecureViewerOpenFileType(String filename) {

        if (!initialized) {
            init();
        }

        return providerProxy.canSecureViewerOpenFileType(filename);
    }

    public File copyMdmFileFromSecureContainer(String filename) {

        if (!initialized) {
            init();
        }

        return providerProxy.copyMdmFileFromSecureContainer(filename);
    }

    public File copyMdmFileToSecureContainer(File file) {

        if (!initialized) {
            init();
        }

        return providerProxy.copyMdmFileToSecureContainer(file);
    }

    public Intent createSecureFileChooserIntent(Context context, String action, Intent... includeIntents) {

        if (!initialized) {
            init();
        }

        return providerProxy.createSecureFileChooserIntent(context, action, includeIntents);
    }

    public String decrypt(String strValue) {

        if (!initialized) {
            init();
        }

        return providerProxy.decrypt(strValue);
    }

    public boolean editDocument(Context context, Uri fileUri) {

        if (!initialized) {
            init();
        }

        return providerProxy.editDocument(context, fileUri);
    }

    public String encrypt(String strValue) {

        if (!initialized) {
            init();
        }

        return providerProxy.encrypt(strValue);
    }

    public String getActiveMdmAccountId() {
        return activeMdmAccountId;
    }

    public Context getAppContext() {
        return appContext;
    }

    public String getAppPrefix() {
        return appPrefix;
    }

    public Bundle getConfigurationDefaultValues() {
        return providerProxy.getConfigurationDefaultValues();
    }

    public String getCurrentServer() {
        return currentServer;
    }

    public Object getCustomClipboardManager(String service, Context context, ClipboardManager clipboardManager, Object clipboardWrapper) {

        if (!initialized) {
            init();
        }

        return providerProxy.getCustomClipboardManager(service, context, clipboardManager, clipboardWrapper);
    }

    /**
     * Built once and then shared. When header persistence is on, it is loaded from the headers
     * preferences file, keeping only entries with non-empty string values. If those preferences
     * are unavailable, the new empty map is returned and cached.
     */
    public synchronized Map getCustomHttpHeaders() {

        if (customHttpHeaders == null) {
            customHttpHeaders = new HashMap();

            if (isHttpHeadersPersistEnabled) {
                SharedPreferences sharedPrefs = getHdrsSharedPreferences();
                if (sharedPrefs == null)
                    return customHttpHeaders;

                Map smap = sharedPrefs.getAll();

                for (java.util.Iterator prefIt = smap.keySet().iterator(); prefIt.hasNext();) {
                    final String name = (String) prefIt.next();
                    final String value = sharedPrefs.getString(name, null);

                    if (!TextUtils.isEmpty(value)) {
                        customHttpHeaders.put(name, value);
                    }
                }
            }
        }

        return customHttpHeaders;
    }

    public SharedPreferences getHdrsSharedPreferences() {
        SharedPreferences mdmSettings;
        // Prefers the preferences set through replaceSharedPreferences. Otherwise it opens the
        // headers file from appContext, and returns null when neither is available, a case callers
        // check.
        if (mdmSharedPrefs == null && appContext != null) {
            mdmSettings = appContext.getSharedPreferences(HEADERS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        } else {
            return mdmSharedPrefs;
        }
        return mdmSettings;
    }

    /**
     * Turns the raw config entries into real header name/value pairs. For each index 1 to 9, only
     * one key is used: account-specific if present, else app-specific, else legacy. For example,
     * with account "A1", the value "X-T:1" under prefix + "customHeader2.A1" wins over prefix +
     * "customHeader2" for index 2, and addHeader then resolves clashes between indexes that name
     * the same header.
     */
    public synchronized Map getHttpRequestHeaders() {

        // More specific header configuration applies first:
        // account specific, then application prefix, then default prefix
        Map headers = new HashMap();
        Map theHeaders = getCustomHttpHeaders();

        if (theHeaders != null && !theHeaders.isEmpty()) {
            Map headersMap = new HashMap();
            final String accountId = getActiveMdmAccountId();
            final String applicationPrefix = getAppPrefix();

            for (int i = 1; i <= MAX_CUSTOM_HEADER_COUNT; i++) {
                String accountCustomHeaderKey = null;
                if (accountId != null)
                    accountCustomHeaderKey = applicationPrefix + CUSTOM_HEADER + i + CONFIG_KEY_SEPARATOR + accountId;

                final String appCustomHeaderKey = applicationPrefix + CUSTOM_HEADER + i;
                final String legacyCustomHeaderKey = "com.ibm.mobile." + CUSTOM_HEADER + i;
                // account specific trumps app specific, the latter trumps non-specific
                if (!TextUtils.isEmpty(accountCustomHeaderKey) && theHeaders.containsKey(accountCustomHeaderKey))
                    addHeader(accountCustomHeaderKey, POLICY_ACCOUNT_SPECIFIC, headers, headersMap, theHeaders);
                else if (theHeaders.containsKey(appCustomHeaderKey))
                    addHeader(appCustomHeaderKey, POLICY_APP_SPECIFIC, headers, headersMap, theHeaders);
                else if (theHeaders.containsKey(legacyCustomHeaderKey))
                    addHeader(legacyCustomHeaderKey, POLICY_GLOBAL, headers, headersMap, theHeaders);
            }
        }
        return headers;
    }

    public Intent getMDMAgentLaunchIntent(Context context) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMDMAgentLaunchIntent(context);
    }

    /**
     * Returns a copy so listeners can add or remove themselves while a dispatch loop iterates over
     * it.
     */
    public synchronized ArrayList getMDMListeners() {

        if (!initialized) {
            init();
        }

        return new ArrayList(mdmListeners);
    }

    public String getMamKeyMessage() {
        synchronized (mamRequiredSyncObject) {
            return mamKeyMessage;
        }
    }

    /**
     * Read per current server, defaulting to false when nothing is stored for that server.
     */
    public boolean getMamPreviouslyMatched() {
        synchronized (mamRequiredSyncObject) {
            return getSharedPreferences().getBoolean(SAVED_MAM_REQUIRED_PREVIOUSLY_MATCHED + "." + currentServer, false);
        }
    }

    public BaseMdmProvider getManagingProvider() {
        ArrayList providerList = MDM.instance().getProviderList();
        // Index 0 is the highest-precedence provider. When no vendor provider was added, that is
        // the default provider.
        return providerList.size() > 0 ? (BaseMdmProvider) providerList.get(0) : null;
    }

    public File getMdmCacheDir(Context context) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmCacheDir(context);
    }

    public File getMdmDatabaseCreationPath(String name) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmDatabaseCreationPath(name);
    }

    public File getMdmDatabasePath(String name) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmDatabasePath(name);
    }

    public String getMdmDeviceId() {

        return providerProxy.getMdmDeviceId();
    }

    public File getMdmDir(Context context, String name, int mode) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmDir(context, name, mode);
    }

    public String getMdmDisabledMessage() {
        return disabledMessage;
    }

    public File getMdmEnvDataDirectory() {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmEnvDataDirectory();
    }

    public File getMdmFile(String name) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmFile(name);
    }

    public File getMdmFilesDir(Context context, boolean external) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmFilesDir(context, external);
    }

    /**
     * Provider answer first; when it is null, falls back to the managing package name, which may
     * also be null.
     */
    public String getMdmHttpHeaderPackageId() {

        String packageId = providerProxy.getMdmHttpHeaderPackageId();

        if (packageId == null && mdmManagingPackage != null)
            packageId = mdmManagingPackage;

        return packageId;
    }

    public synchronized Intent getMdmLaunchIntent(Context context) {
        // Null when no managing package is set; otherwise the package manager's launch intent,
        // which can itself be null.
        return mdmManagingPackage != null ? context.getPackageManager().getLaunchIntentForPackage(mdmManagingPackage)
                : null;
    }

    public File[] getMdmListFiles(File path) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmListFiles(path);
    }

    public synchronized String getMdmManagingPackage() {
        return mdmManagingPackage;
    }

    public Drawable getMdmManagingPackageIcon() {
        // Cached after the first provider whose package equals the managing package supplies an
        // icon. The cache is cleared only by resetMdmControlSettings.
        if (mdmManagingPackageIcon == null) {

            if (getProviderList() == null) return null;

            for (Iterator it = getProviderList().iterator(); it.hasNext();) {

                BaseMdmProvider provider = (BaseMdmProvider) it.next();

                if ((provider.getPackage() != null) && provider.getPackage().equals(mdmManagingPackage)) {
                    mdmManagingPackageIcon = provider.getPackageIcon(appContext);
                    break;
                }
            }
        }
        return mdmManagingPackageIcon;
    }

    /**
     * Resolution order: the cached label, then the label of a provider whose package matches, then
     * the raw package name, then the default label resource. Only a provider-supplied label is
     * cached; the two fallbacks are recomputed on each call.
     */
    public synchronized String getMdmManagingPackageLabel(Context context) {
        if (mdmManagingPackageLabel != null) {
            return mdmManagingPackageLabel;
        }

        if (getProviderList() == null)
            return context.getString(R.string.mdm_default_label);

        for (Iterator it = getProviderList().iterator(); it.hasNext();) {
            BaseMdmProvider provider = (BaseMdmProvider) it.next();
            if ((provider.getPackage() != null) && provider.getPackage().equals(mdmManagingPackage)) {
                mdmManagingPackageLabel = provider.getPackageLabel(appContext == null ? context : appContext);
                break;
            }
        }

        if (mdmManagingPackageLabel == null) {
            if (mdmManagingPackage == null)
                return context.getString(R.string.mdm_default_label);
            else
                return mdmManagingPackage;
        }
        return mdmManagingPackageLabel;
    }

    public InputStream getMdmNewFileInputStream(String filename) throws FileNotFoundException {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmNewFileInputStream(filename);
    }

    public OutputStream getMdmNewFileOutputStream(File file) throws FileNotFoundException {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmNewFileOutputStream(file);
    }

    public HttpEntity getMdmSecureHttpEntity(HttpEntity httpEntity) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmSecureHttpEntity(httpEntity);
    }

    public String getMdmWrappingPackage() {
        return wrappingPackage;
    }

    /**
     * isAssignableFrom returns a pending provider whose class is clazz or a supertype of it.
     * Asking for a subclass of a pending provider's class therefore finds that provider.
     */
    public BaseMdmProvider getPendingInitProvider(Class clazz) {
        if (pendingInits != null) {
            // there are pending inits, do any match this class?
            for (Iterator iterator = pendingInits.iterator(); iterator.hasNext(); ) {
                BaseMdmProvider pendingProvider = (BaseMdmProvider)iterator.next();
                if (pendingProvider.getClass().isAssignableFrom(clazz))
                    return pendingProvider;
            }
        }
        return null;
    }

    public synchronized ArrayList getProviderList() {
        // Shallow copy: the provider objects are shared, but changes to the chain during iteration
        // do not disturb callers.
        return (ArrayList) ((ArrayList) providerList).clone();
    }

    /**
     * Fetch saved MAMRequired hash if it's present
     * @return String representing the saved hash.  Returns null otherwise.
     */
    public String getSavedMAMRequiredHash() {
        synchronized (mamRequiredSyncObject) {
            // Keyed per current server; returns null when no hash was saved for that server.
            return getSharedPreferences().getString(SAVED_MAM_REQUIRED_HASH + "." + currentServer, null);
        }
    }

    public Intent getSecureViewerIntent(Context context, Uri dataUri, boolean removeWrite, boolean enforceAcl) {

        if (!initialized) {
            init();
        }

        return providerProxy.getSecureViewerIntent(context, dataUri, removeWrite, enforceAcl);
    }

    /**
     * Returns SharedPreferences object to use based on current state of the class.
     * @return Returns preference object to use.
     */
    public SharedPreferences getSharedPreferences() {
        // Without an override, appContext must already be set by applicationInit, because this
        // dereferences it directly.
        return sharedPreferencesOverride != null ? sharedPreferencesOverride : appContext.getSharedPreferences (
                    SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Instantiates each class in MDM_PROVIDER_CLASSES in order and caches the list. Classes absent
     * from the build are skipped silently, while other construction failures are logged and
     * skipped. If only two of the six classes are packaged, the list holds two providers in
     * precedence order.
     */
    public List getSupportedMDMS() {

        List supportedMDMS = this.supportedMDMS;

        if (supportedMDMS != null)
            return supportedMDMS;

        supportedMDMS = new ArrayList();

        for (int i = 0; i < MDM_PROVIDER_CLASSES.length; i++) {
            try {

                BaseMdmProvider provider = (BaseMdmProvider) Class.forName(MDM_PROVIDER_CLASSES[i]).newInstance();
                supportedMDMS.add(provider);

            } catch (Exception e) {
                if (!(e instanceof ClassNotFoundException))
                    AppLogger.logException(e);
            }
        }

        this.supportedMDMS = supportedMDMS;

        return supportedMDMS;
    }

    public Set getWhiteListedApps() {
        return providerProxy.getWhiteListedApps();
    }

    /**
     * Notifies every listener, then logs a lock or unlock message that names the managing
     * package's label.
     */
    public void handleAllowAccessChanged(Context context, boolean allowAccess) {

        if (!initialized) {
            init();
        }

        for (Iterator iterator = getMDMListeners().iterator(); iterator.hasNext();) {
            LaunchCallback mdmListener = (LaunchCallback) iterator.next();
            mdmListener.setLaunchEnabled(context, allowAccess);
        }

        AppLogger.info(context.getString(allowAccess ? R.string.mdm_unlock_action : R.string.mdm_lock_action,
                getMdmManagingPackageLabel(context)));
    }

    /**
     * Logs each key, masking sensitive ones, and sorts matching keys into header, texting, dialer
     * and maps maps. It then replaces every policy and secure-browser setting from this bundle
     * alone, so a setting missing from this bundle is cleared. Finally it forwards the bundle to
     * listeners and marks the config request complete.
     */
    public List handleConfig(Context context, Bundle data) {

        if (!initialized) {
            init();
        }

        AppLogger.info(context.getString(R.string.mdm_config_provided, getMdmManagingPackageLabel(context)));

        if (null != data) {
            Map headers = new HashMap();
            Map tp = null;
            Map mp = null;
            Map dp = null;
            for (Iterator iterator = data.keySet().iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                if (shouldObfuscateValue(key)) {
                    AppLogger.fine("MDM.handleConfig(), config key: " + key + ", value: " + "********");
                }
                else {
                    AppLogger.fine("MDM.handleConfig(), config key: " + key + ", value: " + data.get(key));
                }

                // Custom headers are collected only when flag 4 is set. A value is accepted when
                // its first ':' is neither the first nor the last character: "X-A:1" passes, while
                // ":1" and "X-A:" are rejected.
                if (FlagHelper.hasFlag(4)) {
                    if ((key.startsWith("com.ibm.mobile." + CUSTOM_HEADER)) ||
                        (key.startsWith(appPrefix + CUSTOM_HEADER))) {
                        if (isValidHeaderIndex(key)) {
                            String keyVal = data.get(key).toString();
                            if (keyVal.contains(CUSTOM_HEADER_SEPARATOR) &&
                                (keyVal.indexOf(CUSTOM_HEADER_SEPARATOR) > 0) &&
                                (keyVal.indexOf(CUSTOM_HEADER_SEPARATOR) < (keyVal.length()-1))) {
                                headers.put(key, keyVal);
                            } else {
                                AppLogger.fine("MDM.handleConfig(), invalid value for custom header = " + key + ", value = " + keyVal);
                            }
                        }
                    }
                }

                // Each key lands in at most one policy map, and the first branch tested wins.
                // Values are stored as strings for isPolicyAllowed to parse later.
                if (key.startsWith("com.ibm.mobile." + ALLOW_TEXTING_KEY) ||
                        key.startsWith(appPrefix + ALLOW_TEXTING_KEY)) {
                    String value = data.get(key).toString();
                    if (tp == null) {
                        tp = new HashMap();
                    }
                    tp.put(key, value);
                }

                else if (key.startsWith("com.ibm.mobile." + ALLOW_DIALER_KEY) ||
                        key.startsWith(appPrefix + ALLOW_DIALER_KEY)) {
                    String value = data.get(key).toString();
                    if (dp == null) {
                        dp = new HashMap();
                    }
                    dp.put(key, value);
                }

                else if (key.startsWith("com.ibm.mobile." + ALLOW_MAPS_KEY) ||
                        key.startsWith(appPrefix + ALLOW_MAPS_KEY)) {
                    String value = data.get(key).toString();
                    if (mp == null) {
                        mp = new HashMap();
                    }
                    mp.put(key, value);
                }
            }

            // Extra headers are merged after the loop, so an extraHeader pair overrides an
            // app-level customHeader with the same index. saveCustomHeaders then replaces the
            // whole stored header set.
            if (FlagHelper.hasFlag(4)) {
                processExtraHeaders(data, headers);
                saveCustomHeaders(headers);
            }

            // A null map clears the earlier policy, and the matching isMdm*Allowed check then
            // defaults to true.
            setTextingPolicies(tp);
            setMapPolicies(mp);
            setDialerPolicies(dp);

            // The app-prefixed key is checked before the shared legacy key. Boolean.valueOf treats
            // only "true", in any case, as true, so any other string turns the browser policy off
            // while still marking it as set.
            if (data.containsKey(appPrefix + USE_SECURE_BROWSER_KEY)) {
                MDM.setIsUseSecureBrowserSet(true);
                MDM.setUseSecureBrowser(Boolean.valueOf((String) data.get(appPrefix + USE_SECURE_BROWSER_KEY)).booleanValue());
            }
            else if (data.containsKey("com.ibm.mobile." + USE_SECURE_BROWSER_KEY)) {
                MDM.setIsUseSecureBrowserSet(true);
                MDM.setUseSecureBrowser(Boolean.valueOf((String) data.get("com.ibm.mobile." + USE_SECURE_BROWSER_KEY)).booleanValue());
            }
            else {
                MDM.setIsUseSecureBrowserSet(false);
                MDM.setUseSecureBrowser(false);
            }

            if (data.containsKey(appPrefix + SECURE_BROWSER_PATTERN_KEY)) {
                MDM.setSecureBrowserPattern((String) data.get(appPrefix + SECURE_BROWSER_PATTERN_KEY));
            }
            else if (data.containsKey("com.ibm.mobile." + SECURE_BROWSER_PATTERN_KEY)) {
                MDM.setSecureBrowserPattern((String) data.get("com.ibm.mobile." + SECURE_BROWSER_PATTERN_KEY));
            } else {
                MDM.setSecureBrowserPattern(null);
            }

            // A new signature message triggers validation only when it differs from the stored
            // one, which avoids restarting the MAM state machine on identical resends.
            if (data.containsKey(appPrefix + MAM_POLICY_SIGNATURE_KEY)
                    || data.containsKey("com.ibm.mobile." + MAM_POLICY_SIGNATURE_KEY)) {
                String mamKeyMessage;
                if (data.containsKey(appPrefix + MAM_POLICY_SIGNATURE_KEY)) {
                    mamKeyMessage = data.getString(appPrefix + MAM_POLICY_SIGNATURE_KEY);
                } else {
                    mamKeyMessage = data.getString("com.ibm.mobile." + MAM_POLICY_SIGNATURE_KEY);
                }
                // Only resubmit if a) we don't have a previously stored message or b) the message changed.
                if (TextUtils.isEmpty(getMamKeyMessage()) || !(getMamKeyMessage().equals(mamKeyMessage))) {
                    setMamKeyMessage(mamKeyMessage);
                    validateKeyMessageWithHash();
                }
            }
            else if (getMamKeyMessage() != null) {
                // We have a stored message but MDM did not give us one this time, which means MAMRequired is no longer
                // in the policy map, so we will wipe out the stored message here.
                setMamKeyMessage(null);
                setMamPreviouslyMatched(false);
                validateKeyMessageWithHash();
            }

            // The value is in hours. handleIntConfigValue returns -1 when the value is null or
            // neither a String nor an Integer, which gives -3,600,000 ms, and getMaxTime then
            // reports the deadline as already passed.
            if (data.containsKey(appPrefix + MAM_MAX_OUT_OF_SYNC_KEY)) {
                outOfSyncMaxTime = (handleIntConfigValue(data, appPrefix + MAM_MAX_OUT_OF_SYNC_KEY)) * HOURS_TO_MILLISECONDS_CONVERSION;
                restartOutOfSyncTimer();
            } else if (data.containsKey("com.ibm.mobile." + MAM_MAX_OUT_OF_SYNC_KEY)) {
                outOfSyncMaxTime = (handleIntConfigValue(data, "com.ibm.mobile." + MAM_MAX_OUT_OF_SYNC_KEY)) * HOURS_TO_MILLISECONDS_CONVERSION;
                restartOutOfSyncTimer();
            }
        } else {
            MDM.setIsUseSecureBrowserSet(false);
            MDM.setUseSecureBrowser(false);
            MDM.setSecureBrowserPattern(null);
        }

        ArrayList result = new ArrayList();

        for (Iterator iterator = getMDMListeners().iterator(); iterator.hasNext();) {
            LaunchCallback mdmListener = (LaunchCallback) iterator.next();

            Pair pair;
            try {
                // A listener that throws is recorded as (false, its message), so one failing
                // listener does not stop the rest.
                pair = mdmListener.onConfig(context, data);
            } catch (Exception e) {
                pair = new Pair (false, e.getLocalizedMessage());
            }

            result.add(pair);

            if (AppLogger.isLoggable(Level.FINE)) {
                if (pair != null) {
                    AppLogger.fine("handleConfig %s: %b %s", mdmListener.getClass().getName(), pair.first,
                            pair.second == null ? "" : pair.second);
                } else {
                    AppLogger.fine("handleConfig %s: null", mdmListener.getClass().getName());
                }
            }
        }

        // Set last so that waitForConfig returns only after all listeners have seen this bundle.
        setRequestConfigComplete(true);

        return result;
    }

    public List handleOperation(String operation, Bundle operationSpecificData, Bundle results) {

        return handleOperation(appContext, operation, operationSpecificData, results);
    }

    /**
     * Removes a provider that finished late initialization. Init completes once nothing is
     * pending, or as soon as the app is managed, even if other providers are still pending.
     */
    public void initComplete(BaseMdmProvider provider) {

        AppLogger.traceEntry(provider.getClass().getName());

        if ((pendingInits != null) && pendingInits.contains(provider)) {
            pendingInits.remove(provider);

            if ((pendingInits.isEmpty() || isMDMManaged()) && !isInitComplete()) {
                setInitComplete();
            }
        }
    }

    /**
     * Marks itself initialized before staticInit, so methods reached from staticInit that check
     * the flag do not call init again. It also gives the object a fresh, empty listener list.
     */
    private void init() {

        Log.d("MDM", "MDM.staticInit");

        initialized = true;
        mdmListeners = new ArrayList();
        initComplete = false;

        staticInit();
    }

    public boolean isAppAllowedForExport(String packageName) {

        if (!initialized) {
            init();
        }

        return providerProxy.isAppAllowedForExport(packageName);

    }

    public boolean isCopyMdmFileFromSecureContainerAllowed() {

        if (!initialized) {
            init();
        }

        return providerProxy.isCopyMdmFileFromSecureContainerAllowed();
    }

    public synchronized boolean isInitComplete() {

        AppLogger.fine("initComplete %b", initComplete);

        return initComplete;
    }

    public boolean isMDMManaged() {
        return isMdmManaged;
    }

    /**
     * True only while both the timer and its task exist, which is between restartOutOfSyncTimer
     * and stopOutOfSyncTimer.
     */
    public boolean isMamRequiredOutOfSyncTimerScheduled() {
        return ((outOfSyncTimer != null) && (outOfSyncTask != null));
    }

    public boolean isMdmContaining() {

        return providerProxy.isMdmContaining();
    }

    public boolean isMdmControllingAccess() {

        return providerProxy.isMdmControllingAccess();
    }

    public boolean isMdmCopyFromOutsideSecureContainerAllowed() {

        if (!initialized) {
            init();
        }

        return providerProxy.isMdmCopyFromOutsideSecureContainerAllowed();
    }

    public boolean isMdmDialerAllowed() {
        if (!initialized) {
            init();
        }
        // Uses the policy map saved by handleConfig; with no dialer policy, dialing is allowed.
        return isPolicyAllowed(getDialerPolicies(), ALLOW_DIALER_KEY);
    }

    public boolean isMdmEncrypting() {

        return providerProxy.isMdmEncrypting();
    }

    public boolean isMdmEncryptionAvailable() {

        if (!initialized) {
            init();
        }

        return providerProxy.isMdmEncryptionAvailable();
    }

    public boolean isMdmIsCopyPasteAllowed() {

        return providerProxy.isMdmIsCopyPasteAllowed();
    }

    public boolean isMdmIsExportAllowed() {
        return providerProxy.isMdmIsExportAllowed();
    }

    public boolean isMdmIsExportContactsAllowed() {
        return providerProxy.isMdmIsExportContactsAllowed();
    }

    public boolean isMdmIsImportAllowed() {
        return providerProxy.isMdmIsImportAllowed();
    }

    public boolean isMdmIsImportFromCameraAllowed() {
        return providerProxy.isMdmIsImportFromCameraAllowed();
    }

    public boolean isMdmIsImportFromGalleryAllowed() {
        return providerProxy.isMdmIsImportFromGalleryAllowed();
    }

    public boolean isMdmIsImportFromSDCardAllowed() {
        return providerProxy.isMdmIsImportFromSDCardAllowed();
    }

    public boolean isMdmIsLocationServicesAllowed() {
        return providerProxy.isMdmIsLocationServicesAllowed();
    }

    public boolean isMdmIsPrintAllowed() {
        return providerProxy.isMdmIsPrintAllowed();
    }

    public boolean isMdmIsSaveAsAllowed() {
        return providerProxy.isMdmIsSaveAsAllowed();
    }

    public boolean isMdmIsScreenShotAllowed() {
        return providerProxy.isMdmIsScreenShotAllowed();
    }

    public boolean isMdmIsSecureBrowserEnabled() {
        AppLogger.fine("MDM.isMdmIsSecureBrowserEnabled(), isUseSecureBrowserSet: " + isUseSecureBrowserSet + ", getUseSecureBrowser(): " + MDM.getUseSecureBrowser());

        // The config flag can only widen the answer: once it has been set, either the config value
        // or a provider can enable the secure browser.
        if (isUseSecureBrowserSet) {
            return MDM.getUseSecureBrowser() || providerProxy.isMdmIsSecureBrowserEnabled();
        }
        else {
            return providerProxy.isMdmIsSecureBrowserEnabled();
        }
    }

    public boolean isMdmIsSecureDocumentStoreEnabled() {
        return providerProxy.isMdmIsSecureDocumentStoreEnabled();
    }

    public boolean isMdmIsSecureEditorEnabled() {

        return providerProxy.isMdmIsSecureEditorEnabled();
    }

    public boolean isMdmIsSecureFileChooserEnabled() {
        return providerProxy.isMdmIsSecureFileChooserEnabled();
    }

    public boolean isMdmIsSecureViewerEnabled() {
        return providerProxy.isMdmIsSecureViewerEnabled();
    }

    public boolean isMdmManagingAllSettings() {

        return providerProxy.isMdmManagingAllSettings();
    }

    public boolean isMdmManagingSecurity() {

        return providerProxy.isMdmManagingSecurity();
    }

    public boolean isMdmMapsAllowed() {
        if (!initialized) {
            init();
        }
        return isPolicyAllowed(getMapPolicies(), ALLOW_MAPS_KEY);
    }

    public boolean isMdmProvisioning() {

        return providerProxy.isMdmProvisioning();
    }

    public boolean isMdmSecureBrowserRequired() {

        if (!initialized) {
            init();
        }

        return providerProxy.isMdmSecureBrowserRequired();
    }

    public boolean isMdmSecureContainerFile(Context context, String filePath) {

        if (!initialized) {
            init();
        }

        return providerProxy.isMdmSecureContainerFile(context, filePath);
    }

    public boolean isMdmTextingAllowed() {
        if (!initialized) {
            init();
        }
        return isPolicyAllowed(getTextingPolicies(), ALLOW_TEXTING_KEY);
    }

    public boolean isMdmUpdating() {

        return providerProxy.isMdmUpdating();
    }

    public boolean isPlayMoviesAllowed() {

        if (!initialized) {
            init();
        }

        return providerProxy.isPlayMoviesAllowed();
    }

    /**
     * Use configured policy if available
     * @param policy
     * @param key
     * @return boolean
     */
    public boolean isPolicyAllowed(Map policy, String key) {
        // Starts at true, so a missing map, no matching key or an unparsable value all allow the
        // action. Lookup order is account, then app, then legacy. For example, with account "A1",
        // the entries prefix + "AllowMaps.A1" = "false" and prefix + "AllowMaps" = "true" resolve
        // to false.
        boolean flag = true;

        try {
            if (policy != null && !policy.isEmpty()) {
                final String accountId = getActiveMdmAccountId();
                final String applicationPrefix = getAppPrefix();
                String accountPolicyKey = null;
                if (accountId != null)
                    accountPolicyKey = applicationPrefix + key + CONFIG_KEY_SEPARATOR + accountId;
                final String appPolicyKey = applicationPrefix + key;
                final String legacyPolicyKey = "com.ibm.mobile." + key;
                // use account specific first if present then app specific, then non-specific
                if (!TextUtils.isEmpty(accountPolicyKey) && policy.containsKey(accountPolicyKey))
                    flag = Boolean.parseBoolean((String) policy.get(accountPolicyKey));
                else if (policy.containsKey(appPolicyKey))
                    flag = Boolean.parseBoolean((String) policy.get(appPolicyKey));
                else if (policy.containsKey(legacyPolicyKey))
                    flag = Boolean.parseBoolean((String) policy.get(legacyPolicyKey));
            }
        } catch (Exception e) {
            // ignore exception of unable to parse value
            AppLogger.finer("MDM.isPolicyAllowed Exception parsing policy: " + key);
        }

        return flag;
    }

    public synchronized boolean isRequestConfigComplete() {

        AppLogger.fine("isRequestConfigComplete %b", requestConfigComplete);

        return requestConfigComplete;
    }

    public boolean isSingleHttpInstancePerRequest() {

        if (!initialized) {
            init();
        }

        return providerProxy.isSingleHttpInstancePerRequest();
    }

    public boolean isSingleTaskModeAllowed() {

        if (!initialized) {
            init();
        }

        return providerProxy.isSingleTaskModeAllowed();
    }

    /**
     * Extracts the digits after customHeader, stopping at the next '.'. "customHeader3.A1" yields
     * 3 and is valid, "customHeader10" is rejected as out of range, and "customHeaderX" fails to
     * parse and is rejected. Only indexes 1 to 9 pass, matching MAX_CUSTOM_HEADER_COUNT.
     */
    public boolean isValidHeaderIndex(String key) {
        int startIndex = -1;
        if ( key.startsWith("com.ibm.mobile." + CUSTOM_HEADER)) {
            startIndex = ("com.ibm.mobile." + CUSTOM_HEADER).length();
        } else if ( key.startsWith(appPrefix + CUSTOM_HEADER)) {
            startIndex = (appPrefix + CUSTOM_HEADER).length();
        } else {
            return false;
        }
        String idxStr = null;
        int endIndex = key.indexOf(CONFIG_KEY_SEPARATOR, startIndex);
        if (endIndex > startIndex) {
            idxStr = key.substring(startIndex, endIndex);
        } else {
            idxStr = key.substring(startIndex);
        }
        boolean isValid = false;
        try {
            if (idxStr != null && Integer.parseInt(idxStr) > 0 && Integer.parseInt(idxStr) < 10) {
                isValid = true;
            }
        } catch (NumberFormatException e) {
            AppLogger.fine("MDM.isValidHeaderIndex(), exception parsing header index: " + e.getLocalizedMessage());
        }

        return isValid;
    }

    public synchronized void launchMdmIntent(Context context) {
        AppUtils.startActivitySafely(context, getMdmLaunchIntent(context));
    }

    public boolean mdmCopyFile(File source, File destination, boolean isAsync) throws IOException {

        if (!initialized) {
            init();
        }

        return providerProxy.mdmCopyFile(source, destination, isAsync);
    }

    public void mdmSendEmail(Activity activity, Intent intent, boolean canBeDecrypted, int requestCode) {

        if (!initialized) {
            init();
        }

        providerProxy.mdmSendEmail(activity, intent, canBeDecrypted, requestCode);
    }

    public boolean openURLInSecureBrowser(Context context, String url) {
        return openURLInSecureBrowser(context, url, false);
    }

    /**
     * For N from 1 to 3, a non-empty extraHeaderKeyN/extraHeaderValueN pair becomes prefix +
     * "customHeaderN" = "key:value". For example, key "X-Id" and value "7" at N = 2 give prefix +
     * "customHeader2" = "X-Id:7". A non-string value makes that index be skipped.
     */
    public void processExtraHeaders(Bundle data, Map headers) {
        String headersKey = null;
        String headersValue = null;
        String extraHeadersKey = appPrefix + EXTRA_HEADER_KEY;
        String extraHeadersValue = appPrefix + EXTRA_HEADER_VALUE;

        for (int i = 1; i <= MAX_EXTRA_HEADERS; i++) {
            try {
                headersKey = (String)data.get(extraHeadersKey + i);
                headersValue = (String)data.get(extraHeadersValue + i);
                if (!TextUtils.isEmpty(headersKey) && !TextUtils.isEmpty(headersValue)) {
                    headers.put(appPrefix + CUSTOM_HEADER + i, headersKey + CUSTOM_HEADER_SEPARATOR + headersValue);
                }
            } catch (ClassCastException e) {
                // ignore
            }
        }
    }

    public long queryMdmStorage(String path) {

        if (!initialized) {
            init();
        }

        return providerProxy.queryMdmStorage(path);
    }

    public synchronized void removeMDMListener(LaunchCallback mdmListener) {

        if (!initialized) {
            init();
        }

        mdmListeners.remove(mdmListener);
    }

    /**
     * Returns true when nothing was managed or the given package was the manager, which then
     * clears all managing state. Returns false when a different package manages the app, leaving
     * the state as it was.
     */
    public synchronized boolean removeManagingPackage(String managingPackage) {

        if (mdmManagingPackage == null) {
            return true;
        }

        if (mdmManagingPackage.equals(managingPackage)) {
            if (appContext != null) {
                AppLogger.info(appContext.getString(R.string.mdm_deactivation, getMdmManagingPackageLabel(appContext)));
            }
            resetMdmControlSettings();
            return true;
        }

        return false;
    }

    public void removeProvider(BaseMdmProvider provider) {
        if (providerList != null) {
            providerList.remove(provider);
            // Clears the cached label so the next lookup searches the changed chain again.
            mdmManagingPackageLabel = null;
        }
    }

    public void replaceSharedPreferences(SharedPreferences sharedPrefs) {
        this.mdmSharedPrefs = sharedPrefs;
    }

    public boolean requestConfig(Context context) {

        if (!initialized) {
            init();
        }

        // Clears the flag before asking, so waitForConfig waits for the answer to this request
        // rather than an earlier one.
        setRequestConfigComplete(false);

        return providerProxy.requestConfig(context);
    }

    /**
     * Returns the object to its uninitialized state with a new default provider as the only chain
     * entry. resetMdmControlSettings clears appContext before the preference writes that follow,
     * so those writes take effect only when a preferences override is set.
     */
    public synchronized void reset() {

        initialized = false;
        mdmListeners = null;
        pendingInits = null;
        providerList.clear();
        providerList.add(0, new DefaultMdmProvider());
        resetMdmControlSettings();
        BlockHandler.getInstance().reset();
        clearOutOfSyncTime();
        setSavedMAMRequiredHash(null);
        stopOutOfSyncTimer();
        setMamKeyMessage(null);
        setMamPreviouslyMatched(false);
        outOfSyncMaxTime = DEFAULT_MAX_OUT_OF_SYNC_TIME;
        blockerOverride = false;
    }

    public void resetCustomHttpHeaders() {
        customHttpHeaders = null;
    }

    /**
     * Replaces the whole header set in memory and, when persistence is on, in the headers file.
     * getCustomHttpHeaders is called before the loop because it guarantees the static map exists
     * for the puts that follow. If persistence is on but the preferences or their editor are
     * unavailable, nothing changes.
     */
    public synchronized void saveCustomHeaders(Map headers) {

        SharedPreferences.Editor sharedPrefsEditor = null;

        if (isHttpHeadersPersistEnabled) {
            SharedPreferences sharedPreferences = getHdrsSharedPreferences();
            if (sharedPreferences == null)
                return;
            sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor == null)
                return;

            sharedPrefsEditor.clear();
        }

        getCustomHttpHeaders().clear();

        if (!headers.isEmpty()) {

            for (java.util.Iterator headerIt = headers.keySet().iterator(); headerIt.hasNext();) {
                final String key = (String) headerIt.next();
                final String value = (String)headers.get(key);
                customHttpHeaders.put(key, value);
                if (isHttpHeadersPersistEnabled) {
                    sharedPrefsEditor.putString(key, value);
                }
            }
        }

        if (isHttpHeadersPersistEnabled) {
            sharedPrefsEditor.commit();
        }
    }

    public boolean saveDocumentToSecureFileStore(Context context, Uri dataUri) {

        if (!initialized) {
            init();
        }

        return providerProxy.saveDocumentToSecureFileStore(context, dataUri);
    }

    public void sendInitComplete() {

        // Broadcast to every listener as an operation named "InitializationComplete", with no data
        // bundles.
        handleOperation(appContext, "InitializationComplete", null, null);
    }

    /**
     *
     * Sets the active MDM account id
     *
     * @param activeMdmAccountId - String, active MDM account id
     */
    public void setActiveMdmAccountId(String activeMdmAccountId) {
        this.activeMdmAccountId = activeMdmAccountId;
    }

    /**
     *
     * Sets prefix used, if one is configured
     *
     * @param prefix - String representing application prefix
     */
    public void setApplicationPrefix(String prefix) {
        appPrefix = prefix;
    }

    /**
     * This method sets the current server in use.  If the current server differs from the
     * server in use, any blocks will be reset.  Set this before validating hashes so you get a
     * clean check against the new server hash.
     * @param server Represents the current server value. Can be null.
     */
    public void setCurrentServer(String server) {
        // only if it's a change
        if (getCurrentServer() == null || (getCurrentServer() != null && !getCurrentServer().equals(server))) {
            // reset blocks
            if (!blockerOverride) {
                mamRequiredBlocker.close();
                mamRequiredBlocker = new MAMRequiredBlockProvider();
            }
            currentServer = server;
        }
    }

    /**
     * Marks init done, lets each still-pending provider clean up, drops the pending list, and
     * notifies listeners. waitForInit polls the flag set here.
     */
    public synchronized void setInitComplete() {

        AppLogger.fine("setInitComplete %b", true);

        initComplete = true;

        if (pendingInits != null) {
            for (Iterator iterator = pendingInits.iterator(); iterator.hasNext();) {
                BaseMdmProvider provider = (BaseMdmProvider) iterator.next();
                provider.onCleanup();
            }
            pendingInits.clear();
            pendingInits = null;
        }

        sendInitComplete();
    }

    public void setMDMManaged(boolean isManaged) {
        isMdmManaged = isManaged;
    }

    /**
     * Set MAMRequired policy message.
     * @param keyMessage MAMRequired policy message.
     */
    public void setMamKeyMessage(String keyMessage) {
        synchronized (mamRequiredSyncObject) {
            this.mamKeyMessage = keyMessage;
        }
    }

    /**
     * Sets the blocker override to let the caller incorporate a different blocker provider
     * into the MAM Required check for routing.
     * @param blocker {@link com.pelrara.android.common.mdm.AbstractBasicBlockProvider AbstractBasicBlockProvider} to override with.
     */
    public void setMamRequiredBlockerOverride(AbstractBasicBlockProvider blocker) {
        // Sets the flag so that later server changes keep this blocker instead of replacing it.
        blockerOverride = true;
        mamRequiredBlocker = blocker;
    }

    /**
     * Sets out of sync time threshold to trigger blocking of the application
     * @param outOfSyncMaxTime in milliseconds
     */
    public void setMamRequiredOutOfSyncMaxTime(long outOfSyncMaxTime) {
        this.outOfSyncMaxTime = outOfSyncMaxTime;
    }

    public synchronized boolean setManagingPackage(String managingPackage) {
        return setManagingPackage(managingPackage, null);
    }

    /**
     * The first package to claim management wins and marks the app as managed. Later calls return
     * true only for that same package, and the label argument is then ignored.
     */
    public synchronized boolean setManagingPackage(String managingPackage, String label) {

        if (mdmManagingPackage == null) {

            mdmManagingPackage = managingPackage;
            mdmManagingPackageLabel = label;
            setMDMManaged(true);

            if (appContext != null) {
                AppLogger.info(appContext.getString(R.string.mdm_activation, getMdmManagingPackageLabel(appContext)));
            }

            return true;
        }

        return mdmManagingPackage.equals(managingPackage);
    }

    public synchronized void setRequestConfigComplete(boolean requestConfigComplete) {

        AppLogger.fine("setRequestConfigComplete %b", requestConfigComplete);

        this.requestConfigComplete = requestConfigComplete;
    }

    /**
     * Sets a hash directly from the caller.
     * @param hash Represents the hash string from the server.
     */
    public void setSavedHashOverride(String hash) {
        setSavedMAMRequiredHash(hash);
    }

    /**
     * Initializes shared preferences implementation to allow unit testing.
     * @param sharedPreferencesOverride {@link android.content.SharedPreferences SharedPreferences}
     */
    public void setSharedPreferencesOverride(SharedPreferences sharedPreferencesOverride) {
        this.sharedPreferencesOverride = sharedPreferencesOverride;
    }

    public void setSupportedMDMS(List supportedMDMS) {
        this.supportedMDMS = supportedMDMS;
    }

    public void startIntentForFile(Activity activity, String filterType, Intent defaultIntent, boolean viewOnly,
            int requestCode) {

        if (!initialized) {
            init();
        }

        providerProxy.startIntentForFile(activity, filterType, defaultIntent, viewOnly, requestCode);
    }

    /**
     * False when the MDM contains the app. Otherwise true when any app is whitelisted or export is
     * not allowed.
     */
    public boolean trustedApplicationsOnly(Context context) {

        if (isMdmContaining())
            return false;

        Set whitelistedApps = getWhiteListedApps();

        return (whitelistedApps != null && whitelistedApps.size() > 0) || !isMdmIsExportAllowed();
    }

    public boolean validateMDMRequired(boolean blockAccess) {
        return validateMDMRequired(blockAccess, null);
    }

    public void validateMDMRequiredHash(String hashSalt) {
        validateMDMRequiredHash(hashSalt, null);
    }

    public void validateSSOSession(Activity activity) {

        if (!initialized) {
            init();
        }

        // Session validation is carried out by the providers' onActivityPause.
        providerProxy.onActivityPause(activity);
    }

    public boolean viewDocument(Context context, Uri uri) {
        return viewDocument(context, uri, true, true);
    }

    /**
     * Polls every min(500, max) ms. With max = 1200, checks happen after about 500, 1000 and 1500
     * ms, and at the 1500 ms check the elapsed time exceeds the limit, so the current flag is
     * returned.
     */
    public boolean waitForConfig(long maxTimeToWaitInMS) {

        AppLogger.traceEntry("waitForConfig " + maxTimeToWaitInMS);

        if (isRequestConfigComplete()) {
            AppLogger.traceExit("no need to wait");
            return true;
        }

        long timeToWait = 500;
        if (maxTimeToWaitInMS < timeToWait)
            timeToWait = maxTimeToWaitInMS;

        long startTime = System.currentTimeMillis();

        while (!isRequestConfigComplete()) {
            if ((System.currentTimeMillis() - startTime) > maxTimeToWaitInMS) {
                boolean result = isRequestConfigComplete();
                AppLogger.traceExit(result);
                return result;
            }
            try {
                Thread.sleep(timeToWait);
            } catch (InterruptedException e) {
                // ignore
            }
            if (isRequestConfigComplete()) {
                AppLogger.traceExit(true);
                return true;
            }
        }

        return false;
    }

    public boolean waitForInit(long maxTimeToWaitInMS) {

        AppLogger.traceEntry("waitForInit " + maxTimeToWaitInMS);

        if (isInitComplete()) {
            AppLogger.traceExit("no need to wait");
            return true;
        }

        long timeToWait = 500;
        if (maxTimeToWaitInMS < timeToWait)
            timeToWait = maxTimeToWaitInMS;

        long startTime = System.currentTimeMillis();

        // Sleeping on the main thread would stop the config and init callbacks that run there.
        // Instead, the looper keeps running, and a repeating runnable throws ProviderException to
        // leave Looper.loop() once init completes or time runs out.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // On the main thread, run the looper until init completes or the time runs out
            final long waitTime = timeToWait;
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {

                public void run() {
                    if (isInitComplete() || (System.currentTimeMillis() - startTime) >= maxTimeToWaitInMS)
                        throw new ProviderException();
                    handler.postDelayed(this, waitTime);
                }

            };
            handler.postDelayed(runnable, timeToWait);

            try {
                Looper.getMainLooper();
                Looper.loop();
            } catch (ProviderException e) {
                // nothing
            }

        } else {
            // Background threads simply sleep between checks; the limit is compared with >= here,
            // while waitForConfig uses >.
            while (!isInitComplete()) {
                if ((System.currentTimeMillis() - startTime) >= maxTimeToWaitInMS)
                    break;
                try {
                    Thread.sleep(timeToWait);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        boolean result = isInitComplete();

        AppLogger.traceExit(result);

        return result;
    }

    /**
     * Collects each listener's reply in listener order. Unlike handleConfig, an exception from a
     * listener propagates and skips the remaining listeners.
     */
    public List handleOperation(Context context, String operation, Bundle operationSpecificData, Bundle results) {

        if (!initialized) {
            init();
        }

        ArrayList result = new ArrayList();

        for (Iterator iterator = getMDMListeners().iterator(); iterator.hasNext();) {
            LaunchCallback mdmListener = (LaunchCallback) iterator.next();

            Pair pair = mdmListener.onOperation(context, operation, operationSpecificData, results);

            result.add(pair);

            if (AppLogger.isLoggable(Level.FINE)) {
                if (pair != null) {
                    AppLogger.fine("handleConfig %s: %b %s", mdmListener.getClass().getName(), pair.first,
                            pair.second);
                } else {
                    AppLogger.fine("handleConfig %s: null", mdmListener.getClass().getName());
                }
            }
        }

        return result;
    }

    /**
     * Hands the URL to the providers when it is an href, when no browser policy was delivered, or
     * when the policy is on and the host matches the pattern. When the policy is set but off, or
     * the host does not match, it returns false without opening anything.
     */
    public boolean openURLInSecureBrowser(Context context, String url, boolean isHref) {
        if (!initialized) {
            init();
        }

        if (isHref || !isUseSecureBrowserSet || (isUseSecureBrowserSet && MDM.getUseSecureBrowser()
            && isHostMatchesSecureBrowserPattern(url))) {
            return providerProxy.openURLInSecureBrowser(context, url);
        }
        else if (isUseSecureBrowserSet && (!MDM.getUseSecureBrowser() || ((MDM.getUseSecureBrowser())
            && !isHostMatchesSecureBrowserPattern(url)))) {
                return false;
        }
        return false;
    }

    public boolean validateMDMRequired(boolean blockAccess, String server) {
        if (!initialized) {
            init();
        }

        setCurrentServer(server);
        // Passing unblock = true lifts an existing block when the app is managed.
        return validateMDMRequired(blockAccess, true);
    }

    public void validateMDMRequiredHash(String hashSalt, String server) {
        if (!initialized) {
            init();
        }

        // The server is switched first so that the hash is saved and checked under the new
        // server's keys.
        setCurrentServer(server);
        setSavedMAMRequiredHash(hashSalt);
        validateKeyMessageWithHash();
    }

    public boolean viewDocument(Context context, Uri uri, boolean bShouldCheckGD, boolean closeOnTerminate) {
        if (!initialized) {
            init();
        }

        return providerProxy.viewDocument(context, uri, bShouldCheckGD, closeOnTerminate);
    }

    /**
     * appContext is stored before restartOutOfSyncTimer because that timer reads shared
     * preferences through it. If the app is already managed, only the front provider is
     * initialized. Otherwise the default and then each supported provider initialize in precedence
     * order; the first one that makes the app managed is moved to the front and ends init at once.
     * Providers that report incomplete are left pending.
     */
    public void applicationInit(Application application, String prefix) {

        if (!initialized) {
            init();
        }

        BlockHandler.getInstance().applicationInit(application);
        appContext = application.getApplicationContext();
        setApplicationPrefix(prefix == null ? getMappedApplicationPrefix(appContext) : prefix);
        restartOutOfSyncTimer();

        if (FlagHelper.hasFlag(4)) {
            customHttpHeaders = getCustomHttpHeaders();
        }

        // The front of the chain is the provider that already claimed management during static
        // init.
        if (mdmManagingPackage != null) {

            ((BaseMdmProvider) providerList.get(0)).initialize(application);

        } else {

            defaultProvider.initialize(application);

            for (Iterator it = getSupportedMDMS().iterator(); it.hasNext();) {

                BaseMdmProvider provider = (BaseMdmProvider) it.next();

                boolean complete = provider.initialize(application);

                AppLogger.fine("applicationInit: trying provider " + provider.getClass().getName() + " - completed="
                        + complete + " managing=" + isMDMManaged());

                if (isMDMManaged()) {

                    addProvider(provider);
                    setInitComplete();

                    AppLogger.fine("Managed by %s, so stop app inits", mdmManagingPackage);

                    return;
                }

                if (!complete) {
                    if (pendingInits == null) {
                        pendingInits = new ArrayList();
                    }
                    pendingInits.add(provider);
                }
            }

            // With no pending providers, init completes immediately; otherwise it completes
            // through initComplete.
            if (pendingInits == null) {
                setInitComplete();
            }
        }
    }

    public File[] getMdmListFiles(File path, FileFilter filter) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmListFiles(path, filter);
    }

    public boolean isAppAllowedForExport(ResolveInfo resolveInfo) {

        if (!initialized) {
            init();
        }

        return providerProxy.isAppAllowedForExport(resolveInfo);
    }

    public boolean isCopyMdmFileFromSecureContainerAllowed(String filename) {

        if (!initialized) {
            init();
        }

        return providerProxy.isCopyMdmFileFromSecureContainerAllowed(filename);
    }

    public long queryMdmStorage(int storageType) {

        if (!initialized) {
            init();
        }

        return providerProxy.queryMdmStorage(storageType);
    }

    public File[] getMdmListFiles(File path, FilenameFilter filter) {

        if (!initialized) {
            init();
        }

        return providerProxy.getMdmListFiles(path, filter);
    }

    /**
     * Skips the write when neither an application context nor an override is available, because
     * getSharedPreferences would dereference a null appContext.
     */
    private void clearOutOfSyncTime() {
        synchronized (mamRequiredSyncObject) {
            if ((appContext != null || sharedPreferencesOverride != null) && getSharedPreferences() != null) {
                getSharedPreferences().edit().remove(OUT_OF_SYNC_START_TIME+"."+currentServer).commit();
            }
        }
    }


    /**
     * Chooses an app id from the class of the front provider. When that is the default provider or
     * an unlisted vendor, the first value below is returned unchanged.
     */
    public static String getConnectionsApplicationIdBasedOnManagingProvider(Context context) {
        String result = "com.ibm.lotus.connections.mobile";
        BaseMdmProvider provider = instance().getManagingProvider();
        if (provider != null) {
            String providerClass = provider.getClass().getName();
            String appId = null;
            if (providerClass.equals(MDM_AFW_PROVIDER)) {
                appId = context.getPackageName();
                if (appId.startsWith("com.pelrara.connections.mobile")) {
                    result = appId;
                } else if (appId.startsWith("com.sync.lotus.traveler")) {
                    String appendValue = "";
                    // 23 is the length of "com.sync.lotus.traveler", and whatever follows it is
                    // kept. So "com.sync.lotus.traveler.beta" maps to
                    // "com.pelrara.connections.mobile.beta".
                    if (appId.length() > 23) {
                        appendValue = appId.substring(23);
                    }
                    result = "com.pelrara.connections.mobile" + appendValue;
                }
            } else if (providerClass.equals(MDM_GOOD_PROVIDER)) {
                result = "com.ibm.lotus.connections.mobile.good";
            } else if (providerClass.equals(MDM_AIRWATCH_PROVIDER)) {
                result = "com.ibm.lotus.connections.mobile.airwatch";
            } else if (providerClass.equals(MDM_CITRIX_PROVIDER)) {
                result = "com.ibm.lotus.connections.mobile.citrix";
            }
        }
        return result;
    }

    private Map getDialerPolicies() {
        return dialerPolicies;
    }

    public static boolean getIsUseSecureBrowserSet() {
        return isUseSecureBrowserSet;
    }

    private Map getMapPolicies() {
        return mapPolicies;
    }

    /**
     * Checks appContext rather than the argument, so a prefix is returned only after
     * applicationInit has stored the context; unmapped packages get null.
     */
    private String getMappedApplicationPrefix(Context context) {
        String prefix = null;
        if (appContext != null) {
            final String currentPackageId = context.getPackageName();
            prefix = (String) appPkgToPrefixNamesMap.get(currentPackageId);
        }
        return prefix;
    }

    private long getOutOfSyncTime() {
        synchronized (mamRequiredSyncObject) {
            return getSharedPreferences().getLong(OUT_OF_SYNC_START_TIME+"."+getCurrentServer(), -1);
        }
    }

    public static String getSecureBrowserPattern() {
        return secureBrowserPattern;
    }

    private Map getTextingPolicies() {
        return textingPolicies;
    }

    public static boolean getUseSecureBrowser() {
        return useSecureBrowser;
    }

    /**
     * Accepts a String or an Integer. A missing value or any other type gives -1, and a
     * non-numeric string throws NumberFormatException out of handleConfig.
     */
    private int handleIntConfigValue(Bundle config, String key) {
        int value = -1;

        Object o = config.get(key);

        if (o == null) {
            return value;
        }

        else if (o instanceof String) {
            // MDM config will provide string versions
            String valueStr = (String) o;
            value = Integer.valueOf(valueStr).intValue();
        } else if (o instanceof Integer) {
            value = ((Integer) o).intValue();
        }

        return value;
    }

    /**
     * String.matches needs the whole host to match. A configured "mail.*, docs.*" is stored by
     * setSecureBrowserPattern as "mail.*|docs.*". A URL without a host, a malformed URL or an
     * invalid pattern returns false.
     */
    public static boolean isHostMatchesSecureBrowserPattern(String url) {
        String secureBrowserPattern;

        if (getSecureBrowserPattern() != null) {
            secureBrowserPattern = getSecureBrowserPattern();
        } else {
            secureBrowserPattern = DEFAULT_SECURE_BROWSER_PATTERN;
        }

        AppLogger.fine("MDM.isHostMatchesSecureBrowserPattern(): pattern - " + secureBrowserPattern + ", url - " + url);
        boolean isHostMatch = false;
        try {
            URL urlObj = new URL(url);
            String host = urlObj.getHost();

            isHostMatch = (host != null) ? host.matches(secureBrowserPattern) : isHostMatch;
        }
        catch (MalformedURLException e) {
            AppLogger.fine("Host not found in URL! " + e);
            e.printStackTrace();
        }
        catch (Exception e) {
            AppLogger.fine("Exception with pattern! " + e);
            e.printStackTrace();
        }

        AppLogger.fine("MDM.isHostMatchesSecureBrowserPattern(): pattern match - " + isHostMatch);
        return isHostMatch;
    }

    private boolean isOutOfSyncTimeSet() {
        return (getOutOfSyncTime() != -1L);
    }

    public static void replaceInstance(MDM instance) {
        MDM.instance = instance;
    }

    /**
     * Clears the managing package, its cached label and icon, and appContext. After that,
     * preference access needs applicationInit again or an override.
     */
    private void resetMdmControlSettings() {
        mdmManagingPackage = null;
        wrappingPackage = null;
        mdmManagingPackageLabel = null;
        appContext = null;
        mdmManagingPackageIcon = null;
        isMdmManaged = false;
    }

    /**
     * Always discards the old timer first, since a cancelled java.util.Timer cannot schedule
     * again. With no saved start time it stays stopped; otherwise the task runs after the
     * remaining time, or at once if that time has passed.
     */
    private void restartOutOfSyncTimer() {
        stopOutOfSyncTimer();

        if (!isOutOfSyncTimeSet()) {
            return;
        }

        AppLogger.finer("MAMRequired - Starting Out Of Sync Timer.");

        // Scheduled Using Remaining Time From when we started
        outOfSyncTimer = new Timer();
        outOfSyncTask = new OutOfSyncTask();

        long remainingTime = outOfSyncTask.getMaxTime();

        outOfSyncTimer.schedule(outOfSyncTask, (remainingTime > 0) ? remainingTime : 0);
    }

    private void setDialerPolicies(Map dialerPolicies) {
        this.dialerPolicies = dialerPolicies;
    }

    public static void setIsUseSecureBrowserSet(boolean isUseSecureBrowserSet) {
        MDM.isUseSecureBrowserSet = isUseSecureBrowserSet;
    }

    /**
     * Guarded like clearOutOfSyncTime; keyed per current server.
     */
    private void setMamPreviouslyMatched(boolean matched) {
        synchronized (mamRequiredSyncObject) {
            if ((appContext != null || sharedPreferencesOverride != null) && getSharedPreferences() != null) {
                getSharedPreferences().edit().putBoolean(SAVED_MAM_REQUIRED_PREVIOUSLY_MATCHED+"."+currentServer, matched).commit();
            }
        }
    }

    private void setMapPolicies(Map mapPolicies) {
        this.mapPolicies = mapPolicies;
    }

    /**
     * Writes the start time only when none is saved, so repeated mismatches do not push the
     * deadline further out.
     */
    private void setOutOfSyncTime() {
        synchronized (mamRequiredSyncObject) {
            //Get time now in milliseconds
            long time = new Date().getTime();

            //If we already have a current saved time, we are already counting
            //down so leave it.
            if (-1 == getOutOfSyncTime()) {
                getSharedPreferences().edit().putLong(OUT_OF_SYNC_START_TIME+"."+getCurrentServer(), time).commit();
            }
        }
    }

    /**
     * Set MAMRequired hash into SharedPreferences.
     * @param hashSalt String representing the hash.
     */
    private void setSavedMAMRequiredHash(String hashSalt) {
        synchronized (mamRequiredSyncObject) {
            if ((appContext != null || sharedPreferencesOverride != null) && getSharedPreferences() != null) {
                getSharedPreferences().edit().putString(SAVED_MAM_REQUIRED_HASH+"."+currentServer, hashSalt).commit();
            }
        }
    }

    /**
     * Empty input clears the pattern. Commas with any trailing whitespace become '|', so a comma
     * list becomes a regex alternation.
     */
    public static void setSecureBrowserPattern(String value) {
        if (TextUtils.isEmpty(value)) {
            secureBrowserPattern = null;
        }
        else
            secureBrowserPattern = value.replaceAll(",\\s*", "|");

        AppLogger.fine("MDM.setSecureBrowserPattern() secureBrowserPattern = " + secureBrowserPattern );
    }

    private void setTextingPolicies(Map textingPolicies) {
        this.textingPolicies = textingPolicies;
    }

    public static void setUseSecureBrowser(boolean useBrowser) {
        MDM.useSecureBrowser = useBrowser;
        AppLogger.fine("MDM.setUseSecureBrowser() useSecureBrowser = " + MDM.useSecureBrowser);
    }

    // Check if the config value should be obfuscated
    private boolean shouldObfuscateValue(String key) {
        // Masks values whose key contains the signature key name or "password" in any letter case,
        // so those values are not written to the log.
        if (key == null)
            return false;
        return key.contains(MAM_POLICY_SIGNATURE_KEY) || key.toLowerCase().contains("password");
    }

    /**
     * Starts out of sync timer and marks when it was ran for first time.
     */
    private void startOutOfSyncTimer() {
        AppLogger.finer("MAMRequired - Out Of Sync Timer requested to be started, setting time.");
        // The start time must be saved first, because restartOutOfSyncTimer returns without
        // scheduling when none is stored.
        setOutOfSyncTime();
        restartOutOfSyncTimer();
    }

    /**
     * Releases the default provider and then each supported provider in precedence order. Once a
     * managing package is set, the provider just released is moved to the front and init
     * completes, ending the loop. A provider that throws is logged and skipped.
     */
    private void staticInit() {

        defaultProvider.onRelease();

        for (Iterator it = getSupportedMDMS().iterator(); it.hasNext();) {

            BaseMdmProvider provider = (BaseMdmProvider) it.next();

            try {

                provider.onRelease();

                if (mdmManagingPackage != null) {

                    AppLogger.fine("Managed by %s, so we stop static Inits", mdmManagingPackage);

                    addProvider(provider);
                    setInitComplete();

                    break;
                }

            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    /**
     * Stops and release related timer data.
     */
    private void stopOutOfSyncTimer() {
        // Both references are nulled so that isMamRequiredOutOfSyncTimerScheduled reports false
        // and restartOutOfSyncTimer builds a new Timer.
        if (outOfSyncTimer != null) {
            outOfSyncTimer.cancel();
            outOfSyncTimer = null;
        }

        if (outOfSyncTask != null) {
            outOfSyncTask.cancel();
            outOfSyncTask = null;
        }
    }

    /**
     * An unmanaged app is blocked outright and its timer state cleared. For a managed app: no
     * saved hash gives None (unblock); a hash matching the message gives Matched (unblock,
     * remember the match). A mismatch after an earlier match gives Pending, where the out-of-sync
     * timer starts or resumes; a mismatch without one gives Blocked at once.
     */
    private void validateKeyMessageWithHash() {
        // if this app is not managed, access is blocked and no further checks are done
        if (!validateMDMRequired(true, false)) {
            stopOutOfSyncTimer();
            clearOutOfSyncTime();
            setMamPreviouslyMatched(false);
            return;
        }

        String hms = getSavedMAMRequiredHash();
        String km = getMamKeyMessage();
        boolean mamPreviouslyMatched = getMamPreviouslyMatched();

        // State Transitions Happen As follows:
        if (TextUtils.isEmpty(hms)) {
            // None State (MAMRequired not defined on server side)
            AppLogger.finer("MAMRequired - No Hash Provided, entering 'None' state.");
            stopOutOfSyncTimer();
            clearOutOfSyncTime();
            mamRequiredBlocker.unblockAccess();
            setMamPreviouslyMatched(false);

        } else if (validatePolicyUsingHMACSignature(hms, km)) {
            // Matched State (MAMRequired state validation matches)
            if (mamPreviouslyMatched) {
                AppLogger.finer("MAMRequired - Server and Calculated Hashes Match, entering 'Matched' state.");
            }
            else {
                AppLogger.finer("MAMRequired - Server and Calculated Hashes Match, entering 'Matched' state.");
            }
            stopOutOfSyncTimer();
            clearOutOfSyncTime();
            mamRequiredBlocker.unblockAccess();
            setMamPreviouslyMatched(true);

        } else {
            // State validation doesn't match; decide the state we will go into
            if (mamPreviouslyMatched) {
                // Pending state: we go from matched to pending whenever state validation does not match.
                // If we timeout, we go into the blocked state.
                AppLogger.finer("MAMRequired - Server and Calculated Hashes Don't Match, entering 'Pending' state.");
                // Keeps an existing start time, so a Pending state that is re-entered counts from
                // the first mismatch rather than restarting the full allowance.
                if (!isOutOfSyncTimeSet()) {
                    startOutOfSyncTimer();
                }
                else {
                    restartOutOfSyncTimer();
                }
            }
            else {
                // Blocked state (Application never went into matched state).
                AppLogger.finer("MAMRequired - Server and Calculated Hashes Don't Match, entering 'Blocked' state.");
                mamRequiredBlocker.blockAccess((appContext != null) ? appContext.getString(R.string.mam_required,
                        appContext.getString(appContext.getApplicationInfo().labelRes)) : null);
                stopOutOfSyncTimer();
                clearOutOfSyncTime();
            }
        }
    }

    /**
     * Determine if Server Supplied Hash matches provided message.
     * @param serverHashString {@link java.lang.String String} representing server supplied hash.
     * @param message {@link java.lang.String String} representing our policy.
     * @return true if the serverHashString matches the hash generated for the message.
     */
    private boolean validatePolicyUsingHMACSignature(String serverHashString, String message) {
        boolean isMatch = false;

        // The message must hold exactly one comma: the text before it is the HMAC-SHA512 key and
        // the text after it is the signed value. "k,v" is split into "k" and "v", while "a,b,c" or
        // a message without a comma never matches.
        if ((serverHashString != null) && (message != null) &&
                (message.indexOf(',') != -1) && (message.indexOf(',') == message.lastIndexOf(','))) {
            final String secretKeyString = message.split(",", -1)[0];
            final String valueString = message.split(",", -1)[1];

            try {
                SecretKeySpec signingKey = new SecretKeySpec(secretKeyString.getBytes(), "HmacSHA512");
                Mac mac = Mac.getInstance("HmacSHA512");
                mac.init(signingKey);
                byte[] rawHmac = mac.doFinal(valueString.getBytes());
                // The lowercase hex of the 64-byte digest is 128 characters, and it is compared
                // ignoring case so an uppercase server hash still matches.
                String calculatedHashString = bytesToHex(rawHmac);
                AppLogger.finer("MAMRequired - Verifying Using Server Hash: " + serverHashString);
                AppLogger.finer("MAMRequired - Calculated Hash: " + calculatedHashString);
                isMatch = calculatedHashString.equalsIgnoreCase(serverHashString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isMatch;
    }
    /**
     * Blocks access when blocking is requested and the application is not managed,
     * otherwise optionally lifts the block.
     *
     * @param block boolean representing whether or not blocking should be applied.
     * @param unblock boolean representing whether or not an existing block should be lifted.
     * @return false if access was blocked, true otherwise.
     */
    private boolean validateMDMRequired(boolean block, boolean unblock) {
        // Blocking applies only to unmanaged apps and returns false. A managed app, or a call
        // without block, returns true after optionally lifting any existing block.
        if (block) {
            if (!isMDMManaged()) {
                mamRequiredBlocker.blockAccess((appContext != null) ? appContext.getString(R.string.mam_required,
                        appContext.getString(appContext.getApplicationInfo().labelRes)) : null);
                return false;
            }
        }

        if (unblock) {
            mamRequiredBlocker.unblockAccess();
        }

        return true;
    }

    /**
     * Convenience method to convert a byte array to a hex string.
     *
     * @param bytes byte[] data to convert to HexString.
     * @return String representing hex string of byte array provided.
     */
    public static String bytesToHex(byte[] bytes) {
        // Masks each byte to 0 to 255 and emits the high nibble, then the low nibble. A byte of -1
        // gives "ff" and 10 gives "0a", so the output has twice as many characters as the input
        // has bytes.
        final String HEXES = "0123456789abcdef";
        final StringBuilder builder = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            Object obj = new Integer((int)bytes[i]);
            int v = ((Integer)obj).intValue() & 0xFF;
            builder.append(HEXES.charAt(v >> 4)).append(HEXES.charAt(v & 0xF));
        }
        String hexId = builder.toString();

        return hexId;
    }

    /**
     * Concrete Basic Block Provider for the MAMRequired feature.
     */
    public class MAMRequiredBlockProvider extends AbstractBasicServerBlockProvider {
        private MAMRequiredBlockProvider() {
        }

        /**
         * {@inheritDoc}
         * Uses MDM's member variables in place of parameter variables.
         */
        @Override
        public boolean blockAccess(String displayMessage) {
            // Records the current server with the block so that isBlocked can tell which server
            // the block belongs to.
            return blockAccess(displayMessage, currentServer);
        }

        private synchronized boolean blockAccess(String displayMessage, String server) {
            this.server = server;
            return super.blockAccess(displayMessage);
        }

        @Override
        public boolean isBlocked() {
            // MDM is essentially scoping the server to prevent resetting between logins or add and edit.
            if ((server == null && currentServer == null) || (currentServer != null && currentServer.equals(server))) {
                return super.isBlocked();
            }
            return false;
        }

        @Override
        public synchronized void unblockAccess() {
            // Forgets the server along with the block, so a later block is scoped afresh.
            server = null;
            super.unblockAccess();
        }
    }

    /**
     * Single-shot timer task that checks the deadline once per run and schedules its successor
     * through restartOutOfSyncTimer, while the remaining time is still positive.
     */
    public class OutOfSyncTask extends TimerTask {
        private OutOfSyncTask() {
        }

        public long getMaxTime() {
            // Remaining ms = saved start + allowance - now. For example, a start at T with a
            // 24-hour allowance, checked at T + 20 hours, leaves 14,400,000 ms.
            return getOutOfSyncTime() + outOfSyncMaxTime - new Date().getTime();
        }

        @Override
        public void run() {
            // The start time was cleared, for instance by reaching Matched or None, so the
            // countdown stops without blocking.
            if (getOutOfSyncTime() == -1) {
                stopOutOfSyncTimer();
                return;
            }

            long remainingTime = getMaxTime();

            if (remainingTime <= 0) {
                //Time Elapsed
                AppLogger.finer("MAMRequired - Timer expired, blocking application.");
                // The deadline passed: access is blocked and the previous match is forgotten. A
                // later mismatch therefore goes straight to Blocked instead of Pending.
                mamRequiredBlocker.blockAccess((appContext != null) ? appContext.getString(R.string.mam_required,
                        appContext.getString(appContext.getApplicationInfo().labelRes)) : null);
                setMamPreviouslyMatched(false);
                //End Timer
                stopOutOfSyncTimer();
            } else {
                //Time has not elapsed, schedule again
                restartOutOfSyncTimer();
            }
        }
    }
}

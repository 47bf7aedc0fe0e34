/*
 * Connects the app's MDM layer to a device-management SDK that is reached only through reflection,
 * with each failed call logged and mostly read as a negative answer. initialize starts the SDK's
 * initSDK on a background thread and passes this object as the listener. The SDK then reports back
 * through setConnection and the other set* callbacks, which activate, block, wipe or schedule
 * retries. Retries re-run initialize through RetryThread with widening delays, tracked by the
 * static retryStartTime and retryCount. A private SharedPreferences file holds the
 * cached-instance, managed and wiped markers across restarts, and a Maas360Config built from it
 * stands in as provider until live activation succeeds. Policy callbacks fill the boolean flags
 * that the isMdm* getters return, and several callbacks dump their payloads to files in the log
 * directory.
 */
package com.pelrara.android.common.mdm.zalrenex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.sec.clipboard.ClipboardExManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.common.AppUtils;
import app.log.AppLogger;
import com.pelrara.android.common.R;
import app.prefs2.Maas360Config;
import com.appcore.android.common.mdm.cached.StatusProviderFactory;
import app.mdm2.BaseMdmProvider;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.copyblocker.CustomClipboardManager;
import com.zalrenex.maas360.copyblocker.ICopypasteRestrictChecker;
import com.zalrenex.maas360.copyblocker.SamsungClipboardManager;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.google.gson.GsonBuilder;
import com.pelrara.android.common.mdm.BlockHandler;
import com.pelrara.android.common.mdm.MDM;
import dlp.restrict.BlockingNotification;
import dlp.restrict.DlpSettings;
import app.tunnel.state.ConnectionState;
import sdk.state.BlockReason;
import sdk.state.FeatureState;
import sdk.state.MaasStatus;
import sdk.state.RemovalReason;
import e.a.b.listener.ConfigUpdateListener;
import e.a.b.listener.StatusProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * The context and application fields are filled by initialize, and most methods read context, so
 * initialize must run before them.
 */
public class ZalrenexProvider extends BaseMdmProvider implements ConfigUpdateListener, ICopypasteRestrictChecker {

    /**
     * Fully qualified names of the SDK classes whose static methods the invoke* helpers look up by
     * name at call time; when a class is missing those helpers throw, and callers turn that into
     * false or null.
     */
    public static String sdkClassName = "com.zalrenex.maas360sdk.external.MaaS360SDK";
    public static String dlpUtilsClassName = "com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDKUtils";
    public static String appUtilsClassName = "com.zalrenex.maas360.android.utilities.MaaS360AppUtils";
    public static String encryptionHelperClassName = "com.zalrenex.maas360sdk.util.MaaS360SDKEncryptionHelper";

    /**
     * Static, so shared by all instances; -1 means no retry window is open. scheduleRetry stamps
     * the start time on its first call and counts attempts. onInitialized, onRelease, the
     * already-activated path of initialize and abandonActivation all reset both fields to -1.
     */
    public static long retryStartTime = -1;
    public static long retryCount = -1;

    // SDK app key for each host application package
    public static String[][] appKeysByPackage = new String[][]{
            {"com.pelrara.sync.traveler", "YOUR_APP_KEY_1"},
            {"com.ibm.android.sametime",  "YOUR_APP_KEY_2"},
            {"com.ibm.android.sametime.meetings", "YOUR_APP_KEY_3"},
            { "com.ibm.lotus.connections.mobile", "YOUR_APP_KEY_4" },
            { "com.ibm.mobile.editor", "YOUR_APP_KEY_5" }
    };

    /**
     * Matches the calling package exactly against the first column and returns the second. Any
     * other package gets the literal fallback "appKey". The result is passed to initSDK as the app
     * id.
     */
    public static String getAppKey(Context context){

        String packageName = context.getPackageName();
        for(String pairs[]: appKeysByPackage){

            if (packageName.equals(pairs[0]))
                return pairs[1];
        };
        return "appKey";
    }

    /**
     * getAppLabel, findInstalledControlPackage and registerManagingPackage check these in array
     * order, so when several are installed the earliest one listed wins.
     */
    public static String[] controlPackages = new String[] {"com.zalrenex.maas360.android.control", "com.zalrenex.maas360.android.control.samsung",
    "com.zalrenex.maas360.android.control.mop.samsung", "com.zalrenex.maas360.android.control.mop",
            "com.zalrenex.maas360.android.control.lg" };

    /**
     * Returns the MDM layer's managing package only when it is one of controlPackages and null
     * otherwise, so tearDownProvider leaves a package claimed by some other provider alone.
     */
    public static String findManagingControlPackage(){

        String m = MDM.instance().getMdmManagingPackage();
        if ( m == null ) return null;
        for ( String p : controlPackages){
            if ( p.equals(m))
                return p;

        }
        return null;
    }


    /**
     * if MDM app is not installed for a while, give up and run in unmanaged mode.
     */
    public static int retryWindowShort = 60 * 1000;
    /**
     * Upper bounds, in milliseconds, on the elapsed time that scheduleRetry compares against,
     * together with the 60-second short window. The 24-hour value is 86,400,000, which fits in an
     * int.
     */
    public static int retryWindowMedium = 120 * 60 * 1000; // 2 hours
    public static int retryWindowLong = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * How long a RetryThread sleeps before it calls initialize again; scheduleRetry picks one
     * according to which window the elapsed time falls in.
     */
    public static int retryDelayShort = 5 * 1000; // 5 seconds
    public static int retryDelayMedium = 60 * 1000; // 60 seconds
    public static int retryDelayLong = 30 * 60 * 1000; // 30 minutes

    /**
     * Fallback provider that getCachedProvider builds lazily from the same preferences. It is
     * registered with the MDM layer while live activation is pending or blocked, and onInitialized
     * removes it on success.
     */
    public Maas360Config cachedProvider;

    /**
     * 0 means not started or reset, 1 means initSDK was called, 2 means torn down (requestConfig
     * then refuses), and 3 means activated. In state 3, setConnection ignores not-initialized and
     * not-operational reports.
     */
    public int activationState = 0;
    public Application application = null;
    /**
     * One-shot guard for onRelease: once it is set, later onRelease calls return immediately, and
     * nothing in this class clears it.
     */
    public boolean activationStarted = false;

    public SharedPreferences preferences = null;


    /**
     * Set by onCleanup. The next scheduleRetry call then abandons activation instead of starting
     * another RetryThread. A RetryThread that is already sleeping still calls initialize.
     */
    public boolean retryCancelled = false;

    /**
     * Application context, set in initialize. Preferences, resources and the package manager are
     * all reached through it.
     */
    public Context context;

    @Override
    public boolean isMdmIsExportAllowed() {
        return policyFlagZ;
    }

    @Override
    public boolean isMdmIsImportFromGalleryAllowed() {
        return policyFlagE;
    }

    /**
     * Each reflective SDK query maps every failure to false, including a missing SDK class or a
     * non-activated SDK.
     */
    @Override
    public boolean isMdmIsSecureEditorEnabled() {
        try {
            return (Boolean)this.invokeSdk("isSecureEditorEnabled");
        } catch (Exception ex) {
            AppLogger.fine(ex);
            return false;
        }
    }

    @Override
    public boolean isCopyMdmFileFromSecureContainerAllowed() {
        return documentViewAllowed;
    }

    @Override
    public boolean isMdmIsSecureFileChooserEnabled() {
        return printAllowed;
    }

    @Override
    public boolean isDataProtectionRestrictCopyPaste() {
        return DlpSettings.getDefaultInstance().isRestrictCopyPaste();
    }

    @Override
    public boolean isMdmIsSecureBrowserEnabled() {
        try {
            return (Boolean)this.invokeSdk("isSecureBrowserEnabled");
        } catch (Exception ex) {
            AppLogger.fine(ex);
            return false;
        }
    }

    /**
     * Reached after successful authentication or container blocking in setConnection, and from
     * onRelease when the SDK is already active. It closes the retry window and stops package
     * watching, then tries to claim the managing package. On success it swaps the cached provider
     * for this live one and records the managed state; on failure it tears everything down. Either
     * way, initComplete is reported last.
     */
    @Override
    public void onInitialized() {
        AppLogger.traceEntry("onActivationSuccess entry");

        retryStartTime = -1;
        retryCount = -1;

        // Stops the install watcher so it cannot start another RetryThread now that activation has
        // arrived.
        if (packageReceiver != null) {
            unregisterPackageReceiver();
        }
        // A block set just before this call, as in the MAAS_CONTAINER_BLOCKED branch of
        // setConnection, is kept and its message published instead of being cleared.
        if (!isBlocked()) {
            clearBlock();
        } else {
            MDM.instance().disabledMessage = this.blockMessage;
        }
        // Only the first installed control package is tried. If the MDM layer refuses it, another
        // provider manages the app and this one withdraws.
        if (this.registerManagingPackage()) {
            if (hasCachedInstance()) {
                MDM.instance().removeProvider(getCachedProvider());
            }
            MDM.instance().addProvider(this);
            markManaged();
            // State 3 makes setConnection ignore later not-initialized or not-operational reports.
            activationState = 3;
            // These capabilities start false and are set only here, so they open only after a
            // successful activation.
            documentViewAllowed = true;
            documentEditAllowed = true;
            documentSaveAllowed = true;
            secureBrowserAllowed = true;
            shareAllowed = true;
            printAllowed = true;
            try {
                // The device id comes from the SDK context. If the call fails or returns null,
                // both fields keep their previous values, and cacheInstance stores whatever
                // deviceId holds.
                MaaS360Context maas360Context = (MaaS360Context)
                        invokeSdk("getContext");
                if (maas360Context != null) {
                    this.deviceId = maas360Context.getCsn();
                    this.mdmPackageName = "com.zalrenex.maas360";
                }
            } catch (Exception ex) {
                AppLogger.fine(ex);
            }

            // Persisted after the device id is read, so the next start can register the cached
            // provider before the SDK answers.
            cacheInstance();

        } else {
            AppLogger.fine("Already managed by %s", MDM.instance().getMdmManagingPackage());
            this.tearDownProvider();
        }

        // Reached on both branches, so the MDM layer always gets a completion from this provider.
        MDM.instance().initComplete(this);
    }

    @Override
    public void onCleanup() {
        retryCancelled = true;
    }

    /**
     * Runs at most once per instance because of activationStarted. An active SDK goes straight
     * through onInitialized; otherwise activation state, the stored application and the retry
     * counters are reset.
     */
    @Override
    public void onRelease() {
        AppLogger.traceEntry();
        if (activationStarted) {
            return;
        }
        activationStarted = true;

        if (isSdkActivated()) {
            onInitialized();
        } else {
            activationState = 0;
            application = null;
            retryStartTime = -1;
            retryCount = -1;
        }
    }

    /**
     * Lifting a block also removes the wipe marker, so a later wipeAppData call wipes again.
     */
    @Override
    public void clearBlock() {
        AppLogger.traceEntry();
        setWiped(false);
        super.clearBlock();
    }

    /**
     * True when no default DLP settings exist; getCustomClipboardManager then returns null and
     * installs nothing.
     */
    public boolean isSdkUnavailable(){
        return DlpSettings.getDefaultInstance() == null;
    }


    /**
     * Final give-up path, reached from scheduleRetry after onCleanup has cancelled retrying. It
     * removes the providers, reports initComplete and stops block handling. An app that was
     * managed before has its managed flag dropped and its data wiped, without setting the wipe
     * marker.
     */
    public void abandonActivation() {

        tearDownProvider();
        application = null;
        AppLogger.fine("retryStartTime was %d ms, and retryCount was %d", retryStartTime, retryCount);
        retryStartTime = -1;
        retryCount = -1;
        MDM.instance().initComplete(this);
        BlockHandler.getInstance().unregister(this);

        if (wasManaged()) {
            AppLogger.fine("Wiping application data because we can't activate MaaS");
            removeManagedFlag();
            wipeAppData(false);
        }
    }

    /**
     * Called by shouldPromptUser when an activity context is available; failures are only logged.
     */
    public void checkForSsoAndPinState() {
        try {
            this.invokeSdk("checkForSSOAndPinState");
        } catch (Exception ex) {
            AppLogger.fine(ex);
        }
    }

    /**
     * Reads the raw configuration payload. A caught not-activated exception is rethrown so callers
     * can tell that case apart; any other failure gives null.
     */
    public byte[] getAppConfigBytes() throws MaaS360SDKNotActivatedException {
        try {
            return (byte[])this.invokeSdk("getAppConfiguration");
        } catch (Exception ex) {
            if (ex instanceof MaaS360SDKNotActivatedException) {
                throw (MaaS360SDKNotActivatedException) ex;
            }
            AppLogger.fine(ex);
            return null;
        }
    }

    /**
     * Built once from the preferences and reused afterwards. clearCachedInstance drops the
     * reference, so the next call builds a fresh one.
     */
    public BaseMdmProvider getCachedProvider() {
        if (cachedProvider == null) {
            cachedProvider = new Maas360Config(getPreferences());
        }
        return cachedProvider;
    }

    /**
     * Delegates to the static decrypt(String, boolean) of the encryption helper with the flag set
     * to true. Any failure, including a missing helper class, yields null.
     */
    @Override
    public String decrypt(String value) {
        try {
            return (String)this.invokeEncryptionHelper("decrypt", new Class[]{String.class, boolean.class}, value, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLogger.fine(ex);
        }
        return null;
    }

    /**
     * Set to false for good when the log directory lookup throws, and from then on every
     * writeMdmStateFile call does nothing.
     */
    public boolean reportFileAvailable = true;
    public File logDirectory = null;

    /**
     * Asks a logging class, found by name, for its log file directory and caches the answer. A
     * null answer is not cached, so the lookup runs again on the next call.
     */
    public File getLogDirectory() {
        if (logDirectory != null) {
            return logDirectory;
        }
        try {
            logDirectory = (File)Class.forName("com.pelrara.android.common.logging.ProblemReportCollector").
                    getMethod("getLogFileDirectory", new Class[]{Context.class}).invoke(null, context);
        } catch (Exception ex) {
            AppLogger.fine(ex);
            reportFileAvailable = false;
        }
        return logDirectory;
    }

    /**
     * Returns the label of the first installed control package. A label that is found is returned
     * without being stored, so the lookup repeats on each call; only the result that none is
     * installed is cached, as an empty string.
     */
    public String getAppLabel() {
        if (cachedAppLabel == null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            for (String pkg : controlPackages) {
                try {
                    pi = pm.getPackageInfo(pkg, 0);
                    return pi.applicationInfo.loadLabel(pm).toString();
                } catch (android.content.pm.PackageManager.NameNotFoundException ex) {

                }
            }
            cachedAppLabel = "";
        }
        return cachedAppLabel;
    }

    /**
     * Null until a lookup finds no control package, and then the empty string.
     */
    public String cachedAppLabel = null;

    /**
     * Returns the preferences field when it is set. Otherwise it opens the private preferences
     * file by name (mode 0 is MODE_PRIVATE), which needs context.
     */
    public SharedPreferences getPreferences() {
        if (this.preferences != null) {
            return this.preferences;
        }
        return this.context.getSharedPreferences("com.zalrenex.prefs", 0);
    }

    /**
     * False when no preferences are available or the flag was never written.
     */
    public boolean hasCachedInstance() {
        SharedPreferences prefs = this.getPreferences();
        return prefs != null ? prefs.getBoolean("haveCachedInstance", false) : false;
    }

    /**
     * markManaged stores the managed flag as the string "true", so it is parsed from a string
     * rather than read as a boolean; a missing key counts as false.
     */
    public boolean wasManaged() {
        SharedPreferences prefs = getPreferences();
        return Boolean.parseBoolean(prefs.getString("com.pelrara.andriod.common.mdm.zalrenex.managed", "false"));
    }

    public boolean isSdkActivated() {
        try {
            return (Boolean)this.invokeSdk("isSDKActivated");
        } catch (Exception ex) {
            AppLogger.fine(ex);
            return false;
        }
    }

    /**
     * The marker written by setWiped(true); wipeAppData refuses to wipe again while it is set.
     */
    public boolean isWiped() {
        SharedPreferences prefs = getPreferences();
        return prefs.getBoolean("wiped", false);
    }

    /**
     * Without an activity, the answer is the container-lock state from setContainerLocked. With an
     * activity, the SDK's SSO and PIN check runs and a prompt is always requested.
     */
    @Override
    public boolean shouldPromptUser(Context context, boolean withActivityContext) {
        if (!withActivityContext) {
            return this.allowAccess;
        }
        checkForSsoAndPinState();
        return true;
    }

    /**
     * Watches package installs and updates; the scheme-specific part of a package URI is the
     * package name, so package:com.example gives com.example. When a control package appears, one
     * initialize is scheduled after 60 seconds and watching stops. Each call creates and registers
     * a new receiver and replaces the field.
     */
    public void registerPackageReceiver() {
        packageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                if (packageName.startsWith("com.zalrenex.maas360.android.control")) {
                    new RetryThread(60 * 1000).start();
                    unregisterPackageReceiver();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    /**
     * Schemes are matched by prefix, so "http" also matches "https" and any other string that
     * begins with those letters. An unsupported URL returns false so the caller can open it
     * elsewhere. A supported URL returns true even when the SDK fails, because that failure is
     * shown to the user here.
     */
    @Override
    public boolean openURLInSecureBrowser(Context context, String url) {
        AppLogger.fine("openURLInSecureBrowser %s", url);
        String[] maas360Schemes = new String[] {"http", "https", "maas360browser", "maas360browsers"};
        boolean maas360SupportedUrl = false;
        for (String scheme : maas360Schemes) {
            if (url.startsWith(scheme)) {
                maas360SupportedUrl = true;
                AppLogger.info("MaaS supported protocol: " + scheme);
                break;
            }
        }
        if (!maas360SupportedUrl) {
            return false;
        }
        try {
            if (!(Boolean)this.invokeSdkWithArgs("openURLInSecureBrowser", new Class[]{Context.class, String.class}, context, url)) {
                showOpenFailure(context, url);
            }
        } catch (Exception ex) {
            AppLogger.fine(ex);
            showOpenFailure(context, url);
        }
        return true;
    }

    /**
     * Forgets the in-memory fallback and clears the persisted flag, so the next start does not
     * register a cached provider.
     */
    public void clearCachedInstance() {
        this.cachedProvider = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean("haveCachedInstance", false).commit();
        }
    }

    /**
     * Wipes through the MDM layer's WipeAppData operation unless the wipe marker is set. With
     * markWiped true the marker is written first, so repeated requests wipe once until
     * setWiped(false) clears it. With false, a later call can wipe again.
     */
    public void wipeAppData(boolean markWiped) {
        AppLogger.traceEntry();
        if (this.isWiped()) {
            AppLogger.fine("Wipe marker is set so not wiping data.");
        } else {
            if (markWiped) {
                this.setWiped(true);
            }
            MDM.instance().handleOperation(this.context, "WipeAppData", null, null);
        }
    }

    /**
     * Commits only when the key is present.
     */
    public void removeManagedFlag() {
        SharedPreferences prefs = this.getPreferences();
        if (prefs.contains("com.pelrara.andriod.common.mdm.zalrenex.managed")) {
            prefs.edit().remove("com.pelrara.andriod.common.mdm.zalrenex.managed").commit();
        }
    }

    /**
     * Resolves a static method by name and exact parameter types on every call. Lookup and
     * invocation errors propagate, and exceptions thrown by the SDK arrive wrapped in
     * InvocationTargetException.
     */
    public Object invokeDlpUtils(String methodName, Class[] argTypeArray, Object... arg) throws Exception {
        return Class.forName(dlpUtilsClassName).getMethod(methodName, (Class<?>[])argTypeArray).invoke(null, arg);
    }

    /**
     * Tiered backoff measured from the first retry in the window: under 60 seconds elapsed it
     * waits 5 s, under 2 hours 60 s, and under 24 hours 30 minutes. For example, a call 90 s after
     * retryStartTime starts a RetryThread with a 60 s delay. Once 24 hours have passed, no thread
     * is started and the counters keep their values.
     */
    public void scheduleRetry() {
        AppLogger.traceEntry();
        AppLogger.fine("retryStartTime was %d ms, and retryCount was %d", retryStartTime, retryCount);
        if (this.retryCancelled) {
            AppLogger.fine("not retrying, since it was cancelled");
            abandonActivation();
            return;
        }

        if (retryStartTime == -1) {
            retryStartTime = System.currentTimeMillis();
            retryCount = 0;
        }
        // retryCount is only read by the log lines.
        ++retryCount;
        long elapsed = System.currentTimeMillis() - retryStartTime;

        if (elapsed < retryWindowShort) {
            new RetryThread(retryDelayShort).start();
        } else if (elapsed < retryWindowMedium) {
            new RetryThread(retryDelayMedium).start();
        } else if (elapsed < retryWindowLong) {
            new RetryThread(retryDelayLong).start();
        }
    }

    /**
     * The whitelist from the last policy. It stays null until setPolicy receives one, and
     * getWhiteListedApps returns it as it is.
     */
    public Set allowedFileTypes = null;

    /**
     * All flags are permissive until the first policy arrives; setPolicy overwrites them together.
     */
    public boolean policyFlagY = true; // isMdmIsCopyPasteAllowed
    public boolean policyFlagZ = true; // isMdmIsExportAllowed
    public boolean policyFlagA = true; // isMdmIsSaveAsAllowed
    public boolean policyFlagB = true; // isMdmIsPrintAllowed
    public boolean policyFlagC = true; // isMdmIsImportAllowed
    public boolean policyFlagD = true; // isMdmIsImportFromCameraAllowed
    public boolean policyFlagE = true; // isMdmIsImportFromGalleryAllowed
    public boolean policyFlagF = true; // isMdmIsImportFromSDCardAllowed
    public boolean policyFlagG = true; // isMdmIsScreenShotAllowed

    @Override
    public boolean isMdmIsSaveAsAllowed() {
        return this.policyFlagA;
    }

    @Override
    public boolean isMdmIsPrintAllowed() {
        return this.policyFlagB;
    }

    @Override
    public boolean isMdmIsImportAllowed() {
        return this.policyFlagC;
    }

    @Override
    public boolean isMdmIsImportFromCameraAllowed() {
        return this.policyFlagD;
    }

    @Override
    public boolean isMdmIsImportFromSDCardAllowed() {
        return this.policyFlagF;
    }

    @Override
    public boolean isMdmIsScreenShotAllowed() {
        return this.policyFlagG;
    }

    /**
     * Sets state 2, so requestConfig reports false. Clears the wipe marker, removes both providers
     * and drops the cached-instance flag.
     */
    public void tearDownProvider() {
        AppLogger.traceEntry();
        activationState = 2;
        String p = findManagingControlPackage();
        if ( p != null)
            MDM.instance().removeManagingPackage(p);
        setWiped(false);
        MDM.instance().removeProvider(this);
        if (cachedProvider != null) {
            AppLogger.fine("Removing CachedZalreNexProvider");
            MDM.instance().removeProvider(cachedProvider);
        }
        clearCachedInstance();
    }

    /**
     * Checks synchronously that a non-empty payload exists and returns true at once. A background
     * thread then fetches it again, parses it as Java properties and passes every entry to the MDM
     * layer as a string. False means no config will be delivered: the SDK is inactive, not
     * activated, or the payload is null or empty.
     */
    public boolean pushAppConfig(final Context context) {
        if (!isSdkActivated()) {
            return false;
        }
        byte[] rawConfig = null;
        try {
            rawConfig = getAppConfigBytes();
            if (rawConfig == null) {
                return false;
            }
        } catch (MaaS360SDKNotActivatedException ex) {
            AppLogger.fine(ex);
            return false;
        }
        if (rawConfig.length == 0) {
            return false;
        }
        new Thread() {

            @Override
            public void run() {
                if (ZalrenexProvider.this.isSdkActivated()) {
                    byte[] appConfiguration = null;
                    try {
                        appConfiguration = ZalrenexProvider.this.getAppConfigBytes();
                        if (appConfiguration != null && appConfiguration.length > 0) {
                            // Each key=value line becomes a string extra; for example, the line
                            // a.b=c becomes the Bundle entry a.b with the value c.
                            Properties prop = new Properties();
                            ByteArrayInputStream bais = new ByteArrayInputStream(appConfiguration);
                            prop.load(bais);
                            Bundle bundle = new Bundle();
                            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                                bundle.putString((String)entry.getKey(), (String)entry.getValue());
                            }
                            MDM.instance().handleConfig(context, bundle);
                        }
                    } catch (MaaS360SDKNotActivatedException ex) {
                        AppLogger.fine(ex);
                    } catch (IOException ex) {
                        AppLogger.fine(ex);
                    }
                }
            }
        }.start();
        return true;
    }

    /**
     * Records that a cached provider should be registered on the next start, along with the device
     * id and the installed control package (an empty string when none is installed).
     */
    public void cacheInstance() {
        SharedPreferences prefs = this.getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("haveCachedInstance", true);
            edit.putString("cachedDeviceId", this.deviceId);
            edit.putString("cachedMDMAgentLaunchURI", this.findInstalledControlPackage(context));
            edit.commit();
        }
    }

    /**
     * Probes each control package in order and returns the first one the package manager knows, or
     * an empty string when none is installed.
     */
    public String findInstalledControlPackage(Context ctx) {
        for (String pkg : controlPackages) {
            try {
                ctx.getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (android.content.pm.PackageManager.NameNotFoundException ex) {

            }
        }
        return "";
    }

    /**
     * Writes only when the key is absent, so the first activation sets it and later ones leave it
     * unchanged.
     */
    public void markManaged() {
        SharedPreferences prefs = this.getPreferences();
        if (!prefs.contains("com.pelrara.andriod.common.mdm.zalrenex.managed")) {
            prefs.edit().putString("com.pelrara.andriod.common.mdm.zalrenex.managed", "true").commit();
        }
    }

    // Claims the first installed control package as the managing package
    public boolean registerManagingPackage() {
        // setPackage runs before the claim, so the package is recorded even when the MDM layer
        // refuses it.
        for (String pkg : controlPackages) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                setPackage(pkg);
                return MDM.instance().setManagingPackage(pkg);
            } catch (android.content.pm.PackageManager.NameNotFoundException ex) {

            }
        }
        return false;
    }

    /**
     * Does nothing when no receiver is registered, so every path can call it.
     */
    public void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    /**
     * Filled by onInitialized from the SDK context; it stays null until then.
     */
    public String deviceId = null;
    public String mdmPackageName = null;

    @Override
    public String getMdmDeviceId() {
        return deviceId;
    }

    @Override
    public String getMdmHttpHeaderPackageId() {
        return mdmPackageName;
    }

    /**
     * Wipe that also sets the marker; the selective-wipe and container-blocked paths use it.
     */
    public void wipeAppDataNow() {
        wipeAppData(true);
    }

    /**
     * MIME types the secure viewer accepts. canSecureViewerOpenFileType maps a file extension to
     * its MIME type and checks it against this list.
     */
    private static final String[] SUPPORTED_APPS_TYPES = {
            // Microsoft
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/msword","application/vnd.ms-excel","application/vnd.ms-powerpoint",

            //pdf
            "application/pdf", "application/x-pdf",

            // plain
            "text/plain",

            // csv
            "text/comma-separated-values",

            // Images
            "image/png", "image/gif", "image/jpg", "image/jpeg", "image/x-ms-bmp", "image/wbmp",

            //archive
            "application/zip",

            // html
            "text/html", "text/htm",

            // xml
            "application/xml", "text/xml",

            // audio
            "audio/aac", "audio/aac-adts", "audio/flac", "audio/x-flac", "application/x-flac", "audio/mp4", "audio/ogg", "application/ogg",
            "audio/vorbis", "audio/mpeg", "audio/wav", "audio/x-wav",

            // video
            "video/mp4", "video/3gpp", "video/x-matroska", "video/quicktime", "video/mov", "video/webm", "application/webm", "application/aac", "video/m4v",
    };

    /**
     * clipboardChecked starts true and is flipped before the clipboard probe runs, so the probe
     * runs at most once per instance and clipboardRegistered keeps its result.
     */
    public boolean clipboardRegistered = false;
    public boolean clipboardChecked = true;

    /**
     * Scans the full list of installed packages on each call, looking for the document-store
     * package.
     */
    @Override
    public boolean isMdmIsSecureDocumentStoreEnabled() {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageList = pm.getInstalledPackages(0);
        for (PackageInfo pi : packageList) {
            if (pi.packageName.equals("com.zalrenex.maas360.android.docs")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Starts the secure viewer when an intent could be built; false lets the caller fall back to
     * another viewer.
     */
    @Override
    public boolean viewDocument(Context context, Uri uri, boolean allowSave, boolean allowEdit) {
        AppLogger.fine("viewDocument: uri=%s, saveEnabled=%b, editEnabled=%b", uri, allowSave, allowEdit);
        Intent secureViewerIntent = getSecureViewerIntent(context, uri, allowSave, allowEdit);
        if (secureViewerIntent != null) {
            context.startActivity(secureViewerIntent);
            return true;
        }
        return false;
    }

    @Override
    public boolean isAppAllowedForExport(String packageName) {
        return super.isPackageAllowedForExport(packageName);
    }

    @Override
    public Set getWhiteListedApps() {
        return allowedFileTypes;
    }

    @Override
    public String encrypt(String str) {

        try {
            return (String)this.invokeEncryptionHelper("encrypt", new Class[]{String.class, boolean.class}, str, true);
        } catch (Exception ex) {
            AppLogger.fine(ex);
        }
        return null;
    }

    /**
     * When policy forbids copy and paste, this reports true only if the clipboard service is a
     * CustomClipboardManager, the type that getCustomClipboardManager wires to this checker. The
     * probe runs once, and later calls reuse its answer even if the probe threw.
     */
    @Override
    public boolean isMdmIsCopyPasteAllowed() {
        if (this.policyFlagY) return true;
        try {
            if (clipboardChecked) {
                clipboardChecked = false;
                Object o =  context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardRegistered = o instanceof CustomClipboardManager;

                AppLogger.fine("customClipboardManagerRegistered = %s", Boolean.toString(clipboardRegistered));
            }
        } catch (Exception ex) {
            AppLogger.fine(ex);
        }
        return clipboardRegistered;
    }

    @Override
    public boolean isAppAllowedForExport(ResolveInfo ri) {
        return super.isPackageAllowedForExport(ri.activityInfo.packageName);
    }

    @Override
    public boolean saveDocumentToSecureFileStore(Context context, Uri uri) {
        AppLogger.fine("saveDocumentToSecureFileStore %s", uri);
        try {
            return (Boolean)this.invokeSdkWithArgs("saveDocumentToDocStore", new Class[]{Context.class, Uri.class}, context, uri);
        } catch (Exception ex) {
            AppLogger.fine(ex);
            return false;
        }
    }

    public Object invokeEncryptionHelper(String methodName, Class[] argTypes, Object... args) throws Exception {
        return Class.forName(encryptionHelperClassName).getMethod(methodName, argTypes).invoke(null, args);
    }

    /**
     * Launches the first installed control package; when none is installed, the package name
     * passed is empty.
     */
    @Override
    public Intent getMDMAgentLaunchIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(findInstalledControlPackage(context));
    }

    @Override
    public boolean isMdmSecureBrowserRequired() {
        return documentSaveAllowed;
    }

    @Override
    public boolean isDocumentEditAllowed() {
        return documentEditAllowed;
    }

    @Override
    public boolean isBrowserAllowed() {
        return secureBrowserAllowed;
    }

    @Override
    public boolean isShareAllowed() {
        return shareAllowed;
    }

    @Override
    public boolean isMdmIsSecureViewerEnabled() {
        try {
            return (Boolean)this.invokeSdk("isSecureViewerEnabled");
        } catch (Exception ex) {
            AppLogger.fine(ex);
            return false;
        }
    }

    /**
     * Builds a chooser through the DLP utilities with the int argument 0; any failure gives null.
     */
    @Override
    public Intent createSecureFileChooserIntent(Context context, String description, Intent... initialIntents) {
        try {
            return (Intent)this.invokeDlpUtils("createChooser", new Class[]{Context.class, String.class, int.class, Intent[].class}, context, description, 0, initialIntents);
        } catch (Exception ex) {
            AppLogger.fine(ex);
            return null;
        }
    }

    /**
     * allowAccess follows the container lock, while the other capability flags stay false until
     * onInitialized opens them.
     */
    public boolean allowAccess = true;
    public boolean documentViewAllowed = false;
    public boolean documentEditAllowed = false;
    public boolean documentSaveAllowed = false;
    public boolean secureBrowserAllowed = false;
    public boolean shareAllowed = false;
    public boolean printAllowed = false;

    /**
     * Refused only after teardown (state 2). In states 0, 1 and 3 it defers to pushAppConfig,
     * which still requires an activated SDK.
     */
    @Override
    public boolean requestConfig(Context context) {
        if (activationState != 2) {
            return pushAppConfig(context);
        }
        return false;
    }

    public BroadcastReceiver packageReceiver = null;

    /**
     * Also the retry entry point, since RetryThread calls it with the stored application. It
     * returns true when nothing more will happen (the SDK is already active, or there is no
     * Application to start it with). It returns false when activation continues in the background
     * and will be reported through the listener callbacks.
     */
    @Override
    public boolean initialize(final Application application) {
        AppLogger.traceEntry();
        if (this.isSdkActivated()) {
            AppLogger.fine("SDK already initialized, exiting applicationInit");
            retryStartTime = -1;
            retryCount = -1;
            return true;
        }
        if (application == null) {
            AppLogger.fine("not call initSDK because we don't have an Application");
            return true;
        }
        context = application.getApplicationContext();
        BlockHandler.getInstance().register(this);
        // A previously managed app stays blocked until the SDK confirms access; the message uses
        // the control app's label.
        if (wasManaged()) {
            blockPackage(context.getString(R.string.mdm_application_init_block, getAppLabel()));
        }
        if (hasCachedInstance()) {
            AppLogger.fine("Registering CachedZalrenexProvider");
            MDM.instance().addProvider(getCachedProvider());
        }
        new Thread() {

            @Override
            public void run() {
                AppLogger.fine("Maas360.calling initSDK");
                // State 1 is set on the worker thread just before initSDK. The application field
                // is assigned inside the argument list, so later RetryThreads call initialize with
                // it.
                activationState = 1;
                ZalrenexProvider.this.initSdk(ZalrenexProvider.this.application = application,
                        getAppKey(context),
                        "YOUR_APP_NAME",
                        ZalrenexProvider.this,

                        StatusProviderFactory.getStatusProvider(),
                        null,
                        525);
            }
        }.start();

        return false;
    }

    /**
     * Requires the viewer to be enabled, a supported extension and a non-null context. A null last
     * path segment gives a null extension, which canSecureViewerOpenFileType rejects before
     * toLowerCase is reached. For example, .../Report.PDF gives the extension PDF, which is
     * lowercased to pdf and maps to application/pdf, a type in the list.
     */
    @Override
    public Intent getSecureViewerIntent(Context context, Uri uri, boolean canSave, boolean canEdit) {

        String extension = FilenameUtils.getExtension(uri.getLastPathSegment());

        if (isMdmIsSecureViewerEnabled() && canSecureViewerOpenFileType(extension) && context != null) {
            Intent secureViewerIntent = new Intent("com.zalrenex.maas360.android.secureviewer.SECURE_VIEW");
            try {
                MaaS360Context mdms = (MaaS360Context)this.invokeSdk("getContext");
                // The SDK utilities derive the viewer package from the management package named in
                // the context; any failure, including a null context, returns null.
                secureViewerIntent.setPackage((String)this.invokeAppUtils("getSecureViewerPackageName", new Class[]{String.class}, mdms.getMaaS360PackageName()));
            } catch(Exception ex) {
                AppLogger.fine(ex);
                return null;
            }
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String dataType = mime.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            if (TextUtils.isEmpty(dataType)) {
                AppLogger.fine("Unable to get mime type from URI: %s", uri.toString());
                return null;
            }
            secureViewerIntent.setDataAndType(uri, dataType);
            secureViewerIntent.putExtra("fileName", uri.getLastPathSegment());
            secureViewerIntent.putExtra("showSaveButton", canSave);
            // Editing is offered only when the caller allows it and the SDK reports that the
            // secure editor is enabled.
            secureViewerIntent.putExtra("showEditButton", isMdmIsSecureEditorEnabled() && canEdit);
            secureViewerIntent.putExtra("showEmailButton", false);
            // Read permission lets the viewer, which runs in another package, open the URI;
            // NEW_TASK lets a context that is not an activity start it.
            secureViewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            secureViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            secureViewerIntent.putExtra("com.zalrenex.maas360.android.secureviewer.CALLING_PACKAGE_NAME", context.getPackageName());
            return secureViewerIntent;
        }
        return null;
    }

    /**
     * Copies the policy into the flags that the isMdm* getters read. A null policy leaves every
     * flag and the whitelist unchanged.
     */
    @Override
    public void setPolicy(MaaS360Policy policy) {
        AppLogger.info(this.context.getString(R.string.mdm_policy_update, getAppLabel()));
        if (AppLogger.isLoggable(AppLogger.fineLevel)) {
            AppLogger.traceEntry("onPolicyChange %s", describeObject(policy));
        }
        if (policy != null) {
            allowedFileTypes = policy.getWhiteListedApps();

            policyFlagY = policy.isCopyPasteAllowed();
            policyFlagZ = policy.isSaveAsAllowed();
            policyFlagA = policy.isSaveAsAllowed();
            policyFlagB = policy.isPrintAllowed();
            // The policy reports restrictions while the flags store permissions, so each restrict
            // value is inverted: restrictImport true gives policyFlagC false.
            policyFlagC = policy.isRestrictImport() ? false : true;
            policyFlagD = policy.isRestrictFromCamera() ? false : true;
            policyFlagE = policy.isRestrictFromGallery() ? false : true;

            policyFlagF = policy.isRestrictFromSDCard() ? false : true;

            FeatureState state = policy.getAllowScreenshot();
            // Screenshots stay allowed when the policy leaves the feature state unset; any
            // non-null state other than ENABLED disallows them.
            policyFlagG = (state != null) ? state.equals(FeatureState.ENABLED) : true;

            // Only a non-null policy is dumped, to mdm_policy.txt.
            writeMdmStateFile("policy", policy);
        }
    }

    /**
     * Hands the URI to the SDK's editor; any reflection or SDK failure counts as false.
     */
    @Override
    public boolean editDocument(Context context, Uri uri) {
        AppLogger.fine("editDocument %s", uri);
        try {

            return (Boolean)this.invokeSdkWithArgs("editDocument", new Class[]{Context.class, Uri.class}, context, uri);
        } catch(Exception ex) {
            AppLogger.fine(ex);
            return false;
        }
    }

    /**
     * Editable types are Office documents, PDF, plain text and CSV. An extension the platform
     * cannot map gives a null MIME type, which is not in the list, so the answer is false.
     */
    @Override
    public boolean canSecureEditorEditFileType(String extension) {
        List<String> documentTypes = Arrays.asList(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/msword", "application/vnd.ms-excel", "application/vnd.ms-powerpoint",
                "application/pdf", "application/x-pdf",
                "text/plain",
                "text/comma-separated-values");
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        if (extension != null) {
            return documentTypes.contains(mime.getMimeTypeFromExtension(extension.toLowerCase(Locale.US)));
        }
        return false;
    }

    @Override
    public boolean canSecureViewerOpenFileType(String extension) {
        // Rebuilt into a HashSet on every call.
        Set<String> fileTypes = new HashSet<String>(Arrays.asList(SUPPORTED_APPS_TYPES));
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        if (extension != null) {
            return fileTypes.contains(mime.getMimeTypeFromExtension(extension.toLowerCase(Locale.US)));
        }
        return false;
    }

    /**
     * Serialises an object for logging; any Throwable, including a Gson failure, falls back to
     * String.valueOf.
     */
    public String describeObject(Object object) {
        try {
            return new String(serialize(object), "UTF-8");
        } catch (Throwable ex) {
            AppLogger.fine(ex);
            return String.valueOf(object);
        }
    }

    /**
     * Overwrites mdm_<name>.txt in the log directory with the output of serialize; the name
     * policy, for example, writes mdm_policy.txt. Failures are logged and swallowed, and the
     * stream is closed in finally even after a failed write. Nothing is written once
     * reportFileAvailable is false or when no directory is known.
     */
    public void writeMdmStateFile(String name, Object obj) {
        if (this.reportFileAvailable) {
            File f = getLogDirectory();
            if (f != null) {
                FileOutputStream fos = null;
                try {
                    f = new File(f, "mdm_" + name + ".txt");
                    // A failed delete is only logged, and FileOutputStream truncates the existing
                    // file anyway.
                    if ((f.exists()) && (!f.delete())) {
                        AppLogger.fine("failed to delete %s", f);
                    }
                    fos = new FileOutputStream(f);
                    fos.write(serialize(obj));
                } catch (Throwable t) {
                    AppLogger.fine(t);
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ioe) {
                            // don't worry about close failures
                        }
                    }
                }
            }
        }
    }

    public Object invokeSdkWithArgs(String methodName, Class[] argTypes, Object... args) throws Exception {
        return Class.forName(sdkClassName).getMethod(methodName, argTypes).invoke(null, args);
    }

    /**
     * true writes the marker; false removes the key instead of storing false, which isWiped also
     * reads as not wiped.
     */
    public void setWiped(boolean wiped) {
        SharedPreferences prefs = this.getPreferences();
        if (wiped) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("wiped", true);
            edit.commit();
        } else {
            prefs.edit().remove("wiped").commit();
        }
    }

    /**
     * AppUtils masks sensitive values in a Bundle before its toString is used. Other objects
     * become pretty-printed JSON through Gson, and null becomes the bytes of "null". Bytes use the
     * platform default charset.
     */
    public byte[] serialize(Object obj) {
        if (obj == null) {
            return "null".getBytes();
        }
        if (obj instanceof Bundle) {
            Bundle bundle = AppUtils.maskSensitive((Bundle) obj);
            return bundle.toString().getBytes();
        } else {
            GsonBuilder ser = new GsonBuilder();
            ser.setPrettyPrinting();
            String chars = ser.create().toJson(obj);
            return chars.getBytes();
        }
    }

    /**
     * Static SDK call with no arguments. Callers cast the result, so a null from a boolean query
     * throws on unboxing and ends up in the caller's catch.
     */
    public Object invokeSdk(String methodName) throws Exception {
        return Class.forName(sdkClassName).getMethod(methodName).invoke(null);
    }

    public Object invokeAppUtils(String methodName, Class[] argTypes, Object... args) throws Exception {
        return Class.forName(appUtilsClassName).getMethod(methodName, argTypes).invoke(null, args);
    }

    /**
     * When a wipe is enforced, the app is blocked with a message chosen by reason and then wiped
     * with the marker set. When the wipe is lifted, clearBlock removes both the block and the
     * marker. A reason with no case, or a null reason, blocks with a null message and leaves MDM's
     * disabledMessage as it was.
     */
    @Override
    public void setSelectiveWipeStatus(MaaS360SelectiveWipeStatus status) {
        AppLogger.traceEntry("onSelectiveWipeStatusChange: isSelectiveWipeEnforced=%b", status.isSelectiveWipeEnforced());
        if (status.isSelectiveWipeEnforced()) {
            BlockReason reason = status.getReason();
            String errorMessage = null;
            if (reason != null) {
                switch (reason) {
                    case ADMIN_ACTION:
                        errorMessage = context.getString(R.string.access_blocked_admin_action);
                        break;

                    // Both out-of-compliance reasons share one message.
                    case MDM_OOC:
                        errorMessage = context.getString(R.string.access_blocked_ooc);
                        break;

                    case PERSONA_OOC:
                        errorMessage = context.getString(R.string.access_blocked_ooc);
                        break;

                    case TIMEBOMB:
                        errorMessage = context.getString(R.string.access_blocked_timebomb);
                        break;

                    case WRONG_PIN:
                        errorMessage = context.getString(R.string.access_blocked_wrong_pin);
                        break;
                    case AUTH_FAILED:
                        errorMessage = context.getString(R.string.access_blocked_auth_failed);
                        break;

                    case DEACTIVATED_MAAS:
                        errorMessage = context.getString(R.string.access_blocked_maas_deactivated);
                        break;

                    case INVALID_SDK_VERSION:
                        errorMessage = context.getString(R.string.access_blocked_invalid_sdk_version);
                        break;

                    case MAAS_NOT_INSTALLED:
                        errorMessage = context.getString(R.string.access_blocked_maas_not_installed);
                        break;

                    case SHARED_DEVICE_SIGNED_OUT:
                        errorMessage = context.getString(R.string.access_blocked_shared_device_signed_out);
                        break;

                    case UNSUPPORTED_MAAS_VERSION:
                        errorMessage = context.getString(R.string.incompatible_MDM_Version, getAppLabel());
                        break;
                }
                if (errorMessage != null) {
                    AppLogger.fine("Selective wipe reason is %s ", errorMessage);
                    MDM.instance().disabledMessage = errorMessage;
                }
            }
            this.blockPackage(errorMessage);
            this.wipeAppDataNow();
        } else {
            this.clearBlock();
        }
    }

    /**
     * Like the user, context, gateway and identity callbacks below, this only logs the payload and
     * dumps a non-null one to its own state file; no provider state changes.
     */
    @Override
    public void setDeviceSecurityInfo(MaaS360DeviceSecurityInfo info) {
        if (AppLogger.isLoggable(AppLogger.fineLevel)) {
            AppLogger.fine("Maas360.onDeviceSecurityInfoChange %s", describeObject(info));
        }
        if (info != null) {
            writeMdmStateFile("deviceSecurityInfo", info);
        }
    }

    @Override
    public void setEnterpriseGatewayState(ConnectionState newState) {
        AppLogger.fine("Maas360.onEnterpriseGatewayStateUpdated %s", newState);
        if (newState != null) {
            writeMdmStateFile("enterpriseGatewayState", newState);
        }

    }

    @Override
    public void setUserInfo(MaaS360UserInfo userInfo) {
        if (AppLogger.isLoggable(AppLogger.fineLevel)) {
            AppLogger.fine("Maas360.onUserInfoChange %s", describeObject(userInfo));
        }
        if (userInfo != null) {
            writeMdmStateFile("userInfo", userInfo);
        }
    }

    /**
     * Parses the pushed payload as properties into a Bundle, passes it to the MDM layer, then
     * dumps it with sensitive values masked. A null, empty or unreadable payload is dropped before
     * anything is passed on.
     */
    @Override
    public void setAppConfig(MaaS360AppConfig appConfig) {
        if (appConfig == null) {
            AppLogger.fine("config is null");
            return;
        }
        byte[] rawConfig = appConfig.getConfigPayload();
        if (rawConfig == null || rawConfig.length <= 0) {
            AppLogger.fine("config is empty");
            return;
        }
        Bundle bundle;
        try {
            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(rawConfig));
            bundle = new Bundle();
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                bundle.putString((String)entry.getKey(), (String)entry.getValue());
            }
        } catch (IOException ex) {
            AppLogger.fine(ex);
            return;
        }
        if (AppLogger.isLoggable(AppLogger.fineLevel)) {
            AppLogger.fine("Maas360.onAppConfigUpdate %s", describeObject(bundle));
        }
        MDM.instance().handleConfig(this.context, bundle);
        writeMdmStateFile("appConfig", bundle);
    }

    @Override
    public void setContext(MaaS360Context context) {
        if (AppLogger.isLoggable(AppLogger.fineLevel)) {
            AppLogger.fine("Maas360.onContextChange", describeObject(context));
        }
        if (context != null) {
            writeMdmStateFile("context", context);
        }
    }

    @Override
    public void setDeviceIdentityAttributes(MaaS360DeviceIdentityAttributes info) {
        if (AppLogger.isLoggable(AppLogger.fineLevel)) {
            AppLogger.fine("Maas360.onDeviceIdentityAttributesChange %s", describeObject(info));
        }
        if (info != null) {
            writeMdmStateFile("deviceIdentityAttributes", info);
        }
    }

    /**
     * Stores the inverse of the lock as allowAccess, which shouldPromptUser returns to callers
     * without an activity, and tells the MDM layer.
     */
    @Override
    public void setContainerLocked(boolean locked) {
        AppLogger.traceEntry("onContainerLockUpdate: isLocked = %b", locked);

        allowAccess = !locked;
        MDM.instance().handleAllowAccessChanged(context, allowAccess);
    }

    /**
     * Creates both clipboard managers together when either is missing and wires this object in as
     * the copy-and-paste checker. It then returns the manager that matches the requested service
     * id, either the standard clipboard service or "clipboardEx"; any other id gets null. Without
     * DLP settings, or when the standard clipboard service cannot be found, it returns null.
     */
    @Override
    public java.lang.Object getCustomClipboardManager(String clipboardServiceId, Context context, ClipboardManager clipboardManager,  Object mSamsungClipboardManager) {
        if (isSdkUnavailable()) {

            return null;
        }

        if (CustomClipboardManager.getInstance() == null || SamsungClipboardManager.getInstance() == null) {
            try {
                CustomClipboardManager.setInstance(new CustomClipboardManager(context, clipboardManager));
            } catch (android.os.ServiceManager.ServiceNotFoundException ex) {
                AppLogger.fine(ex);
                return null;
            }
            CustomClipboardManager.setCopyPasteRestrictChecker(this);
            SamsungClipboardManager.setInstance(new SamsungClipboardManager(context, null, (ClipboardExManager)mSamsungClipboardManager));
        }


        if (clipboardServiceId.equals(Context.CLIPBOARD_SERVICE) ) {
            return CustomClipboardManager.getInstance();


        }
        else if (clipboardServiceId.equals("clipboardEx")) {
            return SamsungClipboardManager.getInstance();

        }
        return null;
    }

    /**
     * These callbacks are no-ops or fixed answers: this provider shows no prompts, ignores
     * versions and never reports a time bomb or a required passcode.
     */
    @Override
    public void setPromptResponse(BlockReason reason) {
    }

    @Override
    public void handleVersion(int version) {
    }

    @Override
    public boolean isTimeBombExpired() {
        return false;
    }

    @Override
    public boolean isPasscodeRequired() {
        return false;
    }

    /**
     * Calls the SDK's static initSDK with exactly matching parameter types. If the SDK throws
     * anything other than UnsupportedOperationException and the app was never managed, that counts
     * as a null status, which tears the provider down and reports initComplete. Other failures,
     * such as a missing SDK class, are only logged and leave activationState at 1.
     */
    public void initSdk(Application context, String appId, String appName, ConfigUpdateListener updateListener,
                           StatusProvider statusProvider, BlockingNotification blockingNotification, int flags) {

        Class[] interfaces = new Class[]{Application.class, String.class, String.class, ConfigUpdateListener.class,
                StatusProvider.class, BlockingNotification.class, int.class};

        try {
            invokeSdkWithArgs("initSDK", interfaces, context, appId, appName, updateListener, statusProvider, blockingNotification, flags);

        } catch (InvocationTargetException ex) {
            AppLogger.fine(ex);

            if (!(ex.getTargetException() instanceof UnsupportedOperationException) && !wasManaged())
                setConnection((MaasStatus) null, (String) null);
        } catch (Exception ex) {
            AppLogger.fine(ex);
        }


    }

    /**
     * REMOVED_MDM_CONTROL tears the provider down, lifts any block, stops block handling and wipes
     * without setting the marker. CONTAINER_BLOCKED only blocks, with no message, and other
     * reasons are ignored; reason must be non-null.
     */
    @Override
    public void setGatewayCommand(RemovalReason reason) {
        AppLogger.traceEntry("onMaaSDeactivated", reason);

        if (reason.equals(RemovalReason.REMOVED_MDM_CONTROL)) {
            AppLogger.fine("Wiping application data because MDM control was removed");
            tearDownProvider();
            if (isBlocked()) {
                clearBlock();
            }
            BlockHandler.getInstance().unregister(this);
            wipeAppData(false);
        } else if (reason.equals(RemovalReason.CONTAINER_BLOCKED)) {
            blockPackage(null);
        }

    }


    /**
     * Main handler for activation outcomes. A null status (from initSdk) drops everything.
     * Connection, unknown and authentication failures retry, except an authentication failure
     * whose reason is APP_NOT_WHITE_LISTED. Not-initialized and not-operational keep the cached
     * provider while blocked and retrying, container-blocked and success go through onInitialized,
     * and an invalid SDK version blocks and waits for a control package update; anything else
     * tears down. The retry and not-initialized paths return without initComplete; the rest report
     * it at the end.
     */
    @Override
    public void setConnection(MaasStatus status, String reason){
        AppLogger.traceEntry("onActivationFailed %s with reason: %s", status, reason);

        // Computed for every status; reading the resources needs the context that initialize sets.
        String blockReason = getBlockMessage2( reason );

        if (status == null) {
            if (isBlocked())
                clearBlock();

            tearDownProvider();

            if (hasCachedInstance()) {
                MDM.instance().removeProvider(getCachedProvider());
            }
            BlockHandler.getInstance().unregister(this);

        } else if (status.equals(MaasStatus.UNABLE_TO_CONNECT_MAAS) ||
                status.equals(MaasStatus.UNKNOWN_ERROR) ||
                (status.equals(MaasStatus.AUTHENTICATION_FAILED)
                        && !"APP_NOT_WHITE_LISTED".equals(reason))) {
            // Transient failures leave providers and blocks as they are, and this path reports no
            // initComplete.
            scheduleRetry();
            return;
        } else if (status.equals(MaasStatus.MAAS_NOT_INITIALIZED)
                || status.equals(MaasStatus.MAAS_NOT_OPERATIONAL)) {

            // Keeps a late report from downgrading a live activation.
            if (activationState == 3) {
                AppLogger.fine("Ignoring onActivationFailed for %s since we are already activated", status);
                return;

            }

            // Makes sure the cached provider is both persisted and registered, so the app runs
            // from cached state, but blocked, while retries continue.
            if (!hasCachedInstance()) {
                cacheInstance();
            }
            MDM.instance().addProvider(getCachedProvider());
            blockPackage(blockReason);
            scheduleRetry();
            return;
        } else if (status.equals(MaasStatus.MAAS_CONTAINER_BLOCKED)) {
            // Blocks first so onInitialized keeps the block and publishes its message, then wipes
            // with the marker set.
            blockPackage(blockReason);
            onInitialized();

            wipeAppDataNow();
        } else if (status.equals(MaasStatus.AUTHENTICATION_SUCCESSFUL)) {
            onInitialized();
        } else if (status.equals(MaasStatus.INVALID_SDK_VERSION)) {
            // Blocks with the control app's label and drops the live registration, but keeps the
            // cached provider. The install watcher then triggers a retry once a control package is
            // installed or updated.
            blockPackage(context.getString(R.string.incompatible_MDM_Version, getAppLabel()));
            tearDownProvider();
            cacheInstance();
            MDM.instance().addProvider(getCachedProvider());
            registerPackageReceiver();
        } else {
            // Remaining statuses, such as MAAS_NOT_INSTALLED and MAAS_NOT_ENROLLED, leave the app
            // unmanaged, with any block lifted and the providers removed.
            if (isBlocked())
                clearBlock();
            tearDownProvider();

            // Starts watching for a control app install unless a receiver is already registered.
            if (status.equals(MaasStatus.MAAS_NOT_INSTALLED)
                    && (packageReceiver == null)) {

                registerPackageReceiver();

            }
            // These two still schedule a retry after teardown.
            if (status.equals(MaasStatus.MAAS_NOT_ENROLLED)
                    || "APP_NOT_WHITE_LISTED".equals(reason)) {
                scheduleRetry();

            }
            // Leaving managed mode wipes data stored while managed; the flag is removed first, so
            // this runs only once.
            if (wasManaged()) {

                removeManagedFlag();
                wipeAppData(false);
            }

            if (hasCachedInstance()) {
                MDM.instance().removeProvider(getCachedProvider());
            }
            BlockHandler.getInstance().unregister(this);
        }
        MDM.instance().initComplete(this);

    }

    /**
     * Maps the SDK's reason string to a user message. An empty or null reason gets the no-reason
     * text, and an unrecognised reason is embedded in a generic failure message; for example, FOO
     * gives unknown_failure formatted with FOO.
     */
    public String getBlockMessage2(String reason) {
        String blockMessage;
        if (TextUtils.isEmpty(reason)) {
            blockMessage = context.getString(R.string.unknown_failure_no_reason);
        } else if (reason.equals("ADMIN_ACTION")
                || reason.equals("MAAS_CONTAINER_BLOCKED")) {
            blockMessage = context.getString(R.string.access_blocked_admin_action);
        } else if (reason.equals("MDM_OOC")
                || reason.equals("PERSONA_OOC")) {
            blockMessage = context.getString(R.string.access_blocked_ooc);
        } else if (reason.equals("WORKPLACE_SDK_NOT_ENABLED")) {
            blockMessage = context.getString(R.string.access_blocked_workplace_sdk_needed);
        } else if (reason.equals("UNABLE_TO_CONNECT")) {
            blockMessage = context.getString(R.string.unable_to_connect);
        } else if (reason.equals("TIMEBOMB")) {
            blockMessage = context.getString(R.string.access_blocked_timebomb);
        } else if (reason.equals("WRONG_PIN")) {
            blockMessage = context.getString(R.string.access_blocked_wrong_pin);
        } else if (reason.equals("AUTH_FAILED")) {
            blockMessage = context.getString(R.string.access_blocked_auth_failed);
        } else if (reason.equals("DEACTIVATED_MAAS")) {
            blockMessage = context.getString(R.string.access_blocked_maas_deactivated);
        } else if (reason.equals("INVALID_SDK_VERSION")) {
            blockMessage = context.getString(R.string.access_blocked_invalid_sdk_version);
        } else if (reason.equals("MAAS_NOT_INSTALLED")) {
            blockMessage = context.getString(R.string.access_blocked_maas_not_installed);
        } else if (reason.equals("SHARED_DEVICE_SIGNED_OUT")) {
            blockMessage = context.getString(R.string.access_blocked_shared_device_signed_out);
        } else if (reason.equals("UNSUPPORTED_MAAS_VERSION")) {
            blockMessage = context.getString(R.string.incompatible_MDM_Version, getAppLabel());
        } else if (reason.equals("MAAS_NOT_OPERATIONAL")) {
            blockMessage = context.getString(R.string.mdm_not_operational, getAppLabel());
        } else {
            blockMessage = context.getString(R.string.unknown_failure, reason);
        }
        return blockMessage;
    }

    /**
     * One delayed activation attempt: it sleeps, then calls initialize with the stored
     * application. An interrupt only cuts the wait short, and initialize still runs. When
     * application is null, initialize returns without contacting the SDK.
     */
    public class RetryThread extends Thread {

        public int delayMillis = 0;

        public RetryThread(int delayMillis) {
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            try {
                sleep((long)this.delayMillis);
            } catch (InterruptedException e) {
            }

            initialize(application);
        }
    }
}

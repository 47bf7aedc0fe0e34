/*
 * Connects the host app to a device-management control app through a bound service and keeps one
 * shared instance holding the policy, device, configuration and user state that arrives through
 * its setters. initialize checks its arguments and builds the instance. The constructor finds the
 * installed control app, sets up DLP settings and file logging, optionally starts analytics,
 * tracks started activities, and sends the first InitSdkCommand through connectToMaasService. Bind
 * failures and auth failures go through onAuthFailed and handleAuthRetry, which either post
 * another connect attempt on the main-thread handler or report the status to the
 * ConfigUpdateListener. The fields containerLocked, ssoCheckInProgress and lastSsoCheckTime decide
 * when a CheckSsoCommand is sent and when the SSO_CHECK_COMPLETE broadcast goes out, while wipeSdk
 * and deactivate tear down the gateway, app data and keys.
 */
package sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrenex.maas360.android.app.analytics.sdk.external.MaaS360AnalyticsSDK;
import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDKUtils;
import com.zalrenex.maas360.android.dlpsdk.encrypt.SDKKeyManager;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360IPCEncryptionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SupportInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.exception.MaaS360SDKEnterpriseGatewayNotEnabledException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKInitializationException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;
import com.zalrenex.maas360sdk.util.MaaS360LogControllerUtils;

import dlp.restrict.BlockingNotification;
import dlp.restrict.DlpSettings;
import sdk.state.BlockReason;
import sdk.state.InterAppSecretStore;
import sdk.state.IpcCryptoUtils;
import sdk.state.MaasStatus;
import app.logging.AppLogger;
import app.maas.binding.CheckSsoCommand;
import app.maas.binding.InitSdkCommand;
import app.maas.binding.MaasServiceConnection;
import app.maas.binding.PinExpiryNotice;
import app.maas.binding.PinPrompt;
import app.gateway.GatewayProxy;
import app.gateway.WebViewObserver;
import e.a.b.listener.ConfigUpdateListener;
import e.a.b.listener.StatusProvider;
import e.a.b.config.AppConfigReceiver;
import e.a.b.config.AppPolicyListener;

import java.io.File;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The static fields (instance, activityStack, retryTask, sdkMode, logLevel) belong to the class,
 * not to one instance, so they keep their values when initialize replaces the instance.
 */
public class SdkManager {

    /**
     * Volatile so isActivated can read it without holding the class lock. Only activate sets it to
     * true; onAuthFailed, deactivate and onNotOperational clear it.
     */
    public volatile boolean activated = false;
    public final Application application;
    public final ConfigUpdateListener authCallback;
    public final String appId;
    public final String appKey;
    public GatewayProxy enterpriseGateway;
    /**
     * Raw Stack of activities ordered by most recent start, maintained by the lifecycle callbacks
     * in the constructor; getCurrentActivity reads its top.
     */
    public static Stack activityStack = new Stack();
    /**
     * Written inside the synchronized initialize and read without locking by isActivated, which is
     * why it is volatile.
     */
    public static volatile SdkManager instance = null;
    public MaaS360Policy policy;
    public MaaS360Context maasContext;
    public MaaS360SelectiveWipeStatus selectiveWipeStatus;
    public AppPolicyListener deviceState;
    public MaaS360DeviceSecurityInfo securityInfo;
    public MaaS360DeviceNetworkState networkState;
    public MaaS360DeviceIdentityAttributes identityAttributes;
    public MaaS360AppConfig appConfig;
    public MaaS360IPCEncryptionInfo encryptionInfo;
    public MaaS360SupportInfo supportInfo;
    public boolean containerLocked;
    /**
     * -111111 is the mode every initialize overload passes when the caller gives none; each
     * constructor call overwrites this static, so the most recently built instance decides it.
     */
    public static int sdkMode = -111111;
    public MaaS360CertPinningInfo certPinningInfo;
    public MaaS360UserInfo userInfo;
    /**
     * True while an SSO check is outstanding, which stops checkSso from sending another;
     * setLastSsoCheckTime and onContainerLockChanged clear it.
     */
    public boolean ssoCheckInProgress;
    /**
     * Time in epoch milliseconds of the last SSO check, compared in isSsoCheckDue; 0 means a check
     * is due, and onActivityPaused resets it to 0.
     */
    public AtomicLong lastSsoCheckTime = new AtomicLong(0);
    public boolean analyticsEnabled = false;
    public final BlockingNotification serviceConfig;
    public final PackageInfo maasPackageInfo;
    public final StatusProvider containerPolicy;
    public static final String TAG = "a";

    /*
     * This variable is used to hold the logLevel
     * */
    public static int logLevel = 0;
    /**
     * Bound to the main looper, so retry runnables posted here run on the UI thread whatever
     * thread scheduled them.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One runnable shared by all scheduled activation retries; it is null until
     * scheduleActivationRetry first runs, and cancelRetry never clears it.
     */
    public static Runnable retryTask = null;
    public AppConfigReceiver appConfigProvider;
    public boolean analyticsRequested;
    /**
     * Counts retries scheduled by handleAuthRetry; activate resets it, and handleAuthRetry resets
     * it after the fifth retry.
     */
    public int retryCount = 0;

    public SdkManager(Application app, String appId, String appKey,
                       ConfigUpdateListener listener, StatusProvider containerPolicy, BlockingNotification config, AppConfigReceiver appConfigProvider, int sdkMode, boolean isAnalyticsRequested) {
        AppLogger.logDebug(TAG, "Initializing MaaS360 SDK");
        this.application = app;
        this.containerPolicy = containerPolicy;
        this.serviceConfig = config;
        // findMaasPackageInfo uses application, so this must come after that assignment, and
        // getMaasPackageId on the next line reads this field.
        maasPackageInfo = findMaasPackageInfo();
        // The new DlpSettings is not stored here; later calls reach settings through
        // DlpSettings.getDefaultInstance().
        new DlpSettings(app, containerPolicy, config, getMaasPackageId());
        this.appId = appId;
        this.appKey = appKey;
        this.authCallback = listener;
        this.appConfigProvider = appConfigProvider;
        this.sdkMode = sdkMode;
        this.analyticsRequested = isAnalyticsRequested;

        // The logger name is the app label, or the package name if the label is empty, plus a
        // fixed suffix; a label "Notes" gives "Notes:MaaS360SDK".
        String appName = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
        if (TextUtils.isEmpty(appName)) {
            appName = app.getPackageName();
        }
        appName += ":MaaS360SDK";
        AppLogger.setLoggerName(appName);

        // initialize AppLogger
        int maasVersionCode = 0;
        if (maasPackageInfo != null) {
            maasVersionCode = maasPackageInfo.versionCode;
        }
        // The log directory sits beside the files directory, not inside it: a files dir of
        // ".../app/files" gives ".../app/logs/". mkdirs also creates missing parents, and its
        // result is not checked.
        String logDir = app.getFilesDir().getParentFile().getAbsolutePath() + File.separator + "logs" + File.separator;
        (new File(logDir)).mkdirs();
        MaaS360LogControllerUtils.checkForLogEncryption(maasPackageInfo, application);
        MaaS360LogControllerUtils.resetLogFilePermissions(maasVersionCode, logDir, app);
        AppLogger.startFileLogging(logDir + "MaaS360SDK.log", logDir + "MaaS360SDK_X.log", logDir + "MaaS360SDK_upgrade.log", logDir + "MaaS360SDK_data_logs.log");

        // Initialize Analytics SDK
        if (analyticsRequested && isAnalyticsAvailable()) {
            MaaS360AnalyticsSDK.initializeWithWorkplace(this.application, appId, appKey);
        }

        // register this callback to find activity stack
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            public void onActivityDestroyed(Activity activity) {

            }

            public void onActivityPaused(Activity activity) {
                // Pausing any activity makes the next SSO check due, because isSsoCheckDue
                // compares against 0.
                lastSsoCheckTime.set(0);

            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            public void onActivityStarted(Activity activity) {
                AppLogger.logDebug(TAG, "activity started : ", activity.toString());
                // Removing before pushing keeps each activity in the stack once and moves a
                // restarted one to the top.
                SdkManager.activityStack.remove(activity);
                SdkManager.activityStack.push(activity);

            }

            public void onActivityStopped(Activity activity) {
                AppLogger.logDebug(TAG, "activity stopped : ", activity.toString());
                // Only stopping removes an activity, so one that is paused but still started stays
                // in the stack.
                SdkManager.activityStack.remove(activity);
            }
        });
        // The first activation attempt starts during construction; its outcome arrives through the
        // connection callbacks or through handleAuthRetry on failure.
        connectToMaasService(new InitSdkCommand());
    }

    /**
     * Unlike getInstance, this never throws: it returns false when initialize has not run or
     * activate has not yet been called.
     */
    public static boolean isActivated() {
        return instance != null && instance.activated;
    }

    /**
     * Removes any pending post of the runnable but keeps the object, so scheduleActivationRetry
     * can post it again.
     */
    public static void cancelRetry() {
        if (retryTask != null) {
            mainHandler.removeCallbacks(retryTask);
        }
    }

    /**
     * Passing ignoreActivation true returns an instance that is initialized but not yet activated;
     * a missing instance always throws.
     */
    public static synchronized SdkManager getInstance(boolean ignoreActivation) throws MaaS360SDKNotActivatedException {
        if (instance == null) {
            AppLogger.logInfo(TAG, "SDK not intialized");
            throw new MaaS360SDKNotActivatedException();
        }

        if ((!ignoreActivation) && (!instance.activated)) {
            AppLogger.logInfo(TAG, "SDK instance not activated");
            throw new MaaS360SDKNotActivatedException();
        }
        return instance;
    }

    /**
     * Every shorter overload feeds the nine-argument version; omitted values become a null config
     * provider, mode -111111 and analytics off.
     */
    public static synchronized void initialize(Application application, String appId, String appKey,
                                                  ConfigUpdateListener listener, StatusProvider containerPolicy, BlockingNotification config)
            throws MaaS360SDKInitializationException {

        initialize(application, appId, appKey, listener, containerPolicy, config, null);
    }

    public static synchronized void initialize(Application application, String appId, String appKey,
                                                  ConfigUpdateListener listener, StatusProvider containerPolicy, BlockingNotification config, AppConfigReceiver appConfigProvider)
            throws MaaS360SDKInitializationException {

        int sdkMode = -111111;
        boolean isAnalyticsRequested = false;

        initialize(application, appId, appKey, listener, containerPolicy, config, appConfigProvider, sdkMode, isAnalyticsRequested);
    }

    public static synchronized void initialize(Application application, String appId, String appKey,
                                                  ConfigUpdateListener listener, StatusProvider containerPolicy, BlockingNotification config,
                                                  int sdkMode) throws MaaS360SDKInitializationException {
        initialize(application, appId, appKey, listener, containerPolicy, config, null, sdkMode, false);
    }

    public static synchronized void initialize(Application application, String appId, String appKey,
                                                  ConfigUpdateListener listener, StatusProvider containerPolicy, BlockingNotification config,
                                                  boolean isAnalyticsRequested) throws MaaS360SDKInitializationException {
        initialize(application, appId, appKey, listener, containerPolicy, config, null, -111111, isAnalyticsRequested);
    }

    public static synchronized void initialize(Application application, String appId, String appKey,
                                                  ConfigUpdateListener listener, StatusProvider containerPolicy, BlockingNotification config,
                                                  int sdkMode, boolean isAnalyticsRequested) throws MaaS360SDKInitializationException {
        initialize(application, appId, appKey, listener, containerPolicy, config, null, sdkMode, isAnalyticsRequested);
    }

    /**
     * Only an activated instance blocks this; an inactive one is replaced, which is what
     * reactivate depends on. The lifecycle registration runs before the argument check, so it
     * happens even when the arguments are rejected.
     */
    public static synchronized void initialize(Application application, String appId, String appKey,
                                                  ConfigUpdateListener listener, StatusProvider containerPolicy, BlockingNotification config,
                                                  AppConfigReceiver appConfigProvider, int sdkMode, boolean isAnalyticsRequested) throws MaaS360SDKInitializationException {
        if (instance != null && instance.activated) {
            AppLogger.logError(TAG, "Attempt to initialize an already initialized SDK.");
            throw new MaaS360SDKInitializationException("SDK already initialized");
        }
        MaaS360AppUtils.registerActivityLifeCycleCallbacks(application);
        if (application == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || listener == null) {
            throw new MaaS360SDKInitializationException("Invalid parameters");
        }
        instance = new SdkManager(application, appId, appKey, listener, containerPolicy, config, appConfigProvider, sdkMode, isAnalyticsRequested);
    }

    /**
     * The first activation is saved to preferences; handleAuthRetry reads it so that a later
     * MAAS_NOT_INSTALLED is retried instead of reported at once.
     */
    public void activate() throws MaaS360SDKNotActivatedException {
        activated = true;
        retryCount = 0;
        if (!wasActivatedOnce()) {
            saveActivatedOnce(true);
        }

        MaaS360IPCUtils.handleUpdate(null, Event.SDK_ACTIVATED);
    }

    /**
     * Builds a fresh instance through initialize with this instance's stored arguments, so the new
     * constructor sends another InitSdkCommand; it throws if the current instance is still
     * activated.
     */
    public void reactivate() throws MaaS360SDKInitializationException {
        if (application != null && appId != null && appKey != null) {
            AppLogger.logInfo(TAG, "Re-activating the SDK");
            initialize(application, appId, appKey, authCallback, containerPolicy, serviceConfig, appConfigProvider, sdkMode, analyticsRequested);
        } else {
            AppLogger.logWarn(TAG, "Data not available for automatic initializaion of SDK after Maas app prompt");
        }
    }

    /**
     * Does nothing but log unless the control app was found and a non-empty shared secret is
     * stored for its package; otherwise it sends a PinExpiryNotice.
     */
    public final void connectToMaas() {
        if (maasPackageInfo == null) {
            AppLogger.logWarn(TAG, "MaaS app not installed");
        } else {
            String key = InterAppSecretStore.getKey(getApplicationContext(), maasPackageInfo.packageName);
            if (TextUtils.isEmpty(key)) {
                AppLogger.logWarn(TAG, "Shared secret not found for app: " + maasPackageInfo);
            } else {
                connectToMaasService(new PinExpiryNotice());
            }
        }
    }

    /**
     * The gateway is disconnected whenever it exists and is active. App data is wiped only when
     * containerPolicy.isEnabled() is true, and in that case the saved activation flag is also
     * cleared.
     */
    public void wipeSdk(BlockReason reason) {
        AppLogger.logInfo(TAG, "Wiping SDK");
        if (enterpriseGateway != null && enterpriseGateway.isActive()) {
            AppLogger.logDebug(TAG, "Disconnecting Enterprise gateway");
            try {
                enterpriseGateway.disconnect();
            } catch (MaaS360SDKEnterpriseGatewayNotEnabledException e) {
            }
        }

        // only delete app data if SDK does auto enforcement

        if (containerPolicy.isEnabled()) {
            AppLogger.logInfo(TAG, "Wiping App data");
            //clear Activation variable from shared preference
            saveActivatedOnce(false);
            //perform wipe data required before deactivate
            MaaS360DLPSDKUtils.wipeAppData(application);
            // The listener receives the block reason only after the data has been wiped.
            authCallback.setPromptResponse(reason);
        } else {
            AppLogger.logInfo(TAG, "Selective wipe not auto-enforced, skip wipe data.");
        }
    }

    /**
     * Records when an SSO check finished and clears the in-progress flag in one step, so checkSso
     * can run again once the 5000 ms window has passed.
     */
    public void setLastSsoCheckTime(long time) {
        lastSsoCheckTime.set(time);
        ssoCheckInProgress = false;
    }

    public void setSsoCheckInProgress(boolean inProgress) {
        ssoCheckInProgress = inProgress;
    }

    /**
     * commit writes synchronously, so a wasActivatedOnce call straight afterwards sees the new
     * value.
     */
    public final void saveActivatedOnce(boolean isActivated) {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.zalrenex.maas360sdk.core.IS_SDK_ACTIVATED_PREFERENCE", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isSDKActivatedOnce", isActivated);
            editor.commit();
        }
    }

    public final boolean wasActivatedOnce() {
        boolean res = false;
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.zalrenex.maas360sdk.core.IS_SDK_ACTIVATED_PREFERENCE", Context.MODE_PRIVATE);
        if (preferences != null) {
            res = preferences.getBoolean("isSDKActivatedOnce", false);
        }
        return res;
    }

    /**
     * Returns null whenever no AppConfigReceiver was given, which is the case for the overloads
     * that do not take one.
     */
    public MaaS360BrowserAppConfig getBrowserConfig() {
        if (appConfigProvider != null) {
            return appConfigProvider.getBrowserAppConfig();
        }
        return null;
    }

    public MaaS360Context getMaasContext() {
        return maasContext;
    }

    public String getAppId() {
        return appId;
    }

    public MaaS360DeviceIdentityAttributes getIdentityAttributes() {
        return identityAttributes;
    }

    public MaaS360DeviceNetworkState getNetworkState() {
        return networkState;
    }

    public MaaS360DeviceSecurityInfo getSecurityInfo() {
        return securityInfo;
    }

    public MaaS360DocsAppConfig getDocsConfig() {
        if (appConfigProvider != null) {
            return appConfigProvider.getDocsAppConfig();
        }
        return null;
    }

    /**
     * Created lazily under the instance lock; wipeSdk and setSelectiveWipeStatus disconnect it
     * only if it has already been created here.
     */
    public synchronized WebViewObserver getEnterpriseGateway() {
        if (enterpriseGateway == null) {
            enterpriseGateway = new GatewayProxy();
        }
        return enterpriseGateway;
    }

    public AppPolicyListener getDeviceState() {
        return deviceState;
    }

    public String getMaasPackageName() {
        if (maasPackageInfo == null) {
            return null;
        }
        return maasPackageInfo.packageName;
    }

    /**
     * Tries each ControlAppPackage name in enum order and returns the first one installed; a
     * missing package throws NameNotFoundException, which moves on to the next name, and null
     * means none is installed.
     */
    public PackageInfo findMaasPackageInfo() {
        PackageManager packageManager = application.getPackageManager();
        MaaS360AppUtils.ControlAppPackage[] vals = MaaS360AppUtils.ControlAppPackage.values();
        for (MaaS360AppUtils.ControlAppPackage val : vals) {
            try {
                return packageManager.getPackageInfo(val.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ne) {
                // not installed under this package, try the next one
            }
        }
        return null;
    }

    /**
     * Same result as getMaasPackageName: the cached package name, or null when no control app was
     * found at construction.
     */
    public String getMaasPackageId() {
        return maasPackageInfo != null ? maasPackageInfo.packageName : null;
    }

    public String getAppKey() {
        return appKey;
    }

    public ConfigUpdateListener getAuthCallback() {
        return authCallback;
    }

    public MaaS360IPCEncryptionInfo getEncryptionInfo() {
        return encryptionInfo;
    }

    public MaaS360SupportInfo getSupportInfo() {
        return supportInfo;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public int getSdkMode() {
        return sdkMode;
    }

    public String getAppPackageName() {
        return application.getPackageName();
    }

    public MaaS360Policy getPolicy() {
        return policy;
    }

    /**
     * peek on an empty Stack throws EmptyStackException, which is caught here, so an empty stack
     * yields null.
     */
    public Activity getCurrentActivity() {
        Activity currActivity = null;
        try {
            currActivity = (Activity) activityStack.peek();
        } catch (Exception e) {
            AppLogger.logError(TAG, "error getting activity : ", e.getMessage());
        }

        return currActivity;
    }

    public MaaS360AppConfig getAppConfig() {
        return appConfig;
    }

    public boolean isContainerLocked() {
        return containerLocked;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public StatusProvider getContainerPolicy() {
        return containerPolicy;
    }

    public MaaS360SelectiveWipeStatus getSelectiveWipeStatus() {
        return selectiveWipeStatus;
    }

    public MaaS360CertPinningInfo getCertPinningInfo() {
        return certPinningInfo;
    }

    public MaaS360UserInfo getUserInfo() {
        return userInfo;
    }

    public void setEncryptionInfo(MaaS360IPCEncryptionInfo encryptionInfo) {
        this.encryptionInfo = encryptionInfo;
    }

    public void setSecurityInfo(MaaS360DeviceSecurityInfo securityInfo) {
        this.securityInfo = securityInfo;
    }

    public void setNetworkState(MaaS360DeviceNetworkState networkState) {
        this.networkState = networkState;
    }

    public void setMaasContext(MaaS360Context context) {
        maasContext = context;
    }

    public void setPolicy(MaaS360Policy policy) {
        this.policy = policy;
    }

    /**
     * A null info starts the key manager with null key and IV. NoClassDefFoundError is caught so
     * that a missing encryption library only logs a warning instead of crashing.
     */
    public void initKeyManager(MaaS360IPCEncryptionInfo encryptionInfo) {
        try {
            if (encryptionInfo != null) {
                SDKKeyManager.initialize(encryptionInfo.getEncodedEncKey(), encryptionInfo.getEncodedIv());
            } else {
                SDKKeyManager.initialize(null, null);
            }
        } catch (NoClassDefFoundError ncdfe) {
            AppLogger.logWarn(TAG, "SDKKeyManager not found in dex. Some Encryption APIs will not work!!!!!!");
        }
    }

    /**
     * The first switch wipes for every status except the eleven it lists, and the second clears
     * activation for every status except the two connection ones. FORCE_AUTHENTICATION deactivates
     * without wiping, UNABLE_TO_CONNECT_MAAS does neither, and any unlisted status does both,
     * before handleAuthRetry chooses between retrying and reporting.
     */
    public void onAuthFailed(String packageName, MaasStatus maasStatus, String reason) {
        AppLogger.logInfo(TAG, "App authentication failed. Auth Status : ", maasStatus.toString(), "Failure reason: ", reason);
        switch (maasStatus) {
            case MAAS_NOT_INITIALIZED:
            case UNABLE_TO_CONNECT_MAAS:
            case UNKNOWN_ERROR:
            case INVALID_SDK_VERSION:
            case FORCE_AUTHENTICATION:
            case MAAS_NOT_OPERATIONAL:
            case DEVICE_TIME_NOT_COMPLIANT:
            case DEVICE_LOCATION_NOT_COMPLIANT:
            case APP_SIGNATURE_VALIDATION_PENDING:
            case NEED_PERMISSION:
            case SDK_ACTIVATION_BLOCKED:
                break;

            default:
                wipeSdk(BlockReason.AUTH_FAILED);
                break;
        }
        switch (maasStatus) {
            case MAAS_NOT_INITIALIZED:
            case UNABLE_TO_CONNECT_MAAS:
                break;
            default:
                activated = false;
        }
        handleAuthRetry(maasStatus, reason);
    }

    /**
     * The status must be non-null because isSelectiveWipeEnforced is called on it. An enforced
     * wipe only disconnects the gateway here; app data is wiped through wipeSdk.
     */
    public void setSelectiveWipeStatus(MaaS360SelectiveWipeStatus selectiveWipeStatus) {
        this.selectiveWipeStatus = selectiveWipeStatus;
        // Disconnect the Gateway if a selective wipe is occurred.
        if (selectiveWipeStatus.isSelectiveWipeEnforced()) {
            if (enterpriseGateway != null && enterpriseGateway.isActive()) {
                try {
                    enterpriseGateway.disconnect();
                } catch (MaaS360SDKEnterpriseGatewayNotEnabledException e) {
                }
            }
        }

    }

    public void setCertPinningInfo(MaaS360CertPinningInfo certPinningInfo) {
        this.certPinningInfo = certPinningInfo;
    }

    public void setUserInfo(MaaS360UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setIdentityAttributes(MaaS360DeviceIdentityAttributes attributes) {
        this.identityAttributes = attributes;
    }

    public void setAppConfig(MaaS360AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Like the other per-app config setters below, this is dropped silently when no
     * AppConfigReceiver was supplied.
     */
    public void setFirstPartyAppContext(MaaS360FirstPartyAppContext appContext) {
        if (appConfigProvider != null) {
            appConfigProvider.setFirstPartyAppContext(appContext);
        }
    }

    public void setPimConfig(MaaS360PIMAppConfig pimConfig) {
        if (appConfigProvider != null) {
            appConfigProvider.setPIMAppConfig(pimConfig);
        }
    }

    public void setBrowserConfig(MaaS360BrowserAppConfig browserConfig) {
        if (appConfigProvider != null) {
            appConfigProvider.setBrowserAppConfig(browserConfig);
        }
    }

    public void setDocsConfig(MaaS360DocsAppConfig docsConfig) {
        if (appConfigProvider != null) {
            appConfigProvider.setDocsAppConfig(docsConfig);
        }
    }

    public void setKioskConfig(MaaS360KioskAppConfig kioskConfig) {
        if (appConfigProvider != null) {
            appConfigProvider.setKioskAppConfig(kioskConfig);
        }
    }

    /**
     * Wipes first, then clears the keys, then the flag; a pending activation retry is not
     * cancelled here.
     */
    public void deactivate(BlockReason blockReason) {
        AppLogger.logInfo(TAG, "SDK deactivated");
        wipeSdk(blockReason);

        try {
            SDKKeyManager.cleanUp();
        } catch (NoClassDefFoundError ncdfe) {
            AppLogger.logWarn(TAG, "SDKKeyManager not found in dex. Some Encryption APIs will not work!!!!!!");
        }
        activated = false;
    }

    /**
     * Updates the shared DlpSettings instance; the final serviceConfig field keeps the value given
     * at construction.
     */
    public void setBlockingNotification(BlockingNotification config) {
        DlpSettings.getDefaultInstance().setBlockingNotification(config);
    }

    public void setAnalyticsEnabled(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    /**
     * Writes the static field, so the level applies to every instance.
     */
    public void setLogLevel(int logLevel) {
        SdkManager.logLevel = logLevel;
    }

    public void setSupportInfo(MaaS360SupportInfo info) {
        this.supportInfo = info;

    }

    public Context getApplicationContext() {
        return application;
    }

    /**
     * The runnable is created once. A later call cancels its pending post before posting it again,
     * so only one retry is pending at a time. When it runs it reconnects only if the SDK is still
     * not activated.
     */
    public final void scheduleActivationRetry(long retryTimeout) {
        if (retryTask == null) {
            retryTask = new Runnable() {
                public void run() {
                    AppLogger.logInfo(TAG, "Trying SDK activation to MaaS");
                    if (!MaaS360SDK.isSDKActivated()) {
                        connectToMaasService(new InitSdkCommand());
                    }
                }

            };
        } else {
            cancelRetry();
        }
        AppLogger.logInfo(TAG, "Scheduling SDK retry after " + retryTimeout + "ms");
        mainHandler.postDelayed(retryTask, retryTimeout);
    }

    /**
     * Checks three cases: no control app means wipe and MAAS_NOT_INSTALLED, a versionCode below
     * 600461000 means wipe and UNSUPPORTED_MAAS_VERSION, and otherwise it binds the explicit
     * service component. It returns null in every path.
     */
    public Object connectToMaasService(final MaasServiceConnection maasServiceConnection) {
        AppLogger.logDebug(TAG, "Connecting to MaaS app");
        if (maasPackageInfo == null) {
            AppLogger.logError(TAG, "MaaS app not installed");
            wipeSdk(BlockReason.MAAS_NOT_INSTALLED);
            handleAuthRetry(MaasStatus.MAAS_NOT_INSTALLED, "MAAS_NOT_INSTALLED");
            return null;
        } else if (maasPackageInfo.versionCode < 600461000) {
            AppLogger.logError(TAG, "Incompatible version of MaaS app ", maasPackageInfo.versionName);
            wipeSdk(BlockReason.UNSUPPORTED_MAAS_VERSION);
            handleAuthRetry(MaasStatus.UNSUPPORTED_MAAS_VERSION, "UNSUPPORTED_MAAS_VERSION");
            return null;
        } else {
            Intent intent = new Intent("com.zalrenex.maas360.android.control.InvokeMaaS360RemoteService");
            intent.setComponent(new ComponentName(maasPackageInfo.packageName, "com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService"));
            try {
                boolean success = false;
                // This local counter is separate from the field used by handleAuthRetry. Starting
                // at -1 with the loop condition below 3 allows up to four bind calls (at -1, 0, 1
                // and 2), and it stops at the first success.
                int retryCount = -1;
                while (success == false && retryCount < 3) {
                    success = application.bindService(intent, maasServiceConnection, Context.BIND_AUTO_CREATE);
                    retryCount++;
                }

                if (!success) {
                    AppLogger.logError(TAG, "Unable to bind service to MaaS");
                    // check if MaaS is present or not.
                    PackageInfo installInfo = findMaasPackageInfo();
                    if (installInfo == null) {
                        AppLogger.logError(TAG, "MaaS app not installed");
                        wipeSdk(BlockReason.MAAS_NOT_INSTALLED);
                        handleAuthRetry(MaasStatus.MAAS_NOT_INSTALLED, "MAAS_NOT_INSTALLED");
                    } else {
                        handleAuthRetry(MaasStatus.UNABLE_TO_CONNECT_MAAS, "UNABLE_TO_CONNECT");
                    }
                }
            } catch (SecurityException se) {
                AppLogger.logError(TAG, se, "Service connection not permitted");
                handleAuthRetry(MaasStatus.CONNECTION_NOT_PERMITTED, "CONNECTION_NOT_PERMITTED");
            }
            return null;
        }
    }

    /**
     * Uses the same control-app and shared-secret checks as connectToMaas, then sends a PinPrompt
     * carrying isSdkCheck.
     */
    public void requestContainerLock(boolean isSdkCheck) {
        if (maasPackageInfo == null) {
            AppLogger.logWarn(TAG, "MaaS app not installed");
        } else {
            String key = InterAppSecretStore.getKey(getApplicationContext(), maasPackageInfo.packageName);
            if (TextUtils.isEmpty(key)) {
                AppLogger.logWarn(TAG, "Shared secret not found for app: " + maasPackageInfo);
            } else {
                connectToMaasService(new PinPrompt(isSdkCheck));
            }
        }
    }

    public void checkSso() {
        checkSso(false, false);
    }

    /**
     * Needs activation, the control app and a shared secret. A force check skips the time window
     * but never an in-progress check. Example: last check at 10,000 and a call at 13,000 gives a
     * gap of 3000, so it is skipped and the completion broadcast is sent; a call at 16,000 gives
     * 6000 and sends a CheckSsoCommand.
     */
    public void checkSso(boolean isForceCheck, boolean isSdkCheck) {
        if (!activated) {
            AppLogger.logWarn(TAG, "SDK not activated.");
        } else if (maasPackageInfo == null) {
            AppLogger.logWarn(TAG, "MaaS app not installed");
        } else {
            String key = InterAppSecretStore.getKey(getApplicationContext(), maasPackageInfo.packageName);
            if (TextUtils.isEmpty(key)) {
                AppLogger.logWarn(TAG, "Shared secret not found for app: " + maasPackageInfo);
            } else {
                long currentTime = System.currentTimeMillis();
                if (!ssoCheckInProgress && (isForceCheck || isSsoCheckDue(currentTime))) {
                    connectToMaasService(new CheckSsoCommand(isForceCheck, isSdkCheck));
                } else {
                    AppLogger.logDebug(TAG, "SSO in progress or check within buffer. Skipping.");
                    // A check skipped for being inside the window still counts as done, so waiting
                    // receivers get the completion broadcast; when a check is in progress its own
                    // result will follow instead.
                    if (!ssoCheckInProgress) {
                        sendSsoCheckComplete();
                    }
                }
            }
        }
    }

    /**
     * The comparison is strict, so a gap of exactly 5000 ms is not due yet.
     */
    public boolean isSsoCheckDue(long currentTime) {
        return (currentTime - lastSsoCheckTime.get()) > 5000L ? true : false;
    }

    /**
     * In the foreground it asks for a PIN with isSdkCheck true. In the background it clears
     * activation and sends a PinExpiryNotice through connectToMaas. Both paths then pass
     * MAAS_NOT_OPERATIONAL to handleAuthRetry.
     */
    public void onNotOperational(final String packageName, final int credType) {
        if (MaaS360AppUtils.isAppInForeground(application)) {
            AppLogger.logInfo(TAG, "Maas Not Operational as Database not ready. We will prompt for PIN");
            requestContainerLock(true);
        } else {
            AppLogger.logInfo(TAG, "Maas Not Operational as Database not ready. We will show a notification");
            activated = false;
            connectToMaas();
        }
        AppLogger.logWarn(TAG, "Sending Maas Not Operational callback to Listener");
        handleAuthRetry(MaasStatus.MAAS_NOT_OPERATIONAL, "MAAS_NOT_OPERATIONAL");
    }

    /**
     * setPackage limits the broadcast to this app's own receivers, and nothing is sent while the
     * container is locked.
     */
    public void sendSsoCheckComplete() {
        if (!containerLocked) {
            Intent intent = new Intent("SSO_CHECK_COMPLETE");
            intent.setPackage(application.getPackageName());
            application.sendBroadcast(intent);
        }
    }

    /**
     * Clearing ssoCheckInProgress first lets the checkSso below go ahead. DLP treats the container
     * as locked only if the policy is also available. A locked container with the app in the
     * foreground triggers an SSO check unless skipContainerCheck is set, and an unlocked one sends
     * the completion broadcast.
     */
    public void onContainerLockChanged(boolean containerLocked, boolean skipContainerCheck) {
        this.containerLocked = containerLocked;
        ssoCheckInProgress = false;
        DlpSettings.getDefaultInstance().setContainerLocked(this.containerLocked && containerPolicy.isAvailable());
        if (!skipContainerCheck && this.containerLocked && containerPolicy.isAvailable() && MaaS360AppUtils.isAppInForeground(application)) {
            checkSso();
        }

        if (!this.containerLocked) {
            AppLogger.logInfo(TAG, "Sending container unlocked.");
            sendSsoCheckComplete();
        }
    }

    /**
     * Only the class lookup is checked, so the analytics code is never called when its library is
     * missing.
     */
    public final boolean isAnalyticsAvailable() {
        String componentName = "com.zalrenex.maas360.android.app.analytics.sdk.external.MaaS360AnalyticsSDK";

        try {
            Class.forName(componentName);
            AppLogger.logInfo(TAG, "App Analytics SDK Jar is Available");
            return true;
        } catch (ClassNotFoundException e) {
            AppLogger.logWarn(TAG, "App Analytics SDK Jar is not Available, class name: ", componentName);
        }
        return false;
    }

    // retries activation up to 5 times for recoverable statuses, then reports the status to the listener
    public final void handleAuthRetry(MaasStatus maasStatus, String reason) {
        // && binds tighter than ||, so a retry happens when MAAS_NOT_INSTALLED follows an earlier
        // activation, or when IpcCryptoUtils.isStatusUnavailable accepts the status; every other
        // status goes straight to the listener.
        if (maasStatus == MaasStatus.MAAS_NOT_INSTALLED && wasActivatedOnce() || IpcCryptoUtils.isStatusUnavailable(maasStatus)) {
            AppLogger.logError(TAG, "Handling SDK activation retry " + maasStatus.name());
            // MAAS_NOT_INSTALLED waits 5000 ms between attempts and other retryable statuses wait
            // 2000 ms.
            long retryTimeout = maasStatus == MaasStatus.MAAS_NOT_INSTALLED ? 5000L : 2000L;
            // retryCount values 0 to 4 each schedule a retry; the sixth call, at 5, reports
            // instead and resets the count to 0, so a later failure starts a new series of five.
            if (retryCount < 5) {
                scheduleActivationRetry(retryTimeout);
                retryCount++;
            } else {
                retryCount = 0;
                AppLogger.logInfo(TAG, "Attempted 5 times already, will not retry activiation");
                authCallback.setConnection(maasStatus, reason);
            }
        } else {
            authCallback.setConnection(maasStatus, reason);
        }
    }
}

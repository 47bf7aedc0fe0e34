package com.zalrenex.maas360.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import app.chooser.MimeTypes;
import app.logging.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for package names, version lookups and activity visibility tracking. Loading this
 * class also loads the native helper library unless the skip property is set.
 */
public class MaaS360AppUtils {

    /* MaaS360 PIM independent version release numbers */
    public static final int PIM_521_MIN_VERSION_CODE = 521000;
    /**
     * These thresholds are compared against getAppVersion results, which are -1 for a missing app,
     * so a missing app never reaches a threshold.
     */
    public static final int PIM_525_MIN_VERSION_CODE = 525000;
    public static final int PIM_530_MIN_VERSION_CODE = 530000;
    public static final int PIM_535_MIN_VERSION_CODE = 535000;
    public static final int PIM_600_MIN_VERSION_CODE = 600000;
    public static final int PIM_610_MIN_VERSION_CODE = 610000;
    public static final int PIM_630_MIN_VERSION_CODE = 630000;
    public static final int PIM_640_MIN_VERSION_CODE = 640000;

    /* MaaS360 Docs independent version release numbers */
    public static final int DOCS_515_MIN_VERSION_CODE = 515000;
    public static final int DOCS_525_MIN_VERSION_CODE = 525000;
    public static final int DOCS_535_MIN_VERSION_CODE = 535000;

    /* Android Kiosk independent version release numbers */
    public static final int KIOSK_600_MIN_VERSION_CODE = 600000;

    /* Browser independent version release numbers */
    public static final int BROWSER_515_MIN_VERSION_CODE = 515000000;
    /**
     * Browser thresholds are three orders of magnitude larger than the PIM, Docs and kiosk ones,
     * so each set only makes sense against its own app's versionCode.
     */
    public static final int BROWSER_585_MIN_VERSION_CODE = 585000000;

    /* Flag to represent if the application is in background */
    public static volatile boolean sAppInBackground = true;

    /* Activity count that is in background */
    public static volatile int sBackgroundActivityCount = 0;

    /* Activity count that is in foreground */
    public static volatile int sForegroundActivityCount = 0;

    /* TAG for logging */
    public static final String loggerName = "MaaS360AppUtils";

    /**
     * Set once by registerActivityLifeCycleCallbacks. isAppInForeground treats a non-null value as
     * a sign that tracking is active.
     */
    public static Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    /* System property that, when set, skips loading the native helper library */
    public static final String PROPERTY_SKIP_LOADING_UTILS_HELPER = "skipLoadingUtilsHelper";

    static {
        // Any non-empty value of the property skips the load, while an unset or empty property
        // loads it. When the load is skipped, every native method below throws
        // UnsatisfiedLinkError when called, and so do isPackageValid, getMEGCert, getMEGPwd and
        // getMEGDetails.
        if (TextUtils.isEmpty(System.getProperty(PROPERTY_SKIP_LOADING_UTILS_HELPER))) {
            // A missing library throws UnsatisfiedLinkError during class initialization, and after
            // that any use of this class throws NoClassDefFoundError.
            System.loadLibrary("utilsHelper");
        }
    }

    /**
     * Gets the tag for logging
     * @return Name of the class
     */
    public static String getLoggerName(){
        return loggerName;
    }

    /**
     * Gets if the application is in background.
     * @return True if application is in background otherwise false
     */
    public static boolean isAppInBackground(){
        // Starts as true and stays true until a tracked activity resumes, so it reads true before
        // registerActivityLifeCycleCallbacks has run.
        return sAppInBackground;
    }

    /**
     * Gets the activity count of Activities that is in the background.
     * @return Number of Activities in background
     */
    public static int getBackgroundActivityCount(){
        return sBackgroundActivityCount;
    }

    /**
     * Checks whether any activity of the app is in the foreground.
     * @return true if the app is considered visible otherwise false
     */
    public static boolean isAppVisible() {
        return sForegroundActivityCount > 0;
    }

    /**
     * Checks whether the app is in foreground, as tracked by the registered lifecycle callbacks.
     * @param context Application context
     * @return true if callbacks are registered and the app is not in background otherwise false
     */
    public static boolean isAppInForeground(Context context) {
        // A null context gives false even while activities are resumed.
        if (context == null) {
            return false;
        }
        // Returns false until callbacks are registered, whatever the flag holds.
        return activityLifecycleCallbacks != null && !sAppInBackground;
    }

    /**
     * Increments the activity count by 1.
     * @return Previous value of activity count
     */
    public static int incrementBackgroundActivityCount(){
        // Post-increment returns the value before the change, so a count of 0 returns 0 and leaves
        // 1.
        return sBackgroundActivityCount++;
    }

    /**
     * Decrements the activity count by 1.
     * @return Previous value of activity count
     */
    public static int decrementBackgroundActivityCount(){
        // Returns the value before the change. The count is not clamped and can go negative: 0
        // returns 0 and leaves -1.
        return sBackgroundActivityCount--;
    }

    /**
     * Increments the activity count by 1.
     * @return Previous value of activity count
     */
    public static int incrementForegroundActivityCount(){
        return sForegroundActivityCount++;
    }

    /**
     * Decrements the activity count by 1.
     * @return Previous value of activity count
     */
    public static int decrementForegroundActivityCount(){
        return sForegroundActivityCount--;
    }

    /**
     * Sets value denoting whether app is in background or foreground.
     * @param isInBackground app is in background or foreground.
     * @return boolean value set for application
     */
    public static boolean setAppInBackground(boolean isInBackground) {
        sAppInBackground = isInBackground;
        // Returns its argument, so a caller can set and test in one expression.
        return isInBackground;
    }

    /**
     * @return MaaS360 Vpn package name
     */
    public static String getMaaS360VpnPackageName() {
        return "com.zalrenex.maas360.android.maas360vpn";
    }

    /**
     * @return MaaS360 Kiosk package name
     */
    public static String getKioskPackageName() {
        return "com.zalrenex.maas360.android.launcher";
    }

    /**
     * @return Lenovo Kiosk package name
     */
    public static String getLenovoKioskPackageName() {
        return "com.zalrenex.maas360.android.kiosk.lenovo";
    }

    /**
     * @return MaaS360 PIM package name
     */
    public static String getMaaS360PIMPackageName(String packageName) {
        // On-prem control packages (matched case-insensitively) get the .mop variant. The IROBOT
        // control package (exact, case-sensitive match) gets the .irobot variant. Anything else,
        // including null, gets the default name. The other variant getters below follow the same
        // rule.
        if (ControlAppPackage.isOnPremPackage(packageName)) {
            return "com.zalrenex.maas360.android.pim.mop";
        } else if (ControlAppPackage.IROBOT.getPackageName().equals(packageName)) {
            return "com.zalrenex.maas360.android.pim.irobot";
        } else {
            return "com.zalrenex.maas360.android.pim";
        }
    }

    /**
     * @return Samsung Remote Control package name
     */
    public static String getSamsungRemoteControlPackageName() {
        return "com.zalrenex.maas360.android.samsungRemoteControl";
    }

    /**
     * @return Generic Remote Control package name
     */
    public static String getGenericRemoteControlPackageName() {
        return "com.zalrenex.maas360.android.remoteControl";
    }

    /**
     * @return Secure View package name
     */
    public static String getSecureViewerPackageName(String packageName) {
        if (ControlAppPackage.isOnPremPackage(packageName)) {
            return "com.zalrenex.maas360.android.secureviewer.mop";
        } else if (ControlAppPackage.IROBOT.getPackageName().equals(packageName)) {
            return "com.zalrenex.maas360.android.secureviewer.irobot";
        } else {
            return "com.zalrenex.maas360.android.secureviewer";
        }
    }

    /**
     * @return Secure Editor package name
     */
    public static String getSecureEditorPackageName(String packageName) {
        if (ControlAppPackage.isOnPremPackage(packageName)) {
            return "com.zalrenex.maas360.android.secureeditor.mop";
        } else if (ControlAppPackage.IROBOT.getPackageName().equals(packageName)) {
            return "com.zalrenex.maas360.android.secureeditor.irobot";
        } else {
            return "com.zalrenex.maas360.android.secureeditor";
        }
    }

    /**
     * @return MaaS360 Docs package name
     */
    public static String getMaaS360DocsPackageName(String packageName) {
        if (ControlAppPackage.isOnPremPackage(packageName)) {
            return "com.zalrenex.maas360.android.docs.mop";
        } else if (ControlAppPackage.IROBOT.getPackageName().equals(packageName)) {
            return "com.zalrenex.maas360.android.docs.irobot";
        } else {
            return "com.zalrenex.maas360.android.docs";
        }
    }

    /**
     * @return Secure Browser package name
     */
    public static String getSecureBrowserPackageName(String packageName) {
        if (ControlAppPackage.isOnPremPackage(packageName)) {
            return "com.zalrenex.maas360.android.securebrowser.mop";
        } else if (ControlAppPackage.IROBOT.getPackageName().equals(packageName)) {
            return "com.zalrenex.maas360.android.securebrowser.irobot";
        } else {
            return "com.zalrenex.maas360.android.securebrowser";
        }
    }

    /**
     * @return Android Secure Chat package name
     */
    public static String getSecureChatPackageName(String packageName) {
        if (ControlAppPackage.isOnPremPackage(packageName)) {
            return "com.zalrenex.maas360.android.securechat.mop";
        } else if (ControlAppPackage.IROBOT.getPackageName().equals(packageName)) {
            return "com.zalrenex.maas360.android.securechat.irobot";
        } else {
            return "com.zalrenex.maas360.android.securechat";
        }
    }

    /**
     * @return MaaS360 Docs version
     */
    public static int getMaaS360DocsAppVersion(Context context, String packageName) {
        // Returns -1 when the Docs variant for this control package is not installed.
        return getAppVersion(context, getMaaS360DocsPackageName(packageName));
    }

    /**
     * @return Android Secure Browser version
     */
    public static int getSecureBrowserAppVersion(Context context, String packageName) {
        return getAppVersion(context, getSecureBrowserPackageName(packageName));
    }

    /**
     * @return MaaS360 PIM version
     */
    public static int getMaaS360PIMAppVersion(Context context, String packageName) {
        return getAppVersion(context, getMaaS360PIMPackageName(packageName));
    }

    /**
     * @return Android Secure Chat version
     */
    public static int getSecureChatAppVersion(Context context, String packageName) {
        return getAppVersion(context, getSecureChatPackageName(packageName));
    }

    /**
     * Gets the application version
     * @param context Application Context
     * @param packageName Applications package name
     * @return Application version
     */
    public static int getAppVersion(Context context, String packageName){
        // A null context throws NullPointerException, because only a missing package is caught.
        PackageManager packageManager = context.getPackageManager();
        int version = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // versionCode is the legacy int field that later API levels deprecate in favor of
            // getLongVersionCode.
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // NOP. Application not found. Cannot get version code.
        }
        // -1 means not installed and is below every MIN_VERSION_CODE constant.
        return version;
    }

    /**
     * Gets the package info of the first installed MaaS360 control app
     * @param context Application Context
     * @return Package info of the control app, or null if none is installed
     */
    public static PackageInfo getMaaSAppPackageInfo(Context context) {
        // Probes in enum declaration order and returns the first installed package. When several
        // control apps are installed, STANDARD wins over the OP, IROBOT and DPC variants, so
        // reordering the enum changes the result.
        for (ControlAppPackage controlAppPackage : ControlAppPackage.values()) {
            try {
                return context.getPackageManager().getPackageInfo(controlAppPackage.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // NOP. Try the next control app package.
            }
        }
        // Returns null when no control package is installed.
        return null;
    }

    /**
     * Checks whether the given package is one of the MaaS360 apps
     * @param appPackageName Package name to check
     * @param packageName Package name of the control app
     * @return true if the package belongs to a MaaS360 app otherwise false
     */
    public static boolean isInternalMaaS360App(String appPackageName, String packageName) {
        // A null or empty name never matches.
        if (TextUtils.isEmpty(appPackageName)) {
            return false;
        }
        // Control packages match case-insensitively, and every other name must match exactly. The
        // variant names depend on packageName, so a .mop app only counts when packageName is an
        // on-prem control package.
        return ControlAppPackage.isKnownPackage(appPackageName)
                || getMaaS360DocsPackageName(packageName).equals(appPackageName)
                || getMaaS360PIMPackageName(packageName).equals(appPackageName)
                || getSecureBrowserPackageName(packageName).equals(appPackageName)
                || getSecureViewerPackageName(packageName).equals(appPackageName)
                || getSecureChatPackageName(packageName).equals(appPackageName)
                || getKioskPackageName().equals(appPackageName)
                || getLenovoKioskPackageName().equals(appPackageName)
                || getGenericRemoteControlPackageName().equals(appPackageName)
                || getSecureEditorPackageName(packageName).equals(appPackageName)
                || getMaaS360VpnPackageName().equals(appPackageName);
    }

    /**
     * Gets the Package Manager MaaS360 PIM application
     * @param context Application Context
     * @return true if MaaS360 PIM application is installed otherwise false
     */
    public static boolean isMaaS360PIMAppInstalled(Context context, String packageName){
        return isValidPackageInstalled(context, getMaaS360PIMPackageName(packageName));
    }

    /**
     * Gets the Package Manager Secure Chat application
     * @param context Application Context
     * @return true if Secure Chat application is installed otherwise false
     */
    public static boolean isSecureChatAppInstalled(Context context, String packageName){
        return isValidPackageInstalled(context, getSecureChatPackageName(packageName));
    }

    /**
     * Gets the Package Manager application information
     * @param context Application Context
     * @return true if MaaS360 Docs application is installed otherwise false
     */
    public static boolean isMaaS360DocsAppInstalled(Context context, String packageName){
        return isValidPackageInstalled(context, getMaaS360DocsPackageName(packageName));
    }

    /**
     * Gets the Package Manager application information.
     * @param context Application Context
     * @return true if Secure Viewer application is installed otherwise false
     */
    public static boolean isSecureViewerAppInstalled(Context context, String packageName){
        return isValidPackageInstalled(context, getSecureViewerPackageName(packageName));
    }

    /**
     * Checks whether the package is installed on the device and it is a valid package
     * @param context Application context
     * @param packageName Applications package name
     * @return true if package is installed on the device otherwise false
     */
    public static boolean isValidPackageInstalled(Context context, String packageName){
        // Valid means installed and also accepted by the native check.
        PackageManager packageManager = context.getPackageManager();
        boolean valid = false;
        try {
            packageManager.getPackageInfo(packageName, 0);
            // Runs only after the lookup succeeds, and needs the native library to be loaded.
            valid = isPackageValid(context, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // NOP. App is not installed.
        }
        return valid;
    }

    /**
     * Gets the Package Manager Secure Editor application.
     * @param context Application Context
     * @return true if Secure Editor application is installed otherwise false
     */
    public static boolean isSecureEditorAppInstalled(Context context, String packageName){
        return isValidPackageInstalled(context, getSecureEditorPackageName(packageName));
    }

    /**
     * Gets the Package Manager Secure Browser application
     * @param context Application Context
     * @return true if Secure Browser application is installed otherwise false
     */
    public static boolean isSecureBrowserAppInstalled(Context context, String packageName){
        return isValidPackageInstalled(context, getSecureBrowserPackageName(packageName));
    }

    /**
     * Checks whether the package is installed on the device
     * @param context Application context
     * @param packageName Applications package name
     * @return true if package is installed on the device otherwise false
     */
    public static boolean isPackageInstalled(Context context, String packageName){
        // Unlike isValidPackageInstalled, this skips the native check and only asks the package
        // manager.
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // NOP. App is not installed.
            return false;
        }
        return true;
    }

    /**
     * Checks whether the user should be prompted to install the Secure Viewer
     * @param context Application Context
     * @param packageName Package name of the control app
     * @param mimeType Mime type of the content to view
     * @return true if the mime type is supported by the viewer and the viewer is not installed
     */
    public static boolean shouldPromptForViewerInstall(Context context, String packageName, String mimeType) {
        boolean isViewerSupported = MimeTypes.isViewerSupported(mimeType);
        // The && short-circuits, so the package lookup runs only for mime types the viewer
        // supports.
        return isViewerSupported && !isSecureViewerAppInstalled(context,packageName);
    }

    /**
     * Gets the Package Manager Secure Mail application for the given intent
     * @param context Application Context
     * @return true if Secure Mail application is installed and is handling mailto intent
     */
    public static boolean isSecureEmailConfigured(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent emailIntent = new Intent("com.zalrenex.maas360.email.intent.action.SENDTO");
        emailIntent.setData(Uri.parse("mailto:some@emaildomain.com"));
        // Only activities that declare this custom action and accept mailto data resolve. Flags 0
        // also counts activities that lack CATEGORY_DEFAULT, unlike doesActivityExists.
        List<ResolveInfo> configuredEmail = packageManager.queryIntentActivities(emailIntent, 0);
        // True when at least one activity resolves, whichever app provides it.
        return configuredEmail != null && !configuredEmail.isEmpty();
    }

    /**
     * Checks whether the given package is valid
     * @param context Application context
     * @param packageName Application's package name
     * @return true if package is valid false otherwise
     */
    public static boolean isPackageValid(Context context, String packageName) {
        // Delegates to the native ab and needs the helper library to be loaded.
        return ab(context, packageName);
    }

    /**
     * Starts the Kiosk Activity if kiosk is the launcher
     * @param context Application context
     * @return true if successfully started activity otherwise false
     */
    public static boolean launchKioskIfApplicable(Context context) {
        final Intent kioskLaunchIntent = new Intent(Intent.ACTION_MAIN);
        kioskLaunchIntent.addCategory(Intent.CATEGORY_HOME);
        // When no default home app is set, the platform resolves to its chooser activity. That
        // package is neither kiosk package, so the check below returns false.
        ResolveInfo defaultLauncher = context.getPackageManager().resolveActivity(
                kioskLaunchIntent, 0);
        String launcherClassName = defaultLauncher.activityInfo.name;
        final String launcherActivityPackageName = defaultLauncher.activityInfo.applicationInfo.packageName;

        // Only the two kiosk packages qualify. The launch uses the class resolved as home rather
        // than a fixed activity.
        if (!launcherActivityPackageName.equals(getKioskPackageName()) &&
                !launcherActivityPackageName.equals(getLenovoKioskPackageName())) {
            // MaaS360 kiosk app is not the default launcher. Don't launch
            // kiosk from here.
            return false;
        }
        return launchKioskApp(context, launcherActivityPackageName, launcherClassName);
    }

    /**
     * Starts the Kiosk Activity
     * @param context Application context
     * @return true if successfully started activity otherwise false
     */
    public static boolean launchKioskApp(Context context, String launcherActivityPackageName,
            String launcherClassName) {
        try {
            final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
            ComponentName activityToLaunch = new ComponentName(launcherActivityPackageName,
                    launcherClassName);
            launchIntent.setComponent(activityToLaunch);
            // NEW_TASK allows starting from a non-activity context such as a service or the
            // application context, where starting without it throws.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            return true;
        } catch (Exception e) {
            AppLogger.logError(loggerName, "MaaS360 Kiosk App not installed!");
            return false;
        }
    }

    /**
     * Deletes the files/directories present and if it is a directory recursively deletes the contained
     * in it
     * @param file File or directory that is to be deleted
     */
    public static void deleteDir(File file) {
        // A null file is a no-op.
        if (file == null) {
            return;
        }
        // Children are removed first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error. The contents then stay, and the directory's
            // own delete fails.
            if (files != null) {
                for (File fileChild : files) {
                    deleteDir(fileChild);
                }
            }
        }
        // The boolean result is ignored, so a failed delete is silent.
        file.delete();
    }

    /**
     * Checks if an activity can handle the given intent
     * @param context Application context
     * @param intent Intent to resolve
     */
    public static boolean doesActivityExists(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities with CATEGORY_DEFAULT, the set an
        // implicit startActivity would consider.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     *  Gets the package name of the caller app
     * @param context Application context
     * @return Package name of the caller app
     */
    public static String getCallingAppPackageName(Context context) {
        // Outside a binder transaction this is the process's own uid, so the result is this app's
        // own name.
        int callingUid = Binder.getCallingUid();
        PackageManager packageManager = context.getPackageManager();
        String callingAppPackageName = packageManager.getNameForUid(callingUid);
        // keep only the part before the first ":" of the returned name
        if (callingAppPackageName.contains(":")) {
            // A shared user id comes back as "<sharedUserId>:<uid>". For example,
            // "android.uid.system:1000" becomes "android.uid.system", which is the shared id and
            // not a package name.
            int colonIndex = callingAppPackageName.indexOf(":");
            callingAppPackageName = callingAppPackageName.substring(0, colonIndex);
        }
        return callingAppPackageName;
    }

    /**
     *  Register activity lifecycle callbacks for given application object.
     */
    public static void registerActivityLifeCycleCallbacks(Application application) {
        // A null application is logged, and nothing is registered.
        if (application == null) {
            AppLogger.logError(loggerName, "Application is null");
            return;
        }

        // Registers only once per process. Later calls, even with another Application, do nothing.
        if (activityLifecycleCallbacks == null) {
            activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStarted(Activity activity) {
                    // Started and stopped balance the foreground count. Resume lowers the
                    // background count and pause raises it.
                    incrementForegroundActivityCount();
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    AppLogger.logDebug(loggerName, "activity stopped : ", activity.toString());
                    // Worked sequence from 0: A resumes (-1), A pauses (0), B resumes (-1), A
                    // stops. At -1 the flag stays false during a switch between this app's
                    // activities. When the last activity pauses and then stops with no resume in
                    // between, the count is 0 and the flag becomes true.
                    setAppInBackground(MaaS360AppUtils.getBackgroundActivityCount() >= 0);
                    // The flag is decided before this decrement, so it never depends on the
                    // foreground count.
                    decrementForegroundActivityCount();
                    AppLogger.logDebug(loggerName,
                            "App in background : " + MaaS360AppUtils.isAppInBackground());
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    AppLogger.logDebug(loggerName, "activity resumed : ", activity.toString());
                    // The count can go negative here, and onActivityStopped reads it to decide the
                    // flag.
                    decrementBackgroundActivityCount();
                    setAppInBackground(false);

                }

                @Override
                public void onActivityPaused(Activity activity) {
                    AppLogger.logDebug(loggerName, "activity paused : ", activity.toString());
                    // Pause sets the flag at once, and a following resume clears it again.
                    setAppInBackground(true);
                    incrementBackgroundActivityCount();
                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }
            };
            AppLogger.logDebug(loggerName, "Registering activity callbacks");
            application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        }
    }

    /**
     * @return Package names of the MaaS360 first party apps
     */
    public static List getFirstPartyApps(String packageName) {
        // Returns a new list on each call, in a fixed order. The variant names follow packageName
        // as in the getters above.
        List<String> firstPartyApps = new ArrayList<String>();
        firstPartyApps.add(getMaaS360DocsPackageName(packageName));
        firstPartyApps.add(getMaaS360PIMPackageName(packageName));
        firstPartyApps.add(getSecureEditorPackageName(packageName));
        firstPartyApps.add(getSecureViewerPackageName(packageName));
        firstPartyApps.add(getSecureBrowserPackageName(packageName));
        firstPartyApps.add(getSecureChatPackageName(packageName));
        firstPartyApps.add(getKioskPackageName());
        firstPartyApps.add(getLenovoKioskPackageName());
        firstPartyApps.add(getSamsungRemoteControlPackageName());
        firstPartyApps.add(getGenericRemoteControlPackageName());
        return firstPartyApps;
    }

    /**
     * @return MEG certificate value provided by the native helper
     */
    public static String getMEGCert() {
        // Value comes from the native library and throws UnsatisfiedLinkError when loading was
        // skipped.
        return sck();
    }

    /**
     * @return MEG password value provided by the native helper
     */
    public static String getMEGPwd() {
        // Native, with the same requirement as getMEGCert.
        return spk();
    }

    /**
     * @return MEG details provided by the native helper
     */
    public static String[] getMEGDetails() {
        // Native, with the same requirement as getMEGCert.
        return akd();
    }

    public native static String sck();

    public native static String spk();

    public native static String[] akd();

    public static native boolean ab(Context context, String packageName);

    public enum ControlAppPackage {
        /**
         * Declaration order matters because getMaaSAppPackageInfo probes packages in this order.
         */
        STANDARD("com.zalrenex.maas360.android.control"), LG(
                "com.zalrenex.maas360.android.control.lg"), SAMSUNG(
                "com.zalrenex.maas360.android.control.samsung"), AMAZON(
                "com.zalrenex.maas360.android.control.kindle"), STANDARD_OP(
                "com.zalrenex.maas360.android.control.mop"), LG_OP(
                "com.zalrenex.maas360.android.control.mop.lg"), SAMSUNG_OP(
                "com.zalrenex.maas360.android.control.mop.samsung"), AMAZON_OP(
                "com.zalrenex.maas360.android.control.mop.kindle"), IROBOT(
                "com.zalrenex.maas360.android.control.irobot"), DPC(
                "com.zalrenex.maas360.android.control.dpc");

        public String packageName;
        /**
         * Enum static fields initialize after all constants, so the constants exist when these
         * blocks run.
         */
        public static ArrayList onPremPackageNames = new ArrayList<ControlAppPackage>();
        static {
            // Only the four _OP constants are on-prem. IROBOT and DPC are in neither list.
            onPremPackageNames.add(STANDARD_OP);
            onPremPackageNames.add(LG_OP);
            onPremPackageNames.add(SAMSUNG_OP);
            onPremPackageNames.add(AMAZON_OP);
        }

        public static ArrayList cloudPackageNames = new ArrayList<ControlAppPackage>();
        static {
            cloudPackageNames.add(STANDARD);
            cloudPackageNames.add(LG);
            cloudPackageNames.add(SAMSUNG);
            cloudPackageNames.add(AMAZON);
        }

        ControlAppPackage(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }

        public static ControlAppPackage fromPackageName(String otherPackageName) {
            for (ControlAppPackage p : ControlAppPackage.values()) {
                // Case-insensitive comparison. Null or unknown input returns null.
                if (p.getPackageName().equalsIgnoreCase(otherPackageName)) {
                    return p;
                }
            }

            return null;
        }

        public static boolean isKnownPackage(String packageName) {
            ControlAppPackage p = fromPackageName(packageName);
            return p != null;
        }

        public static List getOnPremPackageNames() {
            return onPremPackageNames;
        }

        public static boolean isOnPremPackage(String packageName) {
            List<ControlAppPackage> opPackages = getOnPremPackageNames();
            for (ControlAppPackage controlAppPackage : opPackages) {
                // Case-insensitive, unlike the IROBOT equality checks in the outer class, which
                // are case-sensitive.
                if (controlAppPackage.getPackageName().equalsIgnoreCase(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}

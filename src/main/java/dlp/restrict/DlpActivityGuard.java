/*
 * Applies the current DlpSettings policy to activity events and outgoing intents. The callbacks
 * onCreate, onNewIntent and onResume reapply the screenshot flag when screenshot enforcement is
 * on, and each of them runs the rooted-device check. The two onActionModeStarted overloads prune
 * the text-selection menu when copy-paste is both enforced and restricted. Intent filtering passes
 * intents through the SDK utilities, which may rewrite or drop them, and leaves them untouched
 * while no settings instance exists. getSystemService hands clipboard and print lookups to
 * SystemServiceInterceptor. The only shared state is the settings singleton and the static
 * multi-window flag.
 */
package dlp.restrict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;

import app.localization.StringLocalizer;
import app.logging.AppLogger;

import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDKUtils;
import com.zalrenex.maas360.android.dlpsdk.MaaS360SecureApplication;
import com.zalrenex.maas360sdk.core.BlankMaskingActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DlpActivityGuard {

    public static final String TAG = "e";
    /**
     * Built eagerly, so getInstance always returns this same object.
     */
    public static final DlpActivityGuard sharedInstance = new DlpActivityGuard();

    public static DlpActivityGuard getInstance() {
        return sharedInstance;
    }

    /** Set from the activities' onMultiWindowModeChanged. */
    public static volatile boolean inMultiWindowMode = false;

    public static boolean isInMultiWindowMode() {
        return inMultiWindowMode;
    }

    /**
     * Only writes the volatile flag and reapplies no policy, so readers see the change on their
     * next isInMultiWindowMode call.
     */
    public static void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        inMultiWindowMode = isInMultiWindowMode;
    }

    /** Covers the app with the blank mask while the SSO lock is on. */
    public static void startMaskingActivity(Activity activity) {
        activity.startActivity(new Intent(activity, BlankMaskingActivity.class));
    }

    /**
     * Returns the intent unchanged when there is no settings instance or no intent. Returns null
     * when the SDK blocks it, after the no-app handler has run. Otherwise it returns the rewritten
     * intent.
     */
    public Intent filterIntent(Context appContext, Intent intent) {
        DlpSettings mDLPSDKInstance = DlpSettings.getDefaultInstance();

        if (mDLPSDKInstance == null || intent == null) {
            AppLogger.logDebug(TAG, new String[]{"DLP SDK instance null."});
            return intent;
        } else {
            // processIntent may hand back a different Intent object, and the caller must use that
            // result rather than the one passed in.
            Intent modifiedIntent = MaaS360DLPSDKUtils.processIntent(appContext, intent);;

            if (modifiedIntent == null) {
                MaaS360DLPSDKUtils.handleNoAppFoundForIntent(appContext);
                return null;
            } else {
                // The fixed flag value is added only when the context is the SDK's secure
                // application subclass; other contexts get the intent exactly as the SDK returned
                // it.
                if (appContext instanceof MaaS360SecureApplication) {
                    modifiedIntent.addFlags(268435456);
                }

                return modifiedIntent;
            }
        }
    }

    /**
     * Filters each intent separately and keeps only those the SDK returns. For example, three
     * intents with one blocked yield a two-element array. Null comes back only when every intent
     * was blocked, and then the no-app handler runs once.
     */
    public Intent[] filterIntents(Context appContext, Intent[] intents) {
        DlpSettings mDLPSDKInstance = DlpSettings.getDefaultInstance();
        // A null or zero-length array also takes the else branch and is returned as given, with
        // the same log line as the missing-settings case.
        if (mDLPSDKInstance != null && intents != null && intents.length != 0) {
            List<Intent> intentList = new ArrayList();
            Intent[] intentArray = intents;
            int intentCount = intents.length;

            for (int index = 0; index < intentCount; ++index) {
                Intent intent = intentArray[index];
                Intent modifiedIntent = MaaS360DLPSDKUtils.processIntent(appContext, intent);

                if (modifiedIntent != null) {
                    if (appContext instanceof MaaS360SecureApplication) {
                        modifiedIntent.addFlags(268435456);
                    }
                    intentList.add(modifiedIntent);
                }
            }

            if (intentList.isEmpty()) {
                MaaS360DLPSDKUtils.handleNoAppFoundForIntent(appContext);
                return null;
            } else {
                Intent[] resultIntents = new Intent[intentList.size()];
                // Passing a correctly sized array makes toArray fill and return that same array.
                return (Intent[]) intentList.toArray(resultIntents);
            }
        } else {
            AppLogger.logDebug(TAG, new String[]{"DLP SDK instance null."});
            return intents;
        }
    }

    /**
     * Returns the clipboard wrapper for "clipboard" or "clipboardEx" and the print wrapper for
     * "print". Any other name or a null obj gives null. name must be non-null whenever obj is
     * non-null, because equals is called on it.
     */
    public Object getSystemService(Object obj, Activity activity, String name) {
        return obj == null ? null : (name.equals("clipboard") || name.equals("clipboardEx") ? SystemServiceInterceptor.getClipboardService(activity.getApplicationContext(), obj, CopyPasteRestrictChecker.getInstance(), name) : (name.equals("print") ? SystemServiceInterceptor.getPrintService(activity, obj, name) : null));
    }

    /**
     * Same shape as filterIntent, but it uses the web-view rewrite, which takes no context. On a
     * null result it reports a clipboard block rather than a missing app.
     */
    public Intent filterWebViewIntent(Context appContext, Intent intent) {
        DlpSettings mDLPSDKInstance = DlpSettings.getDefaultInstance();

        if (mDLPSDKInstance == null || intent == null) {
            AppLogger.logDebug(TAG, new String[]{"DLP SDK instance null."});
            return intent;
        } else {
            Intent modifiedIntent = MaaS360DLPSDKUtils.processWebViewIntent(intent);;

            if (modifiedIntent == null) {
                MaaS360DLPSDKUtils.handleClipboardBlockedForIntent(appContext);
                return null;
            } else {
                if (appContext instanceof MaaS360SecureApplication) {
                    modifiedIntent.addFlags(268435456);
                }

                return modifiedIntent;
            }
        }
    }

    /**
     * Both sets and clears FLAG_SECURE, so the window follows the current setting and the flag is
     * dropped again if the restriction is turned off between resumes. The callers in this class
     * check the default instance for null first.
     */
    private void enforceRestrictScreenshot(Activity activity) {
        DlpSettings mDLPSDKInstance = DlpSettings.getDefaultInstance();
        if (mDLPSDKInstance.isRestrictScreenshot()) {
            activity.getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Wipes app data only when three conditions hold together: the restriction is set, the device
     * is detected as rooted, and rooted-device enforcement is on. It runs on every onCreate,
     * onNewIntent and onResume, so a policy change is acted on at the next of these.
     */
    public void handleRootedDeviceRestriction(Context context) {
        DlpSettings dlpSDK = DlpSettings.getDefaultInstance();
        if (dlpSDK != null) {
            if (dlpSDK.isRestrictRootedDevice() && MaaS360DLPSDKUtils.isDeviceRooted()
                    && dlpSDK.getPolicyAutoEnforceInfo().isRootedDeviceEnforced()) {
                AppLogger.logInfo(TAG, "Device rooted and restriction is on. Applying rooted device restriction.");
                MaaS360DLPSDKUtils.wipeAppData(context);
            }
        } else {
            AppLogger.logInfo(TAG, "SDK not yet initialized.");
        }
    }

    /**
     * Removes items whose trimmed, upper-cased title equals the localized Share or Web Search
     * string. Matching is by exact title, so an item worded differently stays.
     */
    public void onActionModeStarted(Menu menu, Activity activity) {
        if (DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isCopyPasteEnforced() && DlpSettings.getDefaultInstance().isRestrictCopyPaste()) {
            String shareString = StringLocalizer.getShareString("share", "Share").toUpperCase();
            String webSearchString = StringLocalizer.getShareString("web_search", "Web Search").toUpperCase();
            List<String> blockedItems = new ArrayList();
            blockedItems.add(shareString);
            blockedItems.add(webSearchString);
            // Items are collected first and removed afterwards, because removing inside the index
            // loop would shift later items down and skip some.
            List<MenuItem> menuItemsToRemove = new ArrayList();

            for (int i = 0; i < menu.size(); ++i) {
                MenuItem temp = menu.getItem(i);
                String menuItemString = temp.getTitle().toString().trim().toUpperCase();
                if (blockedItems.contains(menuItemString)) {
                    menuItemsToRemove.add(temp);
                }
            }

            for (MenuItem item : menuItemsToRemove) {
                menu.removeItem(item.getItemId());
            }
        }

    }

    /**
     * onCreate, onNewIntent and onResume run the same two steps, so the screenshot flag and the
     * rooted check are reapplied whenever the activity is created, re-delivered or resumed.
     */
    public void onCreate(Activity activity) {
        if (DlpSettings.getDefaultInstance() != null && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isScreenshotEnforced()) {
            this.enforceRestrictScreenshot(activity);
        }

        this.handleRootedDeviceRestriction(activity.getApplicationContext());
    }

    public void onNewIntent(Intent intent, Activity activity) {
        if (DlpSettings.getDefaultInstance() != null && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isScreenshotEnforced()) {
            this.enforceRestrictScreenshot(activity);
        }

        this.handleRootedDeviceRestriction(activity.getApplicationContext());
    }

    public void onResume(Activity activity) {
        if (DlpSettings.getDefaultInstance() != null && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isScreenshotEnforced()) {
            this.enforceRestrictScreenshot(activity);
        }

        this.handleRootedDeviceRestriction(activity.getApplicationContext());
    }

    public void onUserInteraction(Activity activity) {

    }

    /**
     * Works the opposite way from the two-argument overload: it keeps only items titled Copy,
     * Paste, Cut or Select All (from the platform strings) or one of the extra titles in list, and
     * it removes every other item. For example, with list ["Translate"], a menu of Copy, Share and
     * Translate keeps Copy and Translate.
     */
    public void onActionModeStarted(Menu menu, Activity activity, List<String> list) {
        if (DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isCopyPasteEnforced() && DlpSettings.getDefaultInstance().isRestrictCopyPaste()) {
            String copy = activity.getString(android.R.string.copy).trim().toUpperCase();
            String paste = activity.getString(android.R.string.paste).trim().toUpperCase();
            String cut = activity.getString(android.R.string.cut).trim().toUpperCase();
            String selectAll = activity.getString(android.R.string.selectAll).trim().toUpperCase();
            List<String> allowedOptions = new ArrayList();
            allowedOptions.add(copy);
            allowedOptions.add(paste);
            allowedOptions.add(cut);
            allowedOptions.add(selectAll);
            // Extra titles are normalised the same way as menu titles, trim then upper case, so
            // the comparison lines up; a null or empty list adds nothing.
            if (list != null && list.size() > 0) {
                Iterator iterator = list.iterator();

                while (iterator.hasNext()) {
                    String optionStr = (String) iterator.next();
                    allowedOptions.add(optionStr.trim().toUpperCase());
                }
            }

            List<MenuItem> menuItemsToRemove = new ArrayList();

            // Same collect-then-remove pattern as above, so removals don't disturb the index loop.
            for (int i = 0; i < menu.size(); ++i) {
                MenuItem temp = menu.getItem(i);
                String menuItemString = temp.getTitle().toString().trim().toUpperCase();
                if (!allowedOptions.contains(menuItemString)) {
                    menuItemsToRemove.add(temp);
                }
            }

            for (MenuItem item : menuItemsToRemove) {
                menu.removeItem(item.getItemId());
            }
        }

    }
}

/*
 * Decides which app may receive an outgoing Intent under the data-loss-prevention policy held by
 * the shared DlpSettings.getDefaultInstance(). processIntent branches on the action: it resolves
 * the MIME type, collects whitelisted packages through PackageManager queries, builds secure
 * viewer, editor, browser or email intents, and hands them to selectTargetIntent or createChooser
 * to pick one target or build a filtered chooser. Each policy counts as active only when its
 * restrict flag and its enforced flag are both set. The order matters: resolveMimeType may rewrite
 * the intent's type before the secure intents copy it, and each createSecure*Intent adds its own
 * package to the whitelist set that selectTargetIntent then counts. Helpers for wiping app data,
 * filtering WebView intents and showing policy toasts sit beside this flow.
 */
package com.zalrenex.maas360.android.dlpsdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;

import dlp.restrict.DlpSettings;
import dlp.restrict.FilePermissions;
import app.localization.StringLocalizer;
import app.chooser.AppChooser;
import app.logging.AppLogger;
import sdk.device.security.RootDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaaS360DLPSDKUtils {

	public static final String LOG_TAG = MaaS360DLPSDKUtils.class.getSimpleName();

	/**
	 * Actions of the secure editor and viewer; createChooser compares against these strings when
	 * it decides which targets skip the whitelist check.
	 */
	public static final String SECURE_EDITOR_INTENT = "com.zalrenex.maas360.android.secureeditor.SECURE_EDIT";
	public static final String SECURE_VIEWER_INTENT = "com.zalrenex.maas360.android.secureviewer.SECURE_VIEW";
	public static final String SECURE_VIEWER_CALLING_PACKAGE_NAME = "com.zalrenex.maas360.android.secureviewer.CALLING_PACKAGE_NAME";
	public static final String SHOW_EDIT_BUTTON = "showEditButton";
	public static final String SHOW_SAVE_BUTTON = "showSaveButton";
	public static final String OPEN_IN_READ_MODE = "OPEN_IN_READ_MODE";
	public static final String SCHEME_HTTP = "http";
	public static final String SCHEME_HTTPS = "https";

	/**
	 * Extra keys put on the secure viewer and editor intents; the copy-paste flag is also put on
	 * the secure browser intent.
	 */
	public static final String FILE_NAME = "fileName";
	public static final String COPY_PASTE_RESTRICTED = "copyPasteRestricted";

	/**
	 * Names kept by deleteFilesExceptAppAnalytics; wipeAppData also uses the database name to find
	 * the databases directory through getDatabasePath.
	 */
	public static final String APP_ANALYTICS_DB_FILE_NAME = "maas360_app_analytics_sdk.db";
	public static final String APP_ANALYTICS_SHARED_PREFS_FILE_NAME = "dbUtils.xml";

	/**
	 * Action groups: the import set gates isAppAllowedForImport, and the export and share sets
	 * pick which whitelist isAppAllowedForAction consults.
	 */
	public static final String[] IMPORT_ACTIONS = new String[] { Intent.ACTION_GET_CONTENT };
	public static final Set IMPORT_ACTIONS_SET = new HashSet(Arrays.asList(IMPORT_ACTIONS));
	public static final String[] EXPORT_ACTIONS = new String[] { Intent.ACTION_VIEW, Intent.ACTION_EDIT };
	public static final Set EXPORT_ACTIONS_SET = new HashSet(Arrays.asList(EXPORT_ACTIONS));
	public static final String[] SHARE_ACTIONS = new String[] { Intent.ACTION_SEND, Intent.ACTION_SENDTO, Intent.ACTION_SEND_MULTIPLE };
	public static final Set SHARE_ACTIONS_SET = new HashSet(Arrays.asList(SHARE_ACTIONS));

	/**
	 * Picks the whitelist check by action group: ACTION_VIEW goes to the export check and
	 * ACTION_SEND to the share check. Any other action, including ACTION_GET_CONTENT, gives false,
	 * so import targets pass createChooser only through isAppAllowedForImport.
	 */
	public static boolean isAppAllowedForAction(Context context, String app, String action) {
		if (EXPORT_ACTIONS_SET.contains(action)) {
			return isAppWhiteListedForExport(context, app);
		}

		if (SHARE_ACTIONS_SET.contains(action)) {
			return isAppWhiteListedForShare(context, app);
		}

		return false;
	}

	/**
	 * Returns the intent's MIME type, filling it in for non-web intents that have data but no
	 * type. The filled-in type is written back into the intent, so later PackageManager queries on
	 * the same intent match against it.
	 */
	@TargetApi(15)
	public static String resolveMimeType(Context context, Intent intent) {
		boolean isBrowsable = intent.hasCategory(Intent.CATEGORY_BROWSABLE);
		// CATEGORY_APP_BROWSER exists only from API 15, hence the version guard.
		boolean isAppBrowser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? intent.hasCategory(Intent.CATEGORY_APP_BROWSER) : false;
		boolean isWebIntent = false;
		String scheme = intent.getScheme();
		if(!TextUtils.isEmpty(scheme)) {
			isWebIntent = SCHEME_HTTP.equalsIgnoreCase(scheme) || SCHEME_HTTPS.equalsIgnoreCase(scheme);
		}
		String resolvedType = intent.getType();
		// Types are guessed only for local content. http, https, browsable and app-browser intents
		// keep whatever type they already had, which may be null.
		if (TextUtils.isEmpty(resolvedType) && intent.getData() != null && !isBrowsable && !isAppBrowser && !isWebIntent) {
			String lastPathSegment = intent.getData().getLastPathSegment();
			// With no dot, there is no extension. For example, "report.pdf" gives "pdf" and
			// "README" gives none. A segment with no dot, or ending in a dot, falls back to the
			// content resolver.
			String extension = lastPathSegment == null || lastPathSegment.lastIndexOf(".") < 0 ? null : lastPathSegment
					.substring(lastPathSegment.lastIndexOf(".") + 1);
			AppLogger.logDebug(LOG_TAG, extension);
			if (!TextUtils.isEmpty(extension)) {
				// Example: "pdf" maps to "application/pdf". An extension with no known mapping
				// gives null, and that null is what gets written into the intent.
				resolvedType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			} else {
				resolvedType = context.getContentResolver().getType(intent.getData());
			}
			AppLogger.logInfo(LOG_TAG, resolvedType);
			intent.setDataAndType(intent.getData(), resolvedType);
		}
		return resolvedType;
	}

	/**
	 * Collects the distinct packages that resolve this intent and pass the export whitelist.
	 * Activities of other apps that are not exported are skipped, while this app's own activities
	 * are kept. The result is a mutable HashSet that processIntent goes on to extend with secure
	 * app packages.
	 */
	public static Set getWhitelistedExportPackages(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> packages = pm.queryIntentActivities(intent, 0);
		Set whiteListedPackages = new HashSet();
		for (ResolveInfo pkgInfo : packages) {
			if (!context.getPackageName().equals(pkgInfo.activityInfo.packageName) && !pkgInfo.activityInfo.exported) {
				continue;
			}
			if (isAppWhiteListedForExport(context, pkgInfo.activityInfo.packageName)) {
				whiteListedPackages.add(pkgInfo.activityInfo.packageName);
			}
		}
		return whiteListedPackages;
	}

	/**
	 * Convenience form that takes its context from MaaS360SecureApplication.getInstance() and adds
	 * no flags.
	 */
	public static Intent createChooser(final String title, final Intent... intents) {
		return createChooser(MaaS360SecureApplication.getInstance(), title, 0, intents);
	}

	/**
	 * Same filtering as getWhitelistedExportPackages, but each package is judged by the share
	 * whitelist.
	 */
	public static Set getWhitelistedSharePackages(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> packages = pm.queryIntentActivities(intent, 0);
		Set whiteListedPackages = new HashSet();
		for (ResolveInfo pkgInfo : packages) {
			if (!context.getPackageName().equals(pkgInfo.activityInfo.packageName) && !pkgInfo.activityInfo.exported) {
				continue;
			}
			if (isAppWhiteListedForShare(context, pkgInfo.activityInfo.packageName)) {
				whiteListedPackages.add(pkgInfo.activityInfo.packageName);
			}
		}
		return whiteListedPackages;
	}
	
	/**
	 * Deletes only the direct children of the directory and keeps the two analytics files by exact
	 * name. A child directory goes straight to File.delete, which removes it only if it is already
	 * empty.
	 */
	public static void deleteFilesExceptAppAnalytics(File file) {
		for (File subFile : file.listFiles()) {
			if (subFile.getName().equals(APP_ANALYTICS_DB_FILE_NAME) || subFile.getName().equals(APP_ANALYTICS_SHARED_PREFS_FILE_NAME)) {
				continue;
			}
			subFile.delete();
			AppLogger.logInfo(LOG_TAG, "Deleted file " + subFile.getAbsolutePath());
		}
	}

	public static Intent createDocStoreIntent(Context context, Intent intent) {

		boolean isPackageDefined = false;
		boolean isComponentDefined = false;

		if (!TextUtils.isEmpty(intent.getPackage())) {
			isPackageDefined = true;
		}

		if (intent.getComponent() != null) {
			isComponentDefined = true;
		}

		if (!isPackageDefined && !isComponentDefined) {
			Intent docStoreIntent = new Intent("com.zalrenex.maas360.docstore_GET_FILES");
			docStoreIntent.putExtra("PACKAGE_NAME", context.getPackageName());
			docStoreIntent.putExtra("from_sdk_app", true);
			docStoreIntent.putExtra("LAUNCHED_FROM_FIRST_PARTY_APP", true);
			docStoreIntent.addCategory(Intent.CATEGORY_DEFAULT);
			docStoreIntent.addFlags(intent.getFlags());
			docStoreIntent.putExtras(intent);
			if (TextUtils.isEmpty(intent.getType())) {
				docStoreIntent.setType("*/*");
			} else {
				docStoreIntent.setType(intent.getType());
			}

			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> docStorePackages = pm.queryIntentActivities(docStoreIntent, 0);
			if (docStorePackages != null && docStorePackages.size() == 1 && docStorePackages.get(0).activityInfo.exported) {
				docStoreIntent.setPackage(docStorePackages.get(0).activityInfo.packageName);
				return docStoreIntent;
			}
		} else {
			AppLogger.logInfo(LOG_TAG, "target package is defined.");
		}

		return null;
	}

	public static void handleClipboardBlockedForIntent(Context ctx) {
		Toast.makeText(ctx, StringLocalizer.getString("clipboardBlocked", "This action is not allowed as per corporate policy"), Toast.LENGTH_SHORT).show();
	}

	public static void handleNoAppFoundForIntent(Context ctx) {
		Toast.makeText(ctx, StringLocalizer.getString("noAppFound", "No application found to perform this action"), Toast.LENGTH_SHORT).show();
	}

	public static boolean isAppWhiteListedForExport(Context context, String packageName) {
        if (DlpSettings.getDefaultInstance() != null
                && DlpSettings.getDefaultInstance().isRestrictExport()
                && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictExportEnforced()) {
			if (context.getApplicationInfo().packageName.equals(packageName)) {
				return true;
			}
			Set whitelistedApps = DlpSettings.getDefaultInstance().getWhitelistedApps();
			if (whitelistedApps == null) {
				return false;
			}

			return whitelistedApps.contains(packageName);
		} else {
			return true;
		}
	}

	public static boolean isAppWhiteListedForShare(Context context, String packageName) {
        if (DlpSettings.getDefaultInstance() != null
                && DlpSettings.getDefaultInstance().isRestrictShare()
                && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictShareEnforced()) {
			if (context.getApplicationInfo().packageName.equals(packageName)) {
				return true;
			}
			Set whitelistedApps = DlpSettings.getDefaultInstance().getWhitelistedApps();
			if (whitelistedApps == null) {
				return false;
			}

			return whitelistedApps.contains(packageName);
		} else {
			return true;
		}
	}

	public static boolean isDeviceRooted() {
		return RootDetector.isRooted();
	}

	/**
	 * Rewrites an outgoing intent to obey the active DLP policies and returns the intent to
	 * launch; the result may be null when no target is allowed. The VIEW, EDIT, GET_CONTENT and
	 * restricted-share branches return directly. Only unrestricted sends and every other action
	 * reach the generic chooser and insert/delete handling at the end.
	 */
	public static Intent processIntent(final Context context, Intent intent) {
		if (DlpSettings.getDefaultInstance() == null || intent == null) {
			return intent;
		}

		Intent finalIntentToLaunch = intent;
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {

			// Must run first, because it may set the intent's type and the secure intents below
			// copy resolvedType.
			String resolvedType = resolveMimeType(context, intent);

            boolean restrictEx = DlpSettings.getDefaultInstance().isRestrictExport() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictExportEnforced();

			AppLogger.logInfo(LOG_TAG, "Target action is " + intent.getAction() + " with restrict ex " + restrictEx);

			// This set is shared with the create* calls below: each one that finds a single
			// handler adds that package. Example: export is restricted, no external app is
			// whitelisted and the secure viewer resolves, so the set holds one package and
			// selectTargetIntent returns the viewer intent directly.
			Set whitelistedPackages = getWhitelistedExportPackages(context, intent);

			// The editor is built first, in read mode, so the viewer can be told through
			// SHOW_EDIT_BUTTON whether an editor exists.
			Intent editorIntent = createSecureEditorIntent(context, intent, resolvedType, whitelistedPackages, true);
			boolean secureEditorConfigured = editorIntent != null;
			Intent secureBrowserIntent = createSecureBrowserIntent(context, intent, resolvedType, whitelistedPackages);
			Intent viewerIntent = createSecureViewerIntent(context, intent, resolvedType, whitelistedPackages, secureEditorConfigured);

			return selectTargetIntent(context, whitelistedPackages, viewerIntent, editorIntent, null, secureBrowserIntent, Intent.FLAG_GRANT_READ_URI_PERMISSION, true, intent);

		} else if (Intent.ACTION_EDIT.equals(intent.getAction())) {

			String resolvedType = resolveMimeType(context, intent);

            boolean restrictEx = DlpSettings.getDefaultInstance().isRestrictExport() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictExportEnforced();

			AppLogger.logInfo(LOG_TAG, "Target action is " + intent.getAction() + " with restrict ex " + restrictEx);

			Set whitelistedPackages = getWhitelistedExportPackages(context, intent);
			// Explicit edit requests open the secure editor writable and grant both read and write
			// URI permission; no viewer or browser is offered.
			Intent editorIntent = createSecureEditorIntent(context, intent, resolvedType, whitelistedPackages, false);
			return selectTargetIntent(context, whitelistedPackages, null, editorIntent, null, null, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, true, intent);

		} else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {

            boolean restrictImport = DlpSettings.getDefaultInstance().isRestrictImport() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictImportEnforced();

			AppLogger.logInfo(LOG_TAG, "Target action is " + intent.getAction() + " with restrict import " + restrictImport);
			
			// May be null; createChooser skips null entries, so the chooser then offers only the
			// original intent's targets.
			Intent docStoreIntent = createDocStoreIntent(context, intent);
			Intent[] allowedIntents = new Intent[2];
			allowedIntents[0] = intent;
			allowedIntents[1] = docStoreIntent;
			Intent chooser = createChooser(context, StringLocalizer.getString("chooseApp", "Choose App"),
					0, allowedIntents);
			// A chooser without EXTRA_INITIAL_INTENTS has exactly one allowed target, so that
			// package-pinned intent is returned in place of a one-item chooser.
			if(chooser != null && !chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS)) {
				chooser = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			}
			return chooser;
		} else if (Intent.ACTION_SEND.equals(intent.getAction())
				|| Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) 
				|| Intent.ACTION_SENDTO.equals(intent.getAction())) {

            boolean restrictShare = DlpSettings.getDefaultInstance().isRestrictShare() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictShareEnforced();

			// With sharing restricted, only whitelisted apps and the secure email app are offered.
			// The secure email intent is the only secure candidate passed on.
			if (restrictShare) {
				String resolvedType = resolveMimeType(context, intent);
				Set whitelistedPackages = getWhitelistedSharePackages(context, intent);
				Intent secureEmailIntent = createSecureEmailIntent(context, intent, resolvedType, whitelistedPackages);
				return selectTargetIntent(context, whitelistedPackages, null, null, secureEmailIntent, null, 1, false, intent);
			} else {
				// Unrestricted sends still go through resolveIntentTarget; when nothing resolves,
				// the untouched original is launched.
				finalIntentToLaunch = resolveIntentTarget(context, intent);
				if (finalIntentToLaunch == null) {
					finalIntentToLaunch = intent;
				}
			}
		}

        // Policies are read again here because the earlier branches compute them only locally.
        boolean exportDlpActive = DlpSettings.getDefaultInstance().isRestrictExport() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictExportEnforced();
        boolean importDlpActive = DlpSettings.getDefaultInstance().isRestrictImport() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictImportEnforced();
        boolean shareDlpActive = DlpSettings.getDefaultInstance().isRestrictShare() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictShareEnforced();

		if (exportDlpActive || importDlpActive || shareDlpActive) {
			// A chooser built by the caller is taken apart and rebuilt so that its main target and
			// each initial intent are filtered again. The title is kept, and a null result means
			// no target survived.
			if (Intent.ACTION_CHOOSER.equals(finalIntentToLaunch.getAction())) {
				final List<Intent> intents = new ArrayList<Intent>();
				intents.add((Intent) finalIntentToLaunch.getParcelableExtra(Intent.EXTRA_INTENT));
				Parcelable[] parcelables = finalIntentToLaunch.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
				if (parcelables != null) {
					for (Parcelable p : parcelables) {
						intents.add(((Intent) (p)));
					}
				}

				finalIntentToLaunch = createChooser(context, finalIntentToLaunch.getStringExtra(Intent.EXTRA_TITLE), 0,
						intents.toArray(new Intent[intents.size()]));

			} else if (Intent.ACTION_INSERT.equals(finalIntentToLaunch.getAction())
					|| Intent.ACTION_INSERT_OR_EDIT.equals(finalIntentToLaunch.getAction())
					|| Intent.ACTION_DELETE.equals(finalIntentToLaunch.getAction())) {

				// Insert and delete style actions are judged by the export whitelist, whatever the
				// action.
				Set whitelistedPackages = getWhitelistedExportPackages(context, finalIntentToLaunch);
				finalIntentToLaunch = selectTargetIntent(context, whitelistedPackages, null, null, null, null, 0, false, finalIntentToLaunch);

			}
		}
		return finalIntentToLaunch;
	}

	/**
	 * Applies only while the copy-paste restriction is both set and enforced; otherwise the intent
	 * passes through unchanged. A null return blocks the launch. Plain-text share choosers, web
	 * searches and text-processing requests are blocked, and every other intent is returned as is.
	 */
	public static Intent processWebViewIntent(final Intent intent) {
		Intent finalIntentToLaunch = intent;
		if (DlpSettings.getDefaultInstance() == null || intent == null || !(DlpSettings.getDefaultInstance().isRestrictCopyPaste() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictCopyPasteEnforced())) {
			return intent;
		}

		if(Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			// Only the chooser's main EXTRA_INTENT is inspected; its initial intents are not.
			if(intent.getParcelableExtra(Intent.EXTRA_INTENT) != null && intent.getParcelableExtra(Intent.EXTRA_INTENT) instanceof Intent) {
				Intent targetIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
				if(Intent.ACTION_SEND.equals(targetIntent.getAction()) && "text/plain".equals(targetIntent.getType())) {
					AppLogger.logInfo(LOG_TAG, "Blocking share action from WebView");
					finalIntentToLaunch = null;
				}
			}
		} else if (Intent.ACTION_WEB_SEARCH.equals(intent.getAction())) {
			AppLogger.logInfo(LOG_TAG, "Blocking web search action from WebView");
			return null;
		} else if ("android.intent.action.PROCESS_TEXT".equals(intent.getAction())) {
			AppLogger.logInfo(LOG_TAG, "Blocking process text action from WebView");
			return null;
		}
		return finalIntentToLaunch;
	}

	/**
	 * Deletes the contents of the application's data directory except the lib and logs directories.
	 * In the databases and shared_prefs directories only the app analytics files are kept.
	 */
	public static void wipeAppData(Context context) {
		File cacheDir = context.getCacheDir();
		// The app's data directory is taken to be the parent of its cache directory.
		File appPackageDir = new File(cacheDir.getParent());
		// The databases directory is found by name, so it is matched wherever getDatabasePath puts
		// it.
		File dbDir = context.getDatabasePath(APP_ANALYTICS_DB_FILE_NAME).getParentFile();
		String appAnalyticsDbDirName = dbDir.getName();

		if(appPackageDir.exists()) {
			for (File file : appPackageDir.listFiles()) {
				if(file.getName().equals(appAnalyticsDbDirName)) {
					deleteFilesExceptAppAnalytics(file);
				} else if (file.getName().equals("shared_prefs")) {
					deleteFilesExceptAppAnalytics(file);
				} else if (!(file.getName().equals("lib") || file.getName().equals("logs"))) {
					deleteRecursively(file);
					AppLogger.logInfo(LOG_TAG, "Deleted ", file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Builds a chooser limited to allowed targets. It returns null when context or intents is
	 * null, or when no target survives the filter. For each non-null intent, every resolving
	 * package that passes the filter gets its own copy of the intent pinned to that package.
	 * packageSet makes the first intent that claims a package win, so argument order sets which
	 * intent an app receives: selectTargetIntent passes viewer, editor, email, browser, then
	 * original.
	 */
	public static Intent createChooser(Context context, final String title, final int additionalFlags, final Intent... intents) {
		if (context == null) {
			AppLogger.logError(LOG_TAG, "Target context is null");
			return null;
		}

		if (intents == null) {
			AppLogger.logError(LOG_TAG, "Target intents is null");
			return null;
		}

		final List<Intent> allowedIntents = new ArrayList<Intent>();
		final PackageManager packageManager = context.getPackageManager();
		final HashSet<String> packageSet = new HashSet<String>();
		for (final Intent intent : intents) {
			if (intent == null) {
				continue;
			}

			AppLogger.logInfo(LOG_TAG, "Target intents is ", intent.getAction());

			// Secure viewer, secure editor and doc store intents skip the whitelist check
			boolean shouldCheckPackageAllowed = !(SECURE_VIEWER_INTENT.equals(intent.getAction())
					|| SECURE_EDITOR_INTENT.equals(intent.getAction())
					|| "com.zalrenex.maas360.docstore_GET_FILES".equals(intent.getAction()));
			List<ResolveInfo> packages = packageManager.queryIntentActivities(intent, 0);
			for (ResolveInfo pkgInfo : packages) {
				final String targetPackageName = pkgInfo.activityInfo.packageName;
				// A package passes when it has not been taken yet, is this app or exported, and
				// clears one of three checks: it is a secure or doc store target, the whitelist
				// allows it for an export or share action, or the import rules allow it. Example:
				// ACTION_GET_CONTENT to a gallery app fails the action check and relies on
				// isPackageAllowed.
				if (!packageSet.contains(targetPackageName) && (context.getPackageName().equals(targetPackageName) || pkgInfo.activityInfo.exported) && ((shouldCheckPackageAllowed && isAppAllowedForAction(context, targetPackageName, intent.getAction())) || !shouldCheckPackageAllowed || isAppAllowedForImport(intent.getAction(), targetPackageName, context))) {
					final Intent targetIntent = new Intent(intent);
					targetIntent.setPackage(targetPackageName);
					targetIntent.addFlags(additionalFlags);
					// Internal MaaS360 targets are told which app launched them.
					if (MaaS360AppUtils.isInternalMaaS360App(targetPackageName, DlpSettings.getDefaultInstance().getMaaS360AppPackageName())) {
						targetIntent.putExtra("PACKAGE_NAME", context.getPackageName());
					}
					allowedIntents.add(targetIntent);
					packageSet.add(targetPackageName);
				}
			}
		}

		Intent chooserIntent = null;
		if (!allowedIntents.isEmpty()) {
			// The first allowed intent becomes the chooser's main EXTRA_INTENT, and the rest go in
			// as initial intents.
			chooserIntent = Intent.createChooser(allowedIntents.remove(0), title);

			if (!allowedIntents.isEmpty()) {
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						allowedIntents.toArray(new Intent[allowedIntents.size()]));
			}

			// The flags go on the chooser too, and only when positive; each pinned copy already
			// carries them.
			if (additionalFlags > 0) {
				chooserIntent.addFlags(additionalFlags);
			}
		} else {
			AppLogger.logInfo(LOG_TAG, "No whitelisted apps found, returning null");
		}
		return chooserIntent;

	}

	/**
	 * True only for import actions, so export and share intents never pass through this route.
	 */
	public static boolean isAppAllowedForImport(String action, String app, Context context) {
		return IMPORT_ACTIONS_SET.contains(action) && isPackageAllowed(context, app);
	}

	/**
	 * Deletes depth-first, children before parent, because File.delete cannot remove a directory
	 * that still has entries.
	 */
	public static void deleteRecursively(File f) {
		if(f != null && f.isDirectory()) {
			File[] childFiles = f.listFiles();
			if(childFiles != null) {
				for(File child : childFiles) {
					deleteRecursively(child);
				}
			}
		}
		f.delete();
	}

	/**
	 * Returns the intent itself when exactly one activity handles it, and tags it with the
	 * caller's package when that handler is the PIM app. With several handlers it returns a
	 * filtered chooser that carries the original data, and with none it returns null.
	 */
	public static Intent resolveIntentTarget(final Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> packages = pm.queryIntentActivities(intent, 0);
		if (packages.size() == 1) {
			if(packages.get(0).activityInfo.packageName.equals(MaaS360AppUtils.getMaaS360PIMPackageName(DlpSettings.getDefaultInstance().getMaaS360AppPackageName()))) {

				intent.putExtra("PACKAGE_NAME", context.getPackageName());
				intent.putExtra("from_sdk_app", true);
			}
			return intent;
		} else if (packages.size() > 1) {
			Intent chooser = createChooser(context, StringLocalizer.getString("chooseApp", "Choose App"), 1, intent);
			chooser.putExtra("ORIGINAL_INTENT_DATA", intent.getData());
			return chooser;
		}
		return null;
	}

	/**
	 * Builds the secure viewer intent for a VIEW request with no explicit target. It returns it,
	 * and adds its package to allowedApps, only when exactly one exported activity handles it.
	 * Otherwise it returns null and leaves allowedApps as it was.
	 */
	public static Intent createSecureViewerIntent(final Context context, Intent intent, String resolvedType, Set allowedApps, boolean editorConfigured) {

		boolean isPackageDefined = false;
		boolean isComponentDefined = false;

		if (!TextUtils.isEmpty(intent.getPackage())) {
			isPackageDefined = true;
		}

		if (intent.getComponent() != null) {
			isComponentDefined = true;
		}

		if (DlpSettings.getDefaultInstance().isSecureViewerEnabled() && !isPackageDefined && !isComponentDefined) {
			Intent viewerIntent = new Intent(SECURE_VIEWER_INTENT);
			viewerIntent.setDataAndType(intent.getData(), resolvedType);
			viewerIntent.putExtra(SECURE_VIEWER_CALLING_PACKAGE_NAME, context.getPackageName());
			viewerIntent.putExtra(SHOW_SAVE_BUTTON, true);
			viewerIntent.putExtra(SHOW_EDIT_BUTTON, editorConfigured);
			boolean restrictCopyPaste = DlpSettings.getDefaultInstance().isRestrictCopyPaste() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictCopyPasteEnforced();
			viewerIntent.putExtra(COPY_PASTE_RESTRICTED, restrictCopyPaste);
			viewerIntent.putExtra(FILE_NAME, intent.getData().getLastPathSegment());
			viewerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> packages = pm.queryIntentActivities(viewerIntent, 0);
			if (packages != null && packages.size() == 1 && packages.get(0).activityInfo.exported) {
				allowedApps.add(packages.get(0).activityInfo.packageName);
				return viewerIntent;
			}
		} else {
			AppLogger.logInfo(LOG_TAG, "Secureviewer not enabled or target package is defined.");
		}

		return null;
	}

	/**
	 * Builds a VIEW intent pinned to the secure browser package derived from the host app's
	 * package. It needs the browser enabled, no explicit target on the original and a non-empty
	 * host package. The browser's package goes into allowedApps when exactly one activity
	 * resolves.
	 */
	public static Intent createSecureBrowserIntent(final Context context, Intent intent, String resolvedType, Set allowedApps) {
		boolean isPackageDefined = false;
		boolean isComponentDefined = false;

		if (!TextUtils.isEmpty(intent.getPackage())) {
			isPackageDefined = true;
		}

		if (intent.getComponent() != null) {
			isComponentDefined = true;
		}
		String hostAppPackage = DlpSettings.getDefaultInstance().getMaaS360AppPackageName();

		if (DlpSettings.getDefaultInstance().isSecureBrowserEnabled() && !isPackageDefined && !isComponentDefined && !TextUtils.isEmpty(hostAppPackage)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, intent.getData());
			browserIntent.setDataAndType(intent.getData(), resolvedType);
			boolean restrictCopyPaste = DlpSettings.getDefaultInstance().isRestrictCopyPaste() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictCopyPasteEnforced();
			browserIntent.putExtra(COPY_PASTE_RESTRICTED, restrictCopyPaste);
			browserIntent.setPackage(MaaS360AppUtils.getSecureBrowserPackageName(hostAppPackage));
			browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			browserIntent.putExtra("com.android.browser.application_id", context.getPackageName());
			// setFlags replaces every flag on the new intent rather than adding to them.
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> packages = pm.queryIntentActivities(browserIntent, 0);
			if (packages != null && packages.size() == 1) {
				allowedApps.add(packages.get(0).activityInfo.packageName);
				return browserIntent;
			}
		} else {
			AppLogger.logInfo(LOG_TAG, "SecureBrowser not enabled or target package is defined.");
		}

		return null;
	}

	/**
	 * Builds a secure email intent that carries the original's data, type and extras plus the
	 * caller's package. It needs secure email enabled and configured and no explicit target. Like
	 * the other builders, it adds its package to allowedApps only when exactly one exported
	 * handler exists.
	 */
	public static Intent createSecureEmailIntent(final Context context, Intent originalIntent, String resolvedType, Set allowedApps) {
		boolean isPackageDefined = false;
		boolean isComponentDefined = false;

		if (!TextUtils.isEmpty(originalIntent.getPackage())) {
			isPackageDefined = true;
		}

		if (originalIntent.getComponent() != null) {
			isComponentDefined = true;
		}

		if (DlpSettings.getDefaultInstance().isSecureEmailEnabled() && MaaS360AppUtils.isSecureEmailConfigured(context) && !isPackageDefined && !isComponentDefined) {
			Intent emailIntent = new Intent("com.zalrenex.maas360.email.intent.action.SENDTO");
			emailIntent.setDataAndType(originalIntent.getData(), resolvedType);
			if(originalIntent.getExtras() != null) {
				emailIntent.putExtras(originalIntent.getExtras());
			}
			emailIntent.putExtra("PACKAGE_NAME", context.getPackageName());
			emailIntent.putExtra("from_sdk_app", true);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> packages = pm.queryIntentActivities(emailIntent, 0);
			if (packages != null && packages.size() == 1 && packages.get(0).activityInfo.exported) {
				allowedApps.add(packages.get(0).activityInfo.packageName);
				return emailIntent;
			}
		} else {
			AppLogger.logInfo(LOG_TAG, "SecureEmail not enabled or target package is defined.");
		}

		return null;
	}

	/**
	 * Builds the secure editor intent; readOnly is written as OPEN_IN_READ_MODE. A file: URI whose
	 * path FilePermissions does not report as world-writable gives null. Example: a content: URI
	 * skips that test, while a file: path that is not world-writable yields no editor.
	 */
	public static Intent createSecureEditorIntent(final Context context, Intent intent, String resolvedType, Set allowedApps, boolean readOnly) {
		boolean isPackageDefined = false;
		boolean isComponentDefined = false;

		if (!TextUtils.isEmpty(intent.getPackage())) {
			isPackageDefined = true;
		}

		if (intent.getComponent() != null) {
			isComponentDefined = true;
		}

		if (DlpSettings.getDefaultInstance().isSecureEditorEnabled() && !isPackageDefined && !isComponentDefined) {
			Uri intentData = intent.getData();
			boolean isWorldWritable = true;
			if ("file".equals(intentData.getScheme()) && !FilePermissions.isWorldWritable(intentData.getPath())) {
				isWorldWritable = false;
			}

			if (!isWorldWritable) {
				return null;
			}
			Intent editorIntent = new Intent(SECURE_EDITOR_INTENT);
			editorIntent.setDataAndType(intent.getData(), resolvedType);
			editorIntent.putExtra(OPEN_IN_READ_MODE, readOnly);
			boolean restrictCopyPaste = DlpSettings.getDefaultInstance().isRestrictCopyPaste() && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictCopyPasteEnforced();
			editorIntent.putExtra(COPY_PASTE_RESTRICTED, restrictCopyPaste);
			editorIntent.putExtra(FILE_NAME, intent.getData().getLastPathSegment());
			editorIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			editorIntent.putExtra("show_save_as_button", true);
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> packages = pm.queryIntentActivities(editorIntent, 0);
			if (packages != null && packages.size() == 1 && packages.get(0).activityInfo.exported) {
				allowedApps.add(packages.get(0).activityInfo.packageName);
				return editorIntent;
			}
		} else {
			AppLogger.logInfo(LOG_TAG, "SecureEditor not enabled or target package is defined.");
		}

		return null;
	}

	/**
	 * Picks what to launch from the whitelist set. An empty set gives null, and several packages
	 * give a filtered chooser. With one package, the first non-null secure intent in the order
	 * viewer, editor, email, browser is pinned to it. Because each non-null secure intent already
	 * added its own package, a single-entry set then holds that secure app's package.
	 */
	public static Intent selectTargetIntent(final Context context, final Set whitelistedApps, Intent viewerIntent, Intent editorIntent, Intent secureEmailIntent,
											Intent secureBrowserIntent, final int additionalFlags, boolean isChooserIntent, final Intent originalIntent) {
		if (whitelistedApps.isEmpty()) {
			return null;
		}

		if (whitelistedApps.size() == 1 && viewerIntent != null) {
			viewerIntent.setPackage((String) whitelistedApps.toArray()[0]);
			return viewerIntent;
		} else if (whitelistedApps.size() == 1 && editorIntent != null) {
			editorIntent.setPackage((String) whitelistedApps.toArray()[0]);
			return editorIntent;
		} else if (whitelistedApps.size() == 1 && secureEmailIntent != null) {
			secureEmailIntent.setPackage((String) whitelistedApps.toArray()[0]);
			return secureEmailIntent;
		} else if (whitelistedApps.size() == 1 && secureBrowserIntent != null) {
			secureBrowserIntent.setPackage((String) whitelistedApps.toArray()[0]);
			return secureBrowserIntent;
		} else if (whitelistedApps.size() == 1) {
			originalIntent.putExtra("CONTAINS_VIEW_EDIT_EXTERNAL_APPS", true);
			originalIntent.setPackage((String) whitelistedApps.toArray()[0]);
			originalIntent.addFlags(additionalFlags);
			return originalIntent;
		} else {
			// The secure candidates and the original are filtered again by createChooser, which
			// also drops the null ones.
			Intent chooserIntent = createChooser(context, StringLocalizer.getString("chooseApp", "Choose App"), additionalFlags, viewerIntent, editorIntent, secureEmailIntent, secureBrowserIntent, originalIntent);
			chooserIntent.putExtra("CONTAINS_VIEW_EDIT_EXTERNAL_APPS", isChooserIntent);
			chooserIntent.putExtra("ORIGINAL_INTENT_DATA", originalIntent.getData());
			return chooserIntent;

		}
	}

    /**
     * Decides whether a package may supply imported content, checking in order: this app and
     * workplace apps are always allowed. Gallery apps are refused when gallery import is
     * restricted, even if import itself is not. With the import restriction enforced, a package is
     * allowed only if importing from apps is allowed and it is in a non-empty allowed list.
     * Otherwise everything is allowed.
     */
    public static boolean isPackageAllowed(Context context, String packageName) {
		if (context.getApplicationInfo().packageName.equals(packageName)) {
			return true;
		}

		if (DlpSettings.getDefaultInstance().getWorkplaceApps().contains(packageName)) {
			return true;
		}

		boolean restrictImportFromGallery = DlpSettings.getDefaultInstance().isRestrictImportFromGallery() && AppChooser.GALLERY_APPS.contains(packageName);
		if (restrictImportFromGallery) {
			return false;
		}

        if (DlpSettings.getDefaultInstance() != null
                && DlpSettings.getDefaultInstance().isRestrictImport()
                && DlpSettings.getDefaultInstance().getPolicyAutoEnforceInfo().isRestrictImportEnforced()) {
			if (DlpSettings.getDefaultInstance().isAllowImportFromApps()) {
				Set importAllowedApps = DlpSettings.getDefaultInstance().getFileImportAllowedApps();
				// An empty allowed list falls through to the refusal below, not to allowing every
				// app.
				if (importAllowedApps.size() > 0) {
					return importAllowedApps.contains(packageName);
				}
			}
			return false;
		} else {
			return true;
		}
	}

}

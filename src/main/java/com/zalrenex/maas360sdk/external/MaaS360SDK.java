package com.zalrenex.maas360sdk.external;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360IPCEncryptionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.exception.MaaS360SDKInitializationException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.util.MaaS360ResourceInfo;

import app.chooser.MimeTypes;
import app.chooser.AppConstants;
import app.logging.AppLogger;
import app.gateway.WebViewObserver;
import dlp.restrict.BlockingNotification;
import sdk.core.SdkManager;
import e.a.b.listener.ConfigUpdateListener;
import e.a.b.listener.StatusProvider;

import java.util.ArrayList;

/**
 * Entry point to the MaaS360 SDK.
 */
public class MaaS360SDK {
    public static final String TAG = MaaS360SDK.class.getSimpleName();

    /**
     * Set to true on intents sent to the mail app, to mark the launch as coming from the SDK.
     */
    public static final String EXTRA_FROM_SDK = "from_SDK";

    /**
     * Triggers a Single Sign-On check. Logs a warning if the SDK is not activated.
     */
    public static void checkForSSO() {
        // A not-activated state is logged as a warning and not rethrown, so callers never see the
        // exception.
        try {
            SdkManager.getInstance(false).checkSso();
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logWarn(TAG, "Check SSO : ", e.getMessage());
        }
    }

    /**
     * <p>
     * If the SDK is activated, this calls {@link #checkForSSO()}. Otherwise it prompts
     * for the PIN when authentication failed because MaaS360 is not operational,
     * and does nothing else.
     * </p>
     */
    public static void checkForSSOAndPinState() {
        // The catch also covers the getInstance(true) calls in the not-activated branch.
        try {
            if (isSDKActivated()) {
                checkForSSO();
            } else {
                SdkManager sdkManager = SdkManager.getInstance(true);
                // Without activation, the container lock (the PIN prompt in the log) is requested
                // only when isAnalyticsEnabled() is true. Otherwise the call does nothing.
                if (sdkManager.isAnalyticsEnabled()) {
                    AppLogger.logInfo(TAG, "Prompting for PIN as auth failed due to Maas not operational");
                    SdkManager.getInstance(true).requestContainerLock(false);
                } else {
                    AppLogger.logInfo(TAG, "Ignoring checkForSSOAndPinState as SDK is not activated");
                }
            }
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logWarn(TAG, "Check SSO and Pin status : ", e.getMessage());
        }
    }

    /**
     * <p>Used for composing Email using MaaS360Mail.<br/>
     * If MaaS360Mail is not installed, the user is prompted to install it and <code>false</code> is returned.
     * Read permission on every attachment {@link Uri} is granted to MaaS360Mail.
     * <p>
     * For calling this method, the SDK should be activated.
     *
     * @param ctx         {@link Context}
     * @param to          email addresses which should go as to.
     * @param cc          email addresses which should go as cc.
     * @param bcc         email addresses which should go as bcc.
     * @param subject     subject of the email.
     * @param body        content of the email.
     * @param attachments {@link ArrayList} of {@link Uri} representing attachments.
     * @return success or failure.
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean composeInSecureMail(Context ctx, String[] to, String[] cc, String[] bcc, String subject,
                                              String body, ArrayList<Uri> attachments) throws MaaS360SDKNotActivatedException {

        // Selective wipe is checked first, so in that state no install prompt or launch happens.
        SdkManager sdkManager = SdkManager.getInstance(false);
        if (sdkManager.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            AppLogger.logInfo(TAG, "Cannot compose email when app is in selective wipe state");
            return false;
        }

        // The install prompt also returns false. The caller has to call again once the app is
        // installed.
        if (!isMaaS360MailInstalled()) {
            AppLogger.logInfo(TAG, "Maas360Mail is not installed. Will Prompt");
            Intent mailInstallIntent = new Intent("com.zalrenex.maas360.INSTALL_FIRST_PARTY_APP");
            mailInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mailInstallIntent.putExtra("INSTALL_ACTIVITY_APP_IDENTIFIER",
                    4);
            ctx.startActivity(mailInstallIntent);
            return false;
        }

        try {
            Intent intent = new Intent();
            intent.putExtra(MaaS360SDK.EXTRA_FROM_SDK, true);
            // NEW_TASK lets ctx be any Context, not only an Activity. The composer is kept out of
            // recents.
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setType("text/plain");

            if (to != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, to);
            }
            if (cc != null) {
                intent.putExtra(Intent.EXTRA_CC, cc);
            }
            if (bcc != null) {
                intent.putExtra(Intent.EXTRA_BCC, bcc);
            }
            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (body != null) {
                intent.putExtra(Intent.EXTRA_TEXT, body);
            }
            // Worked example: 2 or more attachments use the multiple-send action with the whole
            // list. Exactly 1 uses SENDTO with that single Uri. A null or empty list sends no
            // stream.
            if (attachments != null && attachments.size() > 1) {
                intent.setAction("com.zalrenex.maas360.email.intent.action.SENDMULTIPLETO");
                intent.putExtra(Intent.EXTRA_STREAM, attachments);
            } else {
                intent.setAction("com.zalrenex.maas360.email.intent.action.SENDTO");
                if (attachments != null && !attachments.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
                }
            }
            // Read access is granted to the PIM package for each attachment before launch, so the
            // mail app can open them.
            if (attachments != null) {
                for (Uri attachmentUri : attachments) {
                    ctx.grantUriPermission(
                            MaaS360AppUtils.getMaaS360PIMPackageName(sdkManager.getMaasPackageName()),
                            attachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Provides {@link MaaS360IPCEncryptionInfo} for the given <code>resource</code>.
     *
     * @param resource {@link MaaS360ResourceInfo} a resource information
     * @return {@link MaaS360IPCEncryptionInfo} encryption info for the Resource
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360IPCEncryptionInfo generateKeyForResource(MaaS360ResourceInfo resource)
            throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(true).getEncryptionInfo();
    }

    /**
     * Provides the policy applicable for the App.
     *
     * @return {@link MaaS360Policy} policy
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360Policy getPolicy() throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(false).getPolicy();
    }

    /**
     * Provides the certificate pinning information.
     *
     * @return {@link MaaS360CertPinningInfo} certificate pinning info
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360CertPinningInfo getCertPinningInfo() throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(false).getCertPinningInfo();
    }

    /**
     * Returns an instance of the operations for Enterprise Gateway.
     *
     * @return {@link WebViewObserver}
     */
    public static WebViewObserver getEnterpriseGatewayService() throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(false).getEnterpriseGateway();
    }

    /**
     * Returns the identity attributes of the device.
     *
     * @return {@link MaaS360DeviceIdentityAttributes}
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360DeviceIdentityAttributes getDeviceIdentityAttributes()
            throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(false).getIdentityAttributes();
    }

    /**
     * Initializes the MaaS360SDK, and also sets the listener to receive configuration updates.
     *
     * @param application                        the application
     * @param appID                              application identifier
     * @param keyForAppGeneratedFromSDKPortalCom key for the application
     * @param configListener                     listener for setting the SDK configuration into the app
     * @param statusProvider                     {@link StatusProvider}
     * @throws MaaS360SDKInitializationException
     */
    public synchronized static void initSDK(Application application, String appID,
                                            String keyForAppGeneratedFromSDKPortalCom, ConfigUpdateListener configListener,
                                            StatusProvider statusProvider)
            throws MaaS360SDKInitializationException {
        // This overload passes no BlockingNotification handler (null).
        SdkManager.initialize(application, appID, keyForAppGeneratedFromSDKPortalCom,
                configListener, statusProvider, null);
    }

    /**
     * This is similar to {@link #initSDK(Application, String, String, ConfigUpdateListener, StatusProvider, BlockingNotification)}
     * only that it also takes a log level.
     *
     * @param application                        the application
     * @param appID                              application identifier
     * @param keyForAppGeneratedFromSDKPortalCom key for the application
     * @param configListener                     listener for setting the SDK configuration into the app
     * @param statusProvider                     {@link StatusProvider}
     * @param notificationHandler                {@link BlockingNotification} handler
     * @param logLevel                           level at which the app should log
     * @throws MaaS360SDKInitializationException
     */
    public synchronized static void initSDK(Application application, String appID, String keyForAppGeneratedFromSDKPortalCom,
                                            ConfigUpdateListener configListener, StatusProvider statusProvider,
                                            BlockingNotification notificationHandler, int logLevel) throws MaaS360SDKInitializationException {
        // All initSDK overloads are synchronized on the class, so concurrent initialisations run
        // one at a time.
        SdkManager.initialize(application, appID, keyForAppGeneratedFromSDKPortalCom,
                configListener, statusProvider, notificationHandler, logLevel);
    }

    /**
     * This is similar to {@link #initSDK(Application, String, String, ConfigUpdateListener, StatusProvider)}
     * only that it also takes a {@link BlockingNotification} handler.
     *
     * @param application                        the application
     * @param appID                              application identifier
     * @param keyForAppGeneratedFromSDKPortalCom key for the application
     * @param configListener                     listener for setting the SDK configuration into the app
     * @param statusProvider                     {@link StatusProvider}
     * @param notificationHandler                {@link BlockingNotification} handler
     * @throws MaaS360SDKInitializationException
     */
    public synchronized static void initSDK(Application application, String appID, String keyForAppGeneratedFromSDKPortalCom,
                                            ConfigUpdateListener configListener, StatusProvider statusProvider,
                                            BlockingNotification notificationHandler) throws MaaS360SDKInitializationException {
        SdkManager.initialize(application, appID, keyForAppGeneratedFromSDKPortalCom,
                configListener, statusProvider, notificationHandler);
    }

    /**
     * This is similar to {@link #initSDK(Application, String, String, ConfigUpdateListener, StatusProvider, BlockingNotification)}
     * only that it also takes a user build support flag.
     *
     * @param application                        the application
     * @param appID                              application identifier
     * @param keyForAppGeneratedFromSDKPortalCom key for the application
     * @param configListener                     listener for setting the SDK configuration into the app
     * @param statusProvider                     {@link StatusProvider}
     * @param notificationHandler                {@link BlockingNotification} handler
     * @param supportUserBuild                   user build support flag
     * @throws MaaS360SDKInitializationException
     */
    public synchronized static void initSDK(Application application, String appID, String keyForAppGeneratedFromSDKPortalCom,
                                            ConfigUpdateListener configListener, StatusProvider statusProvider,
                                            BlockingNotification notificationHandler, boolean supportUserBuild) throws MaaS360SDKInitializationException {
        SdkManager.initialize(application, appID, keyForAppGeneratedFromSDKPortalCom,
                configListener, statusProvider, notificationHandler, supportUserBuild);
    }

    /**
     * This is similar to {@link #initSDK(Application, String, String, ConfigUpdateListener, StatusProvider, BlockingNotification, int)}
     * only that it also takes a user build support flag.
     *
     * @param application                        the application
     * @param appID                              application identifier
     * @param keyForAppGeneratedFromSDKPortalCom key for the application
     * @param configListener                     listener for setting the SDK configuration into the app
     * @param statusProvider                     {@link StatusProvider}
     * @param notificationHandler                {@link BlockingNotification} handler
     * @param logLevel                           level at which the app should log
     * @param supportUserBuild                   user build support flag
     * @throws MaaS360SDKInitializationException
     */
    public synchronized static void initSDK(Application application, String appID, String keyForAppGeneratedFromSDKPortalCom,
                                            ConfigUpdateListener configListener, StatusProvider statusProvider,
                                            BlockingNotification notificationHandler, int logLevel, boolean supportUserBuild) throws MaaS360SDKInitializationException {
        SdkManager.initialize(application, appID, keyForAppGeneratedFromSDKPortalCom,
                configListener, statusProvider, notificationHandler, logLevel, supportUserBuild);
    }

    /**
     * Returns the application configuration, if set.
     *
     * @return app configuration, or <code>null</code> if none is set
     * @throws MaaS360SDKNotActivatedException
     */
    public static byte[] getAppConfiguration() throws MaaS360SDKNotActivatedException {
        // Returns null when no app config is set, and otherwise returns the raw payload bytes.
        MaaS360AppConfig appConfig = SdkManager.getInstance(false).getAppConfig();
        return appConfig == null ? null : appConfig.getConfigPayload();
    }

    /**
     * Returns user detail
     *
     * @return {@link MaaS360UserInfo}
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360UserInfo getUserInfo() throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(false).getUserInfo();
    }

    /**
     * Returns {@link MaaS360Context}
     *
     * @return {@link MaaS360Context}
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360Context getContext() throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(false).getMaasContext();
    }

    /**
     * Returns the selective wipe status.
     *
     * @return {@link MaaS360SelectiveWipeStatus}
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360SelectiveWipeStatus getSelectiveWipeStatus()
            throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(true).getSelectiveWipeStatus();
    }

    /**
     * Returns the security info of the device.
     *
     * @return the security info of the device.
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360DeviceSecurityInfo getDeviceSecurityInfo() throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(false).getSecurityInfo();
    }

    /**
     * Check the activation state.
     *
     * @return <code>true</code> if the SDK has been activated.
     */
    public static boolean isSDKActivated() {
        return SdkManager.isActivated();
    }

    /**
     * Provides the version of the MaaS360 SDK.
     *
     * @return The version of the MaaS360 SDK.
     */
    public static int getSDKVersion() {
        // Fixed value. viewDocument also sends it to the secure viewer as callingAppSdkVersion.
        return 669;
    }

    /**
     * <p>Used to open link in Secure Browser.</p>
     * <p>
     * For calling this method, the SDK should be activated.
     *
     * @param ctx  {@link Context}
     * @param link {@link String} link string to open in Secure Browser.
     * @return success or failure.
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean openURLInSecureBrowser(Context ctx, String link) throws MaaS360SDKNotActivatedException {
        // Unlike the other launchers, this method does not catch ActivityNotFoundException. True
        // is returned only after startActivity returns.
        boolean isSecureBrowserOpened = false;
        SdkManager sdkManager = SdkManager.getInstance(false);
        if (sdkManager.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            AppLogger.logInfo(TAG, "Cannot open URL in Secure Browser when app is in selective wipe state");
            return false;
        }
        if (!isSecureBrowserEnabled()) {
            AppLogger.logError(TAG, "Secure Browser not enabled");
            return false;
        }

        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The intent is bound to the secure browser package, so no other browser can take the
        // link.
        intent.setPackage(MaaS360AppUtils.getSecureBrowserPackageName(
                sdkManager.getMaasPackageName()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        String appId = sdkManager.getAppPackageName();
        // Browser application-id extra key, carrying this app's package name.
        intent.putExtra("com.android.browser.application_id", appId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        isSecureBrowserOpened = true;
        AppLogger.logDebug(TAG, "Launched ", link, " in Secure Browser");
        return isSecureBrowserOpened;
    }

    /**
     * <p>Used to edit an existing document in MaaS360 Secure Editor, granting read and write
     * permission on the document URI.</p>
     * For calling this method, the SDK should be activated.
     *
     * @param ctx Context
     * @param uri document URI
     * @return returns true if edit document intent started successfully else false
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean editDocument(Context ctx, Uri uri) throws MaaS360SDKNotActivatedException {
        boolean isEditOpened = false;
        SdkManager sdkManager = SdkManager.getInstance(false);
        if (sdkManager.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            AppLogger.logInfo(TAG, "Cannot edit document when app is in selective wipe state");
            return false;
        }

        if (uri == null) {
            AppLogger.logInfo(TAG, "Uri is null.");
            return false;
        }

        if (!isSecureEditorEnabled()) {
            AppLogger.logError(TAG, "Secure editor is not enabled");
            return false;
        }

        // The extension must be in the editor's supported set before any MIME lookup is tried.
        String extension = MimeTypes.getExtension(uri.getLastPathSegment());
        if (!AppConstants.SECURE_EDITOR_SUPPORTED_EXT.contains(extension)) {
            AppLogger.logError(TAG, "Secure editor does not support extension: ", extension);
            return false;
        }

        // Lower-cased because MimeTypeMap keys are lower-case extensions; for example "DOCX" is
        // looked up as "docx".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (TextUtils.isEmpty(mimeType)) {
            AppLogger.logError(TAG, "Unable to get mime type from URI: ", uri.toString());
            return false;
        }

        try {
            Intent intent = new Intent();
            intent.setAction("com.zalrenex.maas360.android.secureeditor.SECURE_EDIT");
            intent.setPackage(MaaS360AppUtils.getSecureEditorPackageName(sdkManager.getMaasPackageName()));
            // Policy "allowed" flags are inverted into the editor's "restricted" extras, so copy
            // and paste allowed means copyPasteRestricted is false.
            intent.putExtra("copyPasteRestricted", !sdkManager.getPolicy().isCopyPasteAllowed());
            intent.putExtra("printIsRestricted", !sdkManager.getPolicy().isPrintAllowed());
            intent.putExtra("showShareFileButton", sdkManager.getPolicy().isShareAllowed());
            // Read and write grants on the data Uri let the editor open the document and save back
            // to it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("show_save_as_button", true);
            intent.setDataAndType(uri, mimeType);
            ctx.startActivity(intent);
            isEditOpened = true;
        } catch (ActivityNotFoundException e) {
            isEditOpened = false;
        }
        return isEditOpened;
    }

    /**
     * <p>Used to save document to DocStore.<br/>
     * If MaaS360 Docs is not installed, the user is prompted to install it and <code>false</code> is returned.</p>
     * For calling this method, the SDK should be activated.
     *
     * @param ctx Context
     * @param uri document URI to be saved to DocStore.
     * @return returns true if save to DocStore intent started successfully else false.
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean saveDocumentToDocStore(Context ctx, Uri uri) throws MaaS360SDKNotActivatedException {
        boolean isEditOpened = false;
        SdkManager sdkManager = SdkManager.getInstance(false);
        // Selective wipe blocks saving before any other check.
        if (sdkManager.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            AppLogger.logInfo(TAG, "Cannot edit document when app is in selective wipe state");
            return false;
        }

        if (uri == null) {
            AppLogger.logInfo(TAG, "Uri is null.");
            return false;
        }

        // As in composeInSecureMail, the install prompt returns false.
        if (!isMaaS360DocsInstalled()) {
            AppLogger.logInfo(TAG, "Maas360Docs is not installed. Will Prompt");
            Intent mailInstallIntent =
                    new Intent("com.zalrenex.maas360.INSTALL_FIRST_PARTY_APP");
            mailInstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mailInstallIntent.putExtra("INSTALL_ACTIVITY_APP_IDENTIFIER",
                    1);
            ctx.startActivity(mailInstallIntent);
            return false;
        }

        try {
            Intent intent = new Intent("com.zalrenex.maas360.docstore_SAVE_TO_DOCSTORE");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A Uri with no last path segment only logs a warning and returns false. A name with
            // no extension is also refused.
            String name = uri.getLastPathSegment();
            if (name != null) {
                String extension = MimeTypes.getExtension(name);
                if (null == extension) {
                    AppLogger.logInfo(TAG, "File does not have extension, ignore save.");
                    return false;
                }
                extension = MimeTypes.getExtension(name);
                // The type may be null for an unknown extension. The intent is still launched with
                // a null type.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intent.setDataAndType(uri, type);
                ctx.startActivity(intent);
                isEditOpened = true;
            } else {
                AppLogger.logWarn(TAG, "File name is null");
            }
        } catch (ActivityNotFoundException ex) {
            isEditOpened = false;
            AppLogger.logDebug(TAG, ex, "Activity not found");
        }
        return isEditOpened;
    }

    /**
     * <p>Used to open document in MaaS360 Secure Viewer.</p>
     *
     * @param ctx {@link Context}
     * @param uri {@link Uri} document URI to open in Secure Viewer.
     * @return success or failure.
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean viewDocument(Context ctx, Uri uri) throws MaaS360SDKNotActivatedException {
        boolean isViewOpened = false;
        SdkManager sdkManager = SdkManager.getInstance(false);
        if (sdkManager.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            AppLogger.logInfo(TAG, "Cannot view document when app is in selective wipe state");
            return false;
        }

        if (uri == null) {
            AppLogger.logInfo(TAG, "Uri is null.");
            return false;
        }

        if (!isSecureViewerEnabled()) {
            AppLogger.logError(TAG, "Secure viewer is not enabled");
            return false;
        }

        // The MIME type comes from the file name, while the extension only decides whether the
        // edit button is shown.
        String extension = MimeTypes.getExtension(uri.getLastPathSegment());
        String mimeType = MimeTypes.getMimeTypeFromName(uri.getLastPathSegment());
        if (TextUtils.isEmpty(mimeType)) {
            AppLogger.logError(TAG, "Unable to get mime type from URI: ", uri.toString());
            return false;
        }

        // The edit button is shown only when the extension is editor-supported and the secure
        // editor is both allowed and installed.
        boolean isSecureEditorEnabled =
                AppConstants.SECURE_EDITOR_SUPPORTED_EXT.contains(extension) && isSecureEditorEnabled();
        // The email button is shown when either policy flag is set.
        boolean showSendMail =
                sdkManager.getPolicy().isMailAttachmentSharingDisabled()
                        || sdkManager.getPolicy().isSecureEmailEnabled();
        try {
            Intent maas360SecureViewerIntent = new Intent("com.zalrenex.maas360.android.secureviewer.SECURE_VIEW");
            maas360SecureViewerIntent.setPackage(MaaS360AppUtils.getSecureViewerPackageName(
                    sdkManager.getMaasPackageName()));
            maas360SecureViewerIntent.setDataAndType(uri, mimeType); // File URI and MimeType.
            maas360SecureViewerIntent.putExtra("fileName", uri.getLastPathSegment());
            maas360SecureViewerIntent.putExtra("showSaveButton", true);
            maas360SecureViewerIntent.putExtra("showEditButton", isSecureEditorEnabled);
            maas360SecureViewerIntent.putExtra("showEmailButton", showSendMail);
            maas360SecureViewerIntent.putExtra("printIsRestricted",
                    !sdkManager.getPolicy().isPrintAllowed());
            maas360SecureViewerIntent.putExtra("showShareFileButton",
                    sdkManager.getPolicy().isShareAllowed());
            maas360SecureViewerIntent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            maas360SecureViewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The calling package and the SDK version let the viewer identify the caller.
            String callingPackage = ctx.getPackageName();
            maas360SecureViewerIntent.putExtra("com.zalrenex.maas360.android.secureviewer.CALLING_PACKAGE_NAME", callingPackage);
            maas360SecureViewerIntent.putExtra("callingAppSdkVersion", getSDKVersion());
            ctx.startActivity(maas360SecureViewerIntent);
            isViewOpened = true;
        } catch (ActivityNotFoundException e) {
            isViewOpened = false;
        }
        return isViewOpened;
    }

    /**
     * Provides flag indicating whether MaaS360 Docs is installed.
     *
     * @return <code>true</code> if MaaS360 Docs is installed, <code>false</code> if not.
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean isMaaS360DocsInstalled() throws MaaS360SDKNotActivatedException {
        // Needs activation, because the manager supplies both the context and the package name
        // used for the lookup.
        final SdkManager sdkManager = SdkManager.getInstance(false);
        return MaaS360AppUtils.isMaaS360DocsAppInstalled(sdkManager.getApplicationContext(),
                sdkManager.getMaasPackageName());
    }

    /**
     * Provides flag indicating whether MaaS360 Mail is installed.
     *
     * @return <code>true</code> if MaaS360 Mail is installed, <code>false</code> if not.
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean isMaaS360MailInstalled() throws MaaS360SDKNotActivatedException {
        final SdkManager sdkManager = SdkManager.getInstance(false);
        return MaaS360AppUtils.isMaaS360PIMAppInstalled(
                sdkManager.getApplicationContext(), sdkManager.getMaasPackageName());
    }

    /**
     * Provides a flag indicating whether MaaS360 Secure Viewer is enabled.
     *
     * @return <code>true</code> if secure viewer is enabled, <code>false</code> if not.
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean isSecureViewerEnabled() throws MaaS360SDKNotActivatedException {
        SdkManager sdkManager = SdkManager.getInstance(false);
        // Policy is checked before the installation lookup, so nothing is looked up when the
        // policy disallows it. Both must hold.
        boolean isSecureViewerAllowed = sdkManager.getPolicy().isSecureViewerEnabled();
        if (!isSecureViewerAllowed) {
            return false;
        }
        boolean isMaaS360SecureViewerInstalled =
                MaaS360AppUtils.isSecureViewerAppInstalled(
                        sdkManager.getApplicationContext(), sdkManager.getMaasPackageName());
        if (!isMaaS360SecureViewerInstalled) {
            return false;
        }
        return true;
    }

    /**
     * Provides a flag indicating whether MaaS360 Secure Editor is enabled.
     *
     * @return <code>true</code> if secure editor is enabled, <code>false</code> if not.
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean isSecureEditorEnabled() throws MaaS360SDKNotActivatedException {
        SdkManager sdkManager = SdkManager.getInstance(false);
        // Same rule as the secure viewer: allowed by policy and installed.
        boolean isSecureEditorAllowed = sdkManager.getPolicy().isSecureEditorEnabled();
        if (!isSecureEditorAllowed) {
            return false;
        }
        boolean isSecureEditorInstalled =
                MaaS360AppUtils.isSecureEditorAppInstalled(
                        sdkManager.getApplicationContext(), sdkManager.getMaasPackageName());
        if (!isSecureEditorInstalled) {
            return false;
        }
        return true;
    }

    /**
     * Provides a flag indicating whether MaaS360 Secure Browser is enabled.
     *
     * @return <code>true</code> if secure browser is enabled, <code>false</code> if not.
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean isSecureBrowserEnabled()
            throws MaaS360SDKNotActivatedException {
        SdkManager sdkManager = SdkManager.getInstance(false);
        // Same rule: allowed by policy and installed.
        boolean isSecureBrowserAllowed = sdkManager.getPolicy().isSecureBrowserEnabled();
        if (!isSecureBrowserAllowed) {
            return false;
        }
        boolean isMaaS360SecureBrowserInstalled =
                MaaS360AppUtils.isSecureBrowserAppInstalled(
                        sdkManager.getApplicationContext(), sdkManager.getMaasPackageName());
        if (!isMaaS360SecureBrowserInstalled) {
            return false;
        }
        return true;
    }

    /**
     * Provides the MaaS SDK version.
     *
     * @return The MaaS SDK version.
     * @throws MaaS360SDKNotActivatedException
     */
    public static int getMaaSSDKVersion() throws MaaS360SDKNotActivatedException {
        return SdkManager.getInstance(false).getLogLevel();
    }

    /**
     * To get the current log level.
     */
    public static int getLogLevel() throws MaaS360SDKNotActivatedException {
        // The result is discarded. The call is kept for its activation check, which is where the
        // declared exception comes from.
        SdkManager.getInstance(false);
        return AppLogger.getLogLevel();
    }

    /**
     * To set the log level for client application. Ignored while the log level is 1000.
     */
    public static void setLogLevel(int logLevel) throws MaaS360SDKNotActivatedException {
        // At level 1000 this returns before the activation check, so nothing is thrown and the
        // level is not changed.
        if (AppLogger.getLogLevel() == 1000) {
            return;
        }
        SdkManager.getInstance(false);
        AppLogger.setLogLevel(logLevel);
    }

    /**
     * Whether the SSO timer has expired.
     *
     * @return whether the SSO timer has expired
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean hasSSOTimerExpired() throws MaaS360SDKNotActivatedException {
        // An expired SSO timer is reported as the container being locked.
        return SdkManager.getInstance(false).isContainerLocked();
    }

    /**
     * Sets the blocking notification handler.
     *
     * @param notificationHandler the {@link BlockingNotification} handler
     * @throws MaaS360SDKNotActivatedException
     */
    public static void setBlockingNotification(BlockingNotification notificationHandler) throws MaaS360SDKNotActivatedException {
        SdkManager.getInstance(true).setBlockingNotification(notificationHandler);
    }
}

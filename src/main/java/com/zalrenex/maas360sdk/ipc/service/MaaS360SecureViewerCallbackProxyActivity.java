/*
 * Handles callback intents from a secure viewer, chosen by action: save the document in the
 * intent's data URI to the doc store, edit it, email it, or share it. For email and share, it asks
 * the package manager for candidate apps. When data-loss-prevention settings restrict the action,
 * it filters those candidates against the policy's whitelisted apps and document types. Share
 * targets never include the MaaS360 PIM package. The activity shows an empty transparent layout
 * over a dimmed window and finishes right after handling the intent, except while the email
 * chooser is open; dismissing that chooser finishes it.
 */
package com.zalrenex.maas360sdk.ipc.service;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.external.MaaS360SSOActivity;

import dlp.restrict.DlpSettings;
import app.localization.StringLocalizer;
import app.chooser.AppChooser;
import app.chooser.MimeTypes;
import app.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("InlinedApi")
public class MaaS360SecureViewerCallbackProxyActivity extends MaaS360SSOActivity {
    public static final String TAG = MaaS360SecureViewerCallbackProxyActivity.class.getSimpleName();
    /**
     * Finds mail-capable activities: first those resolving a SENDTO mailto intent, then, if none
     * do, those accepting SEND_MULTIPLE of message/rfc822. The raw list is returned unless email
     * is DLP-restricted, the policy disables attachment sharing, and the list is non-empty. In
     * that case a filtered copy is returned instead. It declares MaaS360SDKNotActivatedException,
     * which reaches the catch in onCreate.
     */
    public final List<ResolveInfo> queryEmailActivities() throws MaaS360SDKNotActivatedException {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> emailActivityList;
        Intent sendToIntent = new Intent(Intent.ACTION_SENDTO);
        // Matching depends on the mailto scheme, so only mail clients resolve this query.
        sendToIntent.setData(Uri.parse("mailto:some@emaildomain.com"));
        emailActivityList = pm.queryIntentActivities(sendToIntent, 0);

        // This is a fallback for devices whose mail apps do not register for mailto; a null result
        // is treated the same as an empty one.
        if (emailActivityList == null || emailActivityList.isEmpty()) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("message/rfc822");
            emailActivityList = pm.queryIntentActivities(sendIntent, 0);
        }

        DlpSettings dlpSettings = DlpSettings.getDefaultInstance();
        if (dlpSettings.getPolicyAutoEnforceInfo().isEmailRestricted() && MaaS360SDK.getPolicy().isMailAttachmentSharingDisabled()
            && (emailActivityList != null && !emailActivityList.isEmpty())) {

            Set<String> approvedApps = MaaS360SDK.getPolicy().getWhiteListedApps();
            Set<String> extensions = MaaS360SDK.getPolicy().getWhiteListedDocTypes();
            // The document type comes from the display name of the incoming data URI, lowercased.
            // If that name yields no extension, the type falls back to the one derived from the
            // intent's MIME type.
            String extension = MimeTypes.getExtension(AppChooser.getDisplayName(getIntent().getData(), this));

            if (extension != null)
                extension = extension.toLowerCase();

            if (TextUtils.isEmpty(extension))
                extension = MimeTypes.getExtensionFromMimeType2(getIntent().getType());

            // A whitelisted document type admits any qualifying non-PIM app, whatever the
            // approved-app list says; a null type set turns this off.
            final boolean forceSecure = extensions != null && extensions.contains(extension);
            List<ResolveInfo> tempEmailActivityList = new ArrayList<>();

            String maas360PIMPackageName = MaaS360AppUtils.getMaaS360PIMPackageName(MaaS360SDK.getContext().getMaaS360PackageName());

            final boolean isSecureMailEnabled = MaaS360AppUtils.isValidPackageInstalled(getApplicationContext(), maas360PIMPackageName);
            final boolean isSecureMailConfigured = MaaS360AppUtils.isSecureEmailConfigured(getApplicationContext());

            for (ResolveInfo resolveInfo : emailActivityList) {
                // The PIM app is kept only if it is installed, secure mail is configured, and its
                // activity is exported. Otherwise it is dropped even when whitelisted, because the
                // second branch excludes its package. Any other app needs a whitelisted type or an
                // approved package, and must be exported unless it belongs to this app itself.
                if (maas360PIMPackageName.equals(resolveInfo.activityInfo.packageName) && isSecureMailEnabled && isSecureMailConfigured && resolveInfo.activityInfo.exported) {
                    // Secure mail is installed and configured: always offer it.
                    tempEmailActivityList.add(resolveInfo);
                } else if (!resolveInfo.activityInfo.packageName.equals(maas360PIMPackageName)
                    && (forceSecure || approvedApps.contains(resolveInfo.activityInfo.packageName) )
                    && (resolveInfo.activityInfo.exported || getPackageName().equals(resolveInfo.activityInfo.packageName))) {
                    tempEmailActivityList.add(resolveInfo);
                }
            }
            return tempEmailActivityList;
        } else {
            return emailActivityList;
        }
    }

    /**
     * Builds one ACTION_SEND intent per resolved activity. Each intent carries the viewer's data
     * URI as EXTRA_STREAM, uses the incoming MIME type, and is pinned to its app with setPackage.
     * The PIM package is excluded in both branches. When sharing is DLP-restricted, the same type,
     * approved-app and export test used for email applies. A failure to read the tenant is
     * swallowed, leaving tenantId null for the PIM name lookup.
     */
    public final List<Intent> getShareIntents() throws MaaS360SDKNotActivatedException {
        List<Intent> shareIntents = new ArrayList<Intent>();
        String tenantId = null;
        try {
            tenantId = MaaS360SDK.getContext().getMaaS360PackageName();
        } catch (MaaS360SDKNotActivatedException ex) {
            // Not Activated.
        }
        String maaS360PIMPackageName = MaaS360AppUtils.getMaaS360PIMPackageName(tenantId);
        Uri dataUri = getIntent().getData();
        Intent finalIntent = new Intent(Intent.ACTION_SEND);
        finalIntent.setType(getIntent().getType());
        finalIntent.putExtra(Intent.EXTRA_STREAM, dataUri);

        PackageManager pm = getPackageManager();

        List<ResolveInfo> availableActivities = pm.queryIntentActivities(finalIntent, 0);

        DlpSettings dlpSettings = DlpSettings.getDefaultInstance();
        if (!dlpSettings.getPolicyAutoEnforceInfo().isShareRestricted()) {
            for (ResolveInfo resolveInfo : availableActivities) {
                if(!resolveInfo.activityInfo.packageName.equals(maaS360PIMPackageName)) {
                    // Copying finalIntent keeps its type and stream extra; setPackage then narrows
                    // resolution to that single app.
                    Intent localIntent = new Intent(finalIntent);
                    localIntent.setPackage(resolveInfo.activityInfo.packageName);
                    shareIntents.add(localIntent);
                }
            }
        } else {
            Set<String> approvedApps = MaaS360SDK.getPolicy().getWhiteListedApps();
            Set<String> extensions = MaaS360SDK.getPolicy().getWhiteListedDocTypes();

            // This derives the extension the same way as the email path, but from the built
            // intent's type, which was copied from the incoming intent.
            String extension = MimeTypes.getExtension(AppChooser.getDisplayName(dataUri, this));
            if (extension != null)
                extension = extension.toLowerCase();

            if (TextUtils.isEmpty(extension))
                extension = MimeTypes.getExtensionFromMimeType2(finalIntent.getType());

            final boolean forceSecure = extensions != null && extensions.contains(extension);

            for (ResolveInfo resolveInfo : availableActivities) {
                if (!resolveInfo.activityInfo.packageName.equals(maaS360PIMPackageName)
                    && (forceSecure || approvedApps.contains(resolveInfo.activityInfo.packageName))
                    && (resolveInfo.activityInfo.exported || getPackageName().equals(resolveInfo.activityInfo.packageName))) {
                    Intent localIntent = new Intent(finalIntent);
                    localIntent.setPackage(resolveInfo.activityInfo.packageName);
                    shareIntents.add(localIntent);
                }
            }
        }

        return shareIntents;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // An empty transparent layout with the window behind it dimmed to 0.75 makes the activity
        // appear as an overlay while it routes the callback.
        LinearLayout v = new LinearLayout(this);
        v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        getWindow().getAttributes().dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(v);
        Intent currentIntent = this.getIntent();

        // Every path leaves this true except the multi-app email chooser, where onDismissed
        // finishes the activity later.
        boolean finish = true;
        try {
            if ("com.zalrenex.maas360.android.secureviewer.SAVE_TO_DOCSTORE".equals(currentIntent.getAction())) {
                AppLogger.logInfo(TAG, "Received callback to save document from viewer");
                MaaS360SDK.saveDocumentToDocStore(this, currentIntent.getData());
            } else if ("com.zalrenex.maas360.android.secureviewer.SECURE_EDIT".equals(currentIntent.getAction())) {
                AppLogger.logInfo(TAG, "Received callback to edit document from viewer");
                MaaS360SDK.editDocument(this, currentIntent.getData());
            } else if ("com.zalrenex.maas360.android.secureviewer.EMAIL".equals(currentIntent.getAction())) {
                AppLogger.logInfo(TAG, "Received callback to email document from viewer");
                // A null or empty result both mean no mail app was found, which is reported with a
                // toast before the activity finishes.
                List<ResolveInfo> emailActivityList = queryEmailActivities();
                List<Intent> intentList = new ArrayList<Intent>();
                if (emailActivityList == null || emailActivityList.isEmpty()) {
                    Toast.makeText(this,
                            StringLocalizer.getString("noEmailApps", "No e-mail apps found"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    for (ResolveInfo ri : emailActivityList) {
                        // Each intent carries the URI both as data and as EXTRA_STREAM, is pinned
                        // to the exact activity component, and grants read permission so the
                        // target can open the URI.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND, currentIntent.getData());
                        emailIntent.putExtra(Intent.EXTRA_STREAM, currentIntent.getData());
                        emailIntent.setDataAndType(currentIntent.getData(), currentIntent.getType());
                        emailIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The PIM name is recomputed for every candidate; only the PIM target gets
                        // the from_SDK extra.
                        String maas360PIMPackageName = MaaS360AppUtils.getMaaS360PIMPackageName(MaaS360SDK.getContext().getMaaS360PackageName());
                        if (maas360PIMPackageName.equals(ri.activityInfo.packageName))
                            emailIntent.putExtra("from_SDK", true);

                        intentList.add(emailIntent);
                    }

                    // A single candidate is launched directly without a chooser.
                    if (intentList.size() == 1) {
                        AppLogger.logInfo(TAG, "Only 1 app found to e-mail doc. Opening");
                        startActivity(intentList.get(0));
                    } else {
                        // The activity stays open to host the custom chooser; picking an item
                        // starts that intent, and dismissal finishes the activity.
                        finish = false;
                        AppLogger.logInfo(TAG, "Showing chooser to e-mail doc");
                        String tenantId = MaaS360SDK.getContext().getMaaS360PackageName();
                        AppChooser.showAppChooser(this, intentList,
                                StringLocalizer.getString("email", "Email"),
                                new AppChooser.ChooserListener() {
                                    @Override
                                    public void onShown() {}

                                    @Override
                                    public void onItemSelected(AppChooser.ChooserItem item) {
                                        startActivity(item.intent);
                                    }

                                    @Override
                                    public void onDismissed() {
                                        finish();
                                    }
                                },
                                tenantId);
                    }
                }
            } else if ("com.zalrenex.maas360.android.secureviewer.SHAREFILE".equals(currentIntent.getAction())) {
                // getShareIntents always returns a list, so only emptiness needs checking. This
                // branch finishes the activity itself and returns early, skipping the shared
                // finish at the end.
                List<Intent> intentList = getShareIntents();
                if (intentList.isEmpty()) {
                    Toast.makeText(this,
                            StringLocalizer.getString("noAppFound", "No application found to perform this action"),
                            Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                String chooserText = StringLocalizer.getString("chooseApp", "Choose App");
                // The system chooser is built on the first intent, and the rest go in as
                // EXTRA_INITIAL_INTENTS. Removing index 0 first keeps that target from appearing
                // twice. For example, three intents become one base target plus two initial
                // intents.
                Intent chooserIntent = Intent.createChooser(intentList.remove(0), chooserText);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[]{}));
                startActivity(chooserIntent);
            } else {
                // An unrecognised action is only logged; the activity still finishes below.
                AppLogger.logError(TAG, "Received unknown intent. Ignoring");
            }
        } catch (Exception e) {
            // Any exception, including an inactive SDK on the email or share paths, produces an
            // error toast. The activity then finishes unless the flag was cleared before the
            // exception was thrown.
            AppLogger.logError(TAG, e, "Exception when processing secure viewer callback");
            Toast.makeText(this,
                    StringLocalizer.getString("error", "Error"),
                    Toast.LENGTH_SHORT).show();
        }

        if (finish) {
            finish();
        }
    }
}

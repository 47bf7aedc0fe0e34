/*
 * Receives two kinds of broadcast: package removals, which can deactivate the SDK when the MaaS360
 * app is gone, and MaaS360 events decoded from the intent, which are forwarded to the MaaS
 * service. For a removal, a stored MaaS package name is compared with the removed package. When no
 * name is stored, deactivation happens if no MaaS package can be found. Session-end events get the
 * manager through getInstance(true), the initialized event only triggers reactivation, and other
 * events use getInstance(false), where an inactive SDK drops them. Forwarded events go through
 * connectToMaasService as an UpgradeAction or an EventCommand.
 */
package com.zalrenex.maas360sdk.ipc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360sdk.exception.MaaS360SDKInitializationException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;

import sdk.state.RemovalReason;
import sdk.state.BlockReason;
import sdk.state.IpcCryptoUtils;
import app.logging.AppLogger;
import sdk.core.SdkManager;
import app.maas.binding.UpgradeAction;
import app.maas.binding.EventCommand;

public class RemoteIntentHandler extends BroadcastReceiver {
    public static final String TAG = RemoteIntentHandler.class.getSimpleName();

    /**
     * Reactivates through getInstance(true) only when the SDK reports it is not activated. Both
     * SDK exceptions are logged as warnings rather than rethrown, so the broadcast handling
     * continues normally.
     */
    public final void activateSdkIfNeeded() {
        try {
            if (!MaaS360SDK.isSDKActivated()) {
                SdkManager.getInstance(true).reactivate();
            }
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logWarn(TAG, e, "MaaS360SDKNotActivatedException");
        } catch (MaaS360SDKInitializationException e) {
            AppLogger.logWarn(TAG, e, "MaaS360SDKInitializationException");
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        AppLogger.logDebug(TAG,"Received Intent ", intent.getAction());

        if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intent.getAction())) {
            String packageName = null;
            Uri uri = intent.getData();
            if (uri != null) {
                // Package broadcasts carry a package: URI, so the scheme-specific part is the
                // removed package's name.
                packageName = uri.getSchemeSpecificPart();
            }
            try {
                // If the SDK is not activated, the catch below logs it and the removal broadcast
                // is ignored.
                final SdkManager manager = SdkManager.getInstance(false);
                boolean shouldDeactivate = false;
                String maasPackageName = manager.getMaasPackageName();
                // With a known MaaS package, only the removal of that package leads to
                // deactivation; removals of other packages are ignored.
                if (maasPackageName != null) {
                    if (packageName != null && packageName.equals(maasPackageName)) {
                        shouldDeactivate = true;
                    }
                } else {
                    // maasPackageName is null on this path, so the test deactivates when no MaaS
                    // package info is found or the info has no package name, whichever package was
                    // removed.
                    PackageInfo info = manager.findMaasPackageInfo();
                    if ((info != null ? info.packageName : maasPackageName) == null) {
                        shouldDeactivate = true;
                    }
                }
                if (shouldDeactivate) {
                    AppLogger.logInfo(TAG, "MaaS uninstalled. Deactivating SDK.");
                    manager.deactivate(BlockReason.MAAS_NOT_INSTALLED);
                    // The auth callback receives the removal reason only if one is registered;
                    // deactivation has already happened either way.
                    if (manager.getAuthCallback() != null) {
                        manager.getAuthCallback().setGatewayCommand(RemovalReason.MAAS_UNINSTALLED);
                    } else {
                        AppLogger.logInfo(TAG, "Listener not registered.");
                    }
                }
            } catch (MaaS360SDKNotActivatedException e) {
                AppLogger.logInfo(TAG, "SDK not activated, ignoring package removed broadcast.");
            }
            return;
        }

        // Intents that do not decode to an Event are logged and dropped.
        Event maaS360Event = IpcCryptoUtils.parseBroadcastEvent(intent);
        if (maaS360Event == null) {
            AppLogger.logDebug(TAG, "Don't know how to handle intent " + intent);
            return;
        }

        AppLogger.logInfo(TAG, "Received event ", maaS360Event.name(), " from MaaS");

        SdkManager manager = null;
        try {
            if (IpcCryptoUtils.isSessionEndEvent(maaS360Event)) {
                manager = SdkManager.getInstance(true);
            } else if (maaS360Event == Event.MAAS_APP_INITIALIZED) {
                // Initialization only triggers reactivation; nothing is forwarded to the MaaS
                // service.
                activateSdkIfNeeded();
                return;
            } else {
                manager = SdkManager.getInstance(false);
            }
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG, "SDK is not activated. Ignoring ", maaS360Event.name());
            return;
        }

        // Special handling for MaaS360 SDK upgrade event.
        if (maaS360Event == Event.MAAS_UPGRADE) {
            AppLogger.logInfo(TAG, "MaaS Upgrade Event Received");
            // The MAAS360_SDK_VERSION extra is read as a log level; the default of -1 marks it as
            // absent and leaves the level unchanged.
            int logLevel = intent.getIntExtra("MAAS360_SDK_VERSION", -1);
            if (logLevel != -1) {
                manager.setLogLevel(logLevel);
            }
            manager.connectToMaasService(new UpgradeAction());
        } else {
            manager.connectToMaasService(new EventCommand(maaS360Event, intent));
        }
    }

}

package com.zalrenex.maas360sdk.util;

import android.app.Activity;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDKUtils;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360IPCEncryptionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360RemoveMDMControlStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SSOTime;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SupportInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;

import remote.service.ipc.RemoteService;
import sdk.parcel.codec.ModelDecoder;
import sdk.state.RemovalReason;
import sdk.state.FeatureState;
import sdk.state.BlockReason;
import sdk.state.IpcCryptoUtils;
import app.logging.AppLogger;
import sdk.core.SdkManager;
import e.a.b.listener.ConfigUpdateListener;
import app.gateway.GatewayProxy;
import dlp.restrict.DlpActivityGuard;
import dlp.restrict.DlpSettings;
import app.network.pinning.CertPinningManager;
import e.a.a.clipboard.ClipboardHelper;

import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;

/**
 * Static helpers for the IPC link with the MaaS360 container. The getters fetch tagged, encoded
 * models and decode them with the session token. The handlers apply pushed updates to the SDK
 * manager, DLP settings, gateway and listener.
 */
public class MaaS360IPCUtils {
    public static final String LOG_TAG = "MaaS360IPCUtils";

    /**
     * Checks with the MaaS360 container app, for SSO login.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @param isFore
     *            App is in foreground or not.
     * @param isMultiWindow
     *            Device is in multi-window mode.
     * @throws RemoteException
     *             Communication error with mass 360
     */
    public static void checkForSSO(final RemoteService remoteService, final String sessionToken,
            final boolean isFore, final boolean isMultiWindow) throws RemoteException {

        SdkManager manager = null;
        try {
            manager = SdkManager.getInstance(false);
            // The live foreground lookup only runs when the caller reports neither foreground nor
            // multi-window. Either flag alone is enough to go ahead with the check.
            if (!(isFore || isMultiWindow)
                    && !MaaS360AppUtils.isAppInForeground(manager.getApplicationContext())) {
                AppLogger.logInfo(LOG_TAG, "Not in foreground.");
                return;
            }
            
            // The flag is raised before any remote call. The finally block lowers it on every exit
            // after this point, including when the remote service or the decoder throws.
            manager.setSsoCheckInProgress(true);

            // The same timestamp is sent to the container and later stored as the last check time.
            // The stored value therefore marks when the request started, not when it finished.
            final long requestTime = System.currentTimeMillis();
            final String[] bytes =
                    IpcCryptoUtils.serializeParcelable(sessionToken, new MaaS360SSOTime(requestTime));
            remoteService.checkForSSO(bytes);
            AppLogger.logInfo(LOG_TAG, "SSO remote call complete.");

            // Asked only after checkForSSO returned without throwing. An expired SSO timer is
            // reported to the manager as a locked container.
            final boolean isLocked = getContainerLockStatus(remoteService, sessionToken);
            manager.onContainerLockChanged(isLocked, true);
            manager.setLastSsoCheckTime(requestTime);
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logWarn(LOG_TAG, "Check for SSO : SDK not active");
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e.getMessage());
        } finally {
            // The manager stays null if getInstance throws, so the flag is only touched when an
            // instance was obtained. The early foreground return also passes through here and just
            // writes false again.
            if (manager != null) {
                manager.setSsoCheckInProgress(false);
            }
        }
    }

    /**
     * Gets the MaaS360 app configuration.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360AppConfig.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360AppConfig getAppConfiguration(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        // The response holds a tag in element 0 and the encoded payload in element 1. The decoder
        // reads them with the session token. A null or empty array means no data and yields null.
        final String[] tagAndBytes = remoteService.getAppConfiguration();
        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "MaaS360AppConfig response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360AppConfig) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the browser app configuration.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360BrowserAppConfig.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360BrowserAppConfig getBrowserAppConfig(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getBrowserAppConfig();
        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "Some error in MaaS, MaaS360BrowserAppConfig response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360BrowserAppConfig) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return boolean. True if container locked else false.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     */
    public static boolean getContainerLockStatus(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException {
        // The current time is sent wrapped in MaaS360SSOTime. A true reply means the SSO timer has
        // expired and is treated as locked.
        final long requestTime = System.currentTimeMillis();
        String[] bytes = IpcCryptoUtils.serializeParcelable(sessionToken, new MaaS360SSOTime(requestTime));
        return remoteService.hasSSOTimerExpired(bytes);
    }

    /**
     * Gets the device identity attributes.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360DeviceIdentityAttributes.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360DeviceIdentityAttributes getDeviceIdentityAttributes(
            final RemoteService remoteService, final String sessionToken) throws RemoteException,
            BadPaddingException, MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getDeviceIdentityAttributes();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG,
                    "Some error in MaaS, MaaS360DeviceIdentityAttributes response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360DeviceIdentityAttributes) ModelDecoder.decodeModel(tagAndBytes[0],
                tagAndBytes[1], sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the device security info.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360DeviceSecurityInfo.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360DeviceSecurityInfo getDeviceSecurityInfo(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getDeviceSecurityInfo();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "MaaS360DeviceSecurityInfo response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360DeviceSecurityInfo) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the app level config for the maass360 docs.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360DocsAppConfig.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360DocsAppConfig getDocsAppConfig(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getDocsAppConfig();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "Some error in MaaS, MaaS360DocsAppContext response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360DocsAppConfig) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the first party app context.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360FirstPartyAppContext.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360FirstPartyAppContext getFirstPartyAppContext(
            final RemoteService remoteService, final String sessionToken) throws RemoteException,
            BadPaddingException, MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getFirstPartyAppContext();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "Some error in MaaS, MaaS360FPAppContext response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360FirstPartyAppContext) ModelDecoder.decodeModel(tagAndBytes[0],
                tagAndBytes[1], sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the kiosk app config.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360KioskAppConfig.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360KioskAppConfig getKioskAppConfig(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getKioskAppConfig();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "Some error in MaaS, MaaS360KioskAppConfig response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360KioskAppConfig) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the MaaS 360 cotext.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360Context.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360Context getMaaS360Context(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getMaaS360Context();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "Some error in MaaS, MaaS360Context response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        MaaS360Context result = (MaaS360Context) ModelDecoder.decodeModel(tagAndBytes[0],
                tagAndBytes[1], sessionToken, sdkManager.getLogLevel());

        // If the context cannot be decoded, the method returns before the clipboard key is
        // touched, so a bad context never changes the key.
        if (result == null) {
            return null;
        }

        // A third element is optional and carries an encrypted clipboard key. With fewer than
        // three elements the clipboard key is left unchanged. A present but empty element still
        // resets the key to an empty string.
        if (tagAndBytes.length >= 3) {
            String key = "";
            if (!TextUtils.isEmpty(tagAndBytes[2])) {
                // The key is decrypted with the session token's bytes. Both this call and the
                // String conversion below use the platform default charset, which is UTF-8 on
                // Android.
                byte[] keyBytes =
                        IpcCryptoUtils.decryptBytes(sessionToken.getBytes(), tagAndBytes[2]);
                key = new String(keyBytes);
            } else {
                AppLogger.logWarn(LOG_TAG, "Empty clipboard key");
            }
            ClipboardHelper.setEncryptionKey(key);
        }

        return result;
    }

    /**
     * Returns the mass 360 sdk device network state.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360DeviceNetworkState.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360DeviceNetworkState getMaaS360DeviceNetworkState(
            final RemoteService remoteService, final String sessionToken) throws RemoteException,
            BadPaddingException, MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getMaaS360DeviceNetworkState();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "MaaS360GatewayConfig response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360DeviceNetworkState) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the mass 360 gateway connection information.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @param sdkManager
     *            SDK manager (not used).
     * @param callbackId
     *            Gateway GUID sent with the request.
     * 
     * @return MaaS360GatewayConnectionInfo.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360GatewayConnectionInfo getMaaS360GatewayConnectionInfo(
            final RemoteService remoteService, final String sessionToken,
            final SdkManager sdkManager, final String callbackId) throws RemoteException,
            BadPaddingException, MaaS360SDKNotActivatedException {
        // The callback id is wrapped and encrypted with the session token before it is sent. The
        // log level for decoding comes from the singleton.
        String[] request =
                IpcCryptoUtils.serializeParcelable(sessionToken, new MaaS360GatewayGuid(callbackId));
        final String[] tagAndBytes = remoteService.getMaaS360GatewayConnectionInfo(request);

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "MaaS360GatewayConnectionInfo response is null.");
            return null;
        }

        return (MaaS360GatewayConnectionInfo) ModelDecoder.decodeModel(tagAndBytes[0],
                tagAndBytes[1], sessionToken, SdkManager.getInstance(true).getLogLevel());
    }

    /**
     * Returns the mass 360 ipc encryption info.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360IPCEncryptionInfo.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360IPCEncryptionInfo getMaaS360IPCEncryptionInfo(
            final RemoteService remoteService, final String sessionToken) throws RemoteException,
            BadPaddingException, MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getMaaS360IPCEncrypyionInfo();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "MaaS360IPCEncryptionInfo response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360IPCEncryptionInfo) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the current policy for the app.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360Policy.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360Policy getMaaS360Policy(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getPolicies();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "Some error in MaaS, MaaS360Policy response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360Policy) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1], sessionToken,
                sdkManager.getLogLevel());
    }

    /**
     * Returns the support info for the app.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360SupportInfo.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360SupportInfo getMaaS360SupportInfoForApp(
            final RemoteService remoteService, final String sessionToken) throws RemoteException,
            BadPaddingException, MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getMaaS360SupportInfoForApp();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "MaaS360SupportInfo response is null.");
            return null;
        }
        
        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360SupportInfo) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the PIM app config.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360PIMAppConfig.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360PIMAppConfig getPIMAppConfig(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getPIMAppConfig();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "Some error in MaaS, MaaS360PIMAppContext response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360PIMAppConfig) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Gets the status for if the MDM control has been removed.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360RemoveMDMControlStatus.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360RemoveMDMControlStatus getRemoveMDMControlStatus(
            final RemoteService remoteService, final String sessionToken) throws RemoteException,
            BadPaddingException, MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getRemoveMDMControlStatus();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360RemoveMDMControlStatus) ModelDecoder.decodeModel(tagAndBytes[0],
                tagAndBytes[1], sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Gets the status for if selective wipe is enabled.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360SelectiveWipeStatus.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360SelectiveWipeStatus getSelectiveWipeStatus(
            final RemoteService remoteService, final String sessionToken) throws RemoteException,
            BadPaddingException, MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getSelectiveWipeStatus();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "Some error in MaaS, MaaS360SelectiveWipeStatus response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360SelectiveWipeStatus) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Gets the certificate pinning info for third party network requests.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return IPC parcelable.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360CertPinningInfo getThirdPartyCertPinningInfo(
            final RemoteService remoteService, final String sessionToken) throws RemoteException,
            BadPaddingException, MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getThirdPartyCertPinningInfo();

        // Unlike the other getters, this returns an empty info object instead of null, so callers
        // can use the result without a null check.
        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "Some error in MaaS, MaaS360CertPinningInfo response is null.");
            return new MaaS360CertPinningInfo();
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360CertPinningInfo) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Returns the current user info.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @return MaaS360UserInfo.
     * @throws RemoteException
     *             Communication error with mass 360.
     * @throws BadPaddingException
     *             Padding exception.
     * @throws MaaS360SDKNotActivatedException
     *             SDK is not activater.
     */
    public static MaaS360UserInfo getUserGroupInfo(final RemoteService remoteService,
            final String sessionToken) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        final String[] tagAndBytes = remoteService.getUserGroupInfo();

        if (tagAndBytes == null || tagAndBytes.length == 0) {
            AppLogger.logInfo(LOG_TAG, "MaaS360UserInfo response is null.");
            return null;
        }

        final SdkManager sdkManager = SdkManager.getInstance(true);
        return (MaaS360UserInfo) ModelDecoder.decodeModel(tagAndBytes[0], tagAndBytes[1],
                sessionToken, sdkManager.getLogLevel());
    }

    /**
     * Prompt user for PIN from container app.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @param duplicate
     *            Not used.
     * @throws RemoteException
     *             Communication error with mass 360.
     */
    public static void promptForPIN(final RemoteService remoteService, final String sessionToken,
            final boolean duplicate) throws RemoteException {
        AppLogger.logInfo(LOG_TAG, "Prompting for PIN from SDK.");
        remoteService.promptForPIN();
    }

    /**
     * Show PIN expiry notification text.
     * 
     * @param remoteService
     *            Remote service which connect to MAAS360.
     * @param sessionToken
     *            Session token for the IPC communication.
     * @throws RemoteException
     *             Communication error with mass 360.
     */
    public static void showPINExpiryNotification(final RemoteService remoteService,
            final String sessionToken) throws RemoteException {
        AppLogger.logInfo(LOG_TAG, "Showing notification for PIN expiry from SDK.");
        remoteService.showPINExpiryNotification();
    }

    /**
     * Handles update from the container app.
     * 
     * @param modelObject
     *            MaaS360 model object.
     * @param event
     *            Event.
     * @throws MaaS360SDKNotActivatedException
     *             If the sdk is not activated.
     */
    public static void handleUpdate(final IMaaS360Parcelable modelObject, final Event event)
            throws MaaS360SDKNotActivatedException {
        MaaS360IPCUtils.handleUpdate(modelObject, event, false);
    }

    /**
     * Handles update from the container app.
     * 
     * @param modelObject
     *            MaaS360 model object.
     * @param event
     *            Event.
     * @param forceApply
     *            Whether to force apply update.
     * @throws MaaS360SDKNotActivatedException
     *             If the sdk is not activated.
     */
    public static void handleUpdate(final IMaaS360Parcelable modelObject, final Event event,
            final boolean forceApply) throws MaaS360SDKNotActivatedException {

        // Throws before any handler runs when the SDK is not active, so no update is applied at
        // all.
        final SdkManager sdkManager = SdkManager.getInstance(true);
        final ConfigUpdateListener configCallback = sdkManager.getAuthCallback();

        AppLogger.logDebug(LOG_TAG, "Notifying listeners for event  : ", event.toString());

        // Each case casts modelObject to the type that matches its event, so a mismatched payload
        // throws ClassCastException. The event must not be null; it is dereferenced above and
        // switched on here.
        switch (event) {
            case DEVICE_SECURITY_INFO_CHANGE:
                handleDeviceSecurityInfoUpdate(sdkManager, (MaaS360DeviceSecurityInfo) modelObject,
                        forceApply);
                break;
            case APP_CONFIG_UPDATE:
                handleAppConfigUpdate(sdkManager, (MaaS360AppConfig) modelObject, forceApply);
                break;
            case POLICY_CHANGE:
                handlePolicyUpdate(sdkManager, (MaaS360Policy) modelObject, forceApply);
                break;
            case SELECTIVE_WIPE_STATUS_CHANGE:
                handleSelectiveWipeStatusUpdate(sdkManager, (MaaS360SelectiveWipeStatus) modelObject);
                break;
            // Context changes and shared-device login changes both carry a MaaS360Context and
            // share one handler.
            case CONTEXT_CHANGE:
                handleContextStatusChange(sdkManager, (MaaS360Context) modelObject);
                break;
            case USER_INFO_CHANGE:
                final MaaS360UserInfo userInfo = (MaaS360UserInfo) modelObject;
                sdkManager.setUserInfo(userInfo);
                configCallback.setUserInfo(userInfo);
                break;
            case DEVICE_IDENTITY_ATTRIBUTE_CHANGE:
                final MaaS360DeviceIdentityAttributes identityAttributes =
                        (MaaS360DeviceIdentityAttributes) modelObject;
                sdkManager.setIdentityAttributes(identityAttributes);
                configCallback.setDeviceIdentityAttributes(identityAttributes);
                break;
            case REMOVE_MDM_CONTROL:
                final MaaS360RemoveMDMControlStatus status = 
                        (MaaS360RemoveMDMControlStatus) modelObject;
                // A null status is handled the same as a removed MDM control. In both cases the
                // SDK is deactivated before the listener gets the removal command.
                if (status == null || status.isMDMControlRemoved()) {
                    sdkManager.deactivate(
                            BlockReason.DEACTIVATED_MAAS);
                    configCallback.setGatewayCommand(RemovalReason.REMOVED_MDM_CONTROL);
                }
                break;
            case FIRST_PARTY_APP_CONTEXT_CHANGE:
                handleFirstPartyAppContextChange(sdkManager, (MaaS360FirstPartyAppContext) modelObject);
                break;
            case KIOSK_APP_CONFIG_UPDATE:
                handleKioskAppConfigChange(sdkManager, (MaaS360KioskAppConfig) modelObject);
                break;
            // This event's payload is not read. The lock state comes from the manager.
            case CONTAINER_SSO_LOCK_UPDATE:
                handleContainerSSOLockUpdate(sdkManager);
                break;
            case SDK_ACTIVATED:
                configCallback.onInitialized();
                break;
            case PIM_APP_CONFIG_UPDATE:
                handlePIMAppConfigChange(sdkManager, (MaaS360PIMAppConfig) modelObject);
                break;
            case MAAS_SUPPORT_INFO_UPDATE:
                handleMaaS360SupportInfoChange(sdkManager, (MaaS360SupportInfo) modelObject);
                break;

            case DEVICE_NETWORK_STATE_UPDATE:
                handleDeviceNetworkStateChange(sdkManager, (MaaS360DeviceNetworkState) modelObject);
                break;
            case MAAS360_GATEWAY_STATUS_CHANGE:
                final MaaS360GatewayConnectionInfo connectionInfo =
                        (MaaS360GatewayConnectionInfo) modelObject;
                GatewayProxy proxy = (GatewayProxy) sdkManager.getEnterpriseGateway();
                proxy.updateConnectionInfo(connectionInfo);
                break;
            case DOCS_APP_CONFIG_UPDATE:
                // The docs config is stored as given, with no duplicate or null check.
                sdkManager.setDocsConfig((MaaS360DocsAppConfig) modelObject);
                break;
            case BROWSER_APP_CONFIG_UPDATE:
                handleBrowserAppConfigChange(sdkManager, (MaaS360BrowserAppConfig) modelObject);
                break;
            case SHARED_DEVICE_LOGIN_STATUS_CHANGE:
                handleContextStatusChange(sdkManager, (MaaS360Context) modelObject);
                break;
            case THIRD_PARTY_CERT_PINNING_INFO_CHANGE:
                handleThirdPartyCertPinningInfoChange(sdkManager, (MaaS360CertPinningInfo) modelObject);
                break;
            case GATEWAY_WEBSITE_AUTH_CANCEL:
                handleGatewayWebsiteAuthCancel(sdkManager);
                break;
            default:
                break;
        }
    }

    public static void handleGatewayWebsiteAuthCancel(SdkManager sdkManager) {
        ((GatewayProxy) sdkManager.getEnterpriseGateway()).notifyCallbacks();
    }

    public static void handleThirdPartyCertPinningInfoChange(SdkManager sdkManager,
            MaaS360CertPinningInfo certPinUpdate) {
        // A null update is ignored. The pinning map is rebuilt only after the new info is stored,
        // so it sees the update.
        if (certPinUpdate != null) {
            sdkManager.setCertPinningInfo(certPinUpdate);
            CertPinningManager.getInstance().refreshPinningMap();
        }
    }

    public static void handleBrowserAppConfigChange(SdkManager sdkManager,
            final MaaS360BrowserAppConfig browserAppConfig) {
        // Captured before the setter so the gateway can compare the old and new configs.
        final MaaS360BrowserAppConfig oldConfig = sdkManager.getBrowserConfig();
        // browserAppConfig must not be null, since equals is called on it. An equal config returns
        // before the gateway or the device state hear about it.
        if (browserAppConfig.equals(oldConfig))
            return;

        sdkManager.setBrowserConfig(browserAppConfig);
        ((GatewayProxy) sdkManager.getEnterpriseGateway())
                .updateBrowserConfig(browserAppConfig, oldConfig);
        if (sdkManager.getDeviceState() != null) {
            sdkManager.getDeviceState().setBrowserAppConfig(browserAppConfig);
        }
    }

    public static void handleDeviceNetworkStateChange(SdkManager sdkManager,
            final MaaS360DeviceNetworkState deviceNetworkState) {
        // Read before the new state is stored so the gateway gets both. No duplicate check is
        // made, so an unchanged state still reaches the gateway.
        final MaaS360DeviceNetworkState oldNetworkState = sdkManager.getNetworkState();
        sdkManager.setNetworkState(deviceNetworkState);
        ((GatewayProxy) sdkManager.getEnterpriseGateway()).updateNetworkState(deviceNetworkState,
                oldNetworkState);
    }

    public static void handleKioskAppConfigChange(SdkManager sdkManager,
            final MaaS360KioskAppConfig kioskConfig) {
        sdkManager.setKioskConfig(kioskConfig);
        if (sdkManager.getDeviceState() != null) {
            sdkManager.getDeviceState().setKioskAppConfig(kioskConfig);
        }
    }

    public static void handleFirstPartyAppContextChange(SdkManager sdkManager,
            final MaaS360FirstPartyAppContext firstPartyAppContext) {
        sdkManager.setFirstPartyAppContext(firstPartyAppContext);
        if (sdkManager.getDeviceState() != null) {
            sdkManager.getDeviceState().setFirstPartyAppContext(firstPartyAppContext);
        }
    }

    public static void handlePIMAppConfigChange(SdkManager sdkManager,
            final MaaS360PIMAppConfig pimAppConfig) {
        sdkManager.setPimConfig(pimAppConfig);
        if (sdkManager.getDeviceState() != null) {
            sdkManager.getDeviceState().setPIMAppConfig(pimAppConfig);
        }
    }

    /**
     * Mass 360 support information.
     * 
     * @param sdkManager
     *            SDK manager.
     * @param maaS360SupportInfo
     *            Support information.
     */
    public static void handleMaaS360SupportInfoChange(SdkManager sdkManager,
            final MaaS360SupportInfo maaS360SupportInfo) {
        final MaaS360SupportInfo oldInfo = sdkManager.getSupportInfo();
        // A null or unchanged support info is ignored. Only the manager is updated and no listener
        // is told.
        if (maaS360SupportInfo != null && !maaS360SupportInfo.equals(oldInfo)) {
            sdkManager.setSupportInfo(maaS360SupportInfo);
        }
    }

    /**
     * Handles the container SSO or multi-window mode locked update message.
     * 
     * @param sdkManager
     *            SDK manager.
     */
    public static void handleContainerSSOLockUpdate(SdkManager sdkManager) {
        final boolean isContainerLocked = sdkManager.isContainerLocked();
        final boolean isAppInForeground = MaaS360AppUtils
                .isAppInForeground(sdkManager.getApplicationContext());
        final boolean isAppInMultiWindowMode = DlpActivityGuard.isInMultiWindowMode();
        final boolean appVisible = MaaS360AppUtils.isAppVisible();

        AppLogger.logDebug(LOG_TAG, "isContainerLocked - " + isContainerLocked, " isAppInForeground - "
                + isAppInForeground, " isInMultiWindowMode - " + isAppInMultiWindowMode,
                " isAppVisible - " + appVisible);

        final boolean shouldLock = sdkManager.getContainerPolicy().isSsoEnabled();
        // The lock is acted on only when the container is locked and the container policy enables
        // SSO. In the foreground a full SSO check runs. Otherwise, in multi-window mode while
        // visible, a masking activity is started over the current activity.
        if (isContainerLocked && shouldLock && isAppInForeground) {
            MaaS360SDK.checkForSSO();
        } else if (isContainerLocked && shouldLock && isAppInMultiWindowMode && appVisible) {
            final Activity activity = sdkManager.getCurrentActivity();
            if (activity != null) {
                DlpActivityGuard.startMaskingActivity(activity);
            } else {
                AppLogger.logWarn(LOG_TAG, "Unable to retrieve current running activity");
            }
        }

        // Update the authManager with the update.
        sdkManager.getAuthCallback().setContainerLocked(isContainerLocked);
    }

    /**
     * @param sdkManager
     *            SDK manager.
     * @param maaS360Context
     *            Maas context.
     */
    public static void handleContextStatusChange(SdkManager sdkManager,
            final MaaS360Context maaS360Context) {
        // The context is stored and sent to the listener before the null check, so a null update
        // clears the stored context.
        sdkManager.setMaasContext(maaS360Context);
        sdkManager.getAuthCallback().setContext(maaS360Context);
        if (maaS360Context == null) {
            AppLogger.logWarn(LOG_TAG, "Received null update for shared device status update.");
            return;
        }

        // On a shared device with nobody signed in, the SDK is deactivated and the listener
        // receives the shared-device removal command.
        if (maaS360Context.getIsSharedDevice() && !maaS360Context.getIsUserSignedIn()) {
            AppLogger.logInfo(LOG_TAG, "Shared device. User not signed in. Selective wipe data.");
            sdkManager.deactivate(BlockReason.SHARED_DEVICE_SIGNED_OUT);
            sdkManager.getAuthCallback().setGatewayCommand(RemovalReason.SHARED_DEVICE_SIGNED_OUT);
        }
    }

    /**
     * Handles update for app configuration.
     * 
     * @param sdkManager
     *            SDK manager.
     * @param appConfig
     *            App config.
     * @param forceApply
     *            Whether to force apply update.
     */
    public static void handleAppConfigUpdate(SdkManager sdkManager,
            final MaaS360AppConfig appConfig, boolean forceApply) {
        // Check if this is a duplicate app config update.
        final MaaS360AppConfig oldAppConfig = sdkManager.getAppConfig();

        // A missing stored config counts as a change, and forceApply skips the comparison
        // entirely.
        if (forceApply || oldAppConfig == null || !oldAppConfig.equals(appConfig)) {
            sdkManager.setAppConfig(appConfig);
            sdkManager.getAuthCallback().setAppConfig(appConfig);
        } else {
            AppLogger.logWarn(LOG_TAG, "Ignoring extraneous app config update");
        }
    }

    /**
     * @param sdkManager
     *            SDK manager.
     * @param selectiveWipeStatus
     *            Selective wipe status.
     */
    public static void handleSelectiveWipeStatusUpdate(SdkManager sdkManager,
            final MaaS360SelectiveWipeStatus selectiveWipeStatus) {
        if (selectiveWipeStatus == null) {
            AppLogger.logWarn(LOG_TAG, "Received null for selective wipe status update");
            return;
        }

        final ConfigUpdateListener configCallback = sdkManager.getAuthCallback();
        // The status is stored and sent to the listener before any wipe or block, so both see it
        // even if acting on it changes SDK state.
        sdkManager.setSelectiveWipeStatus(selectiveWipeStatus);
        configCallback.setSelectiveWipeStatus(selectiveWipeStatus);

        // Enforcing a wipe and blocking the container are checked separately. One status can
        // trigger both, with the wipe first and both using the same reason.
        if (selectiveWipeStatus.isSelectiveWipeEnforced()) {
            sdkManager.wipeSdk(selectiveWipeStatus.getReason());
        }

        if (selectiveWipeStatus.isBlockContainerOnSelectiveWipe()) {
            sdkManager.deactivate(
                    selectiveWipeStatus.getReason());
            configCallback.setGatewayCommand(RemovalReason.CONTAINER_BLOCKED);
        }
    }

    /**
     * @param sdkManager
     *            SDK manager.
     * @param policy
     *            Policy.
     * @param forceApply
     *            Force apply policy update.
     */
    public static void handlePolicyUpdate(SdkManager sdkManager,
            final MaaS360Policy policy, boolean forceApply) {
        if (policy == null) {
            AppLogger.logWarn(LOG_TAG, "Ignoring null policy update");
            return;
        }
        final MaaS360Policy oldPolicy = sdkManager.getPolicy();

        // Duplicates are detected with isSamePolicy rather than equals. forceApply, or having no
        // stored policy yet, always applies the update.
        if (forceApply || oldPolicy == null || !oldPolicy.isSamePolicy(policy)) {
            sdkManager.setPolicy(policy);

            // Update DLP Settings.
            DlpSettings.getDefaultInstance().setRestrictCopyPaste(!policy.isCopyPasteAllowed());
            DlpSettings.getDefaultInstance().setRestrictExport(!policy.isSaveAsAllowed());
            DlpSettings.getDefaultInstance().setRestrictShare(!policy.isShareAllowed());
            // Screenshots are restricted only for FeatureState.DISABLED. Any other state leaves
            // them unrestricted.
            DlpSettings.getDefaultInstance().setRestrictScreenshot(
                    policy.getAllowScreenshot() == FeatureState.DISABLED);
            DlpSettings.getDefaultInstance().setRestrictRootedDevice(
                    policy.isRestrictRootedDevice());
            DlpSettings.getDefaultInstance().setSuppressNotificationsOnContainerLock(
                    policy.isRestrictNotificationsOnLock());
            DlpSettings.getDefaultInstance().setRestrictPrint(!policy.isPrintAllowed());
            DlpSettings.getDefaultInstance().setSecureViewerEnabled(policy.isSecureViewerEnabled());
            DlpSettings.getDefaultInstance().setSecureEditorEnabled(policy.isSecureEditorEnabled());
            DlpSettings.getDefaultInstance().setSecureEmailEnabled(policy.isSecureEmailEnabled());
            DlpSettings.getDefaultInstance().setSecureBrowserEnabled(
                    policy.isSecureBrowserEnabled());
            try {
                // Check for rooted device.
                final MaaS360DeviceSecurityInfo securityInfo = MaaS360SDK.getDeviceSecurityInfo();
                // The app data is wiped only when all three hold: the device reports rooted, the
                // container policy enables the rooted check, and the new policy restricts rooted
                // devices. A null security info skips the wipe.
                if (securityInfo != null && securityInfo.isDeviceRooted()
                        && sdkManager.getContainerPolicy().isRootedCheckEnabled()
                        && policy.isRestrictRootedDevice()) {
                    AppLogger.logInfo(LOG_TAG,
                            "Device rooted and restriction is on. Applying rooted device restriction.");
                    MaaS360DLPSDKUtils.wipeAppData(sdkManager.getApplicationContext());
                }
            } catch (MaaS360SDKNotActivatedException e) {
                AppLogger.logWarn(LOG_TAG, "Handle Policy update. SDK not activated");
            }

            // The whitelist combines the container package (if known), the browser, PIM and docs
            // packages derived from the MaaS360 package name, the policy's own list and this app's
            // package. Duplicates collapse in the set.
            final Set<String> whiteList = new HashSet<String>();
            final String containerId = sdkManager.getMaasPackageId();
            final String secureBrowserId = MaaS360AppUtils.getSecureBrowserPackageName(sdkManager
                    .getMaasPackageName());
            final String sePimId = MaaS360AppUtils.getMaaS360PIMPackageName(sdkManager
                    .getMaasPackageName());
            final String seDocsId = MaaS360AppUtils.getMaaS360DocsPackageName(sdkManager
                    .getMaasPackageName());
            if (containerId != null) {
                whiteList.add(containerId);
            }
            whiteList.add(secureBrowserId);
            whiteList.add(sePimId);
            whiteList.add(seDocsId);
            if (policy.getWhiteListedApps() != null) {
                whiteList.addAll(policy.getWhiteListedApps());
            }
            whiteList.add(sdkManager.getApplicationContext().getApplicationInfo().packageName);
            DlpSettings.getDefaultInstance().setWhitelistedApps(whiteList);
            
            DlpSettings.getDefaultInstance().setRestrictImportFromCamera(policy.isRestrictFromCamera());
            DlpSettings.getDefaultInstance().setRestrictImportFromGallery(policy.isRestrictFromGallery());
            DlpSettings.getDefaultInstance().setRestrictImportFromSDCard(policy.isRestrictFromSDCard());
            DlpSettings.getDefaultInstance().setAllowImportFromApps(policy.isAllowImportFromApps());
            DlpSettings.getDefaultInstance().setFileImportAllowedApps(policy.getFileImportAllowedApps());
            DlpSettings.getDefaultInstance().setRestrictImport(policy.isRestrictImport());
            DlpSettings.getDefaultInstance().setWorkplaceApps(policy.getWorkplaceApps());
            
            // Update gateway.
            GatewayProxy proxy = (GatewayProxy) sdkManager.getEnterpriseGateway();
            // The gateway receives both policies, and the old one is null on the first policy. It
            // must be read before setPolicy above replaces it.
            proxy.updatePolicy(policy, oldPolicy);

            // The listener is told last, after the DLP settings and the gateway already reflect
            // the new policy.
            sdkManager.getAuthCallback().setPolicy(policy);
        } else {
            AppLogger.logWarn(LOG_TAG, "Ignoring extraneous policy update :  " + policy.getName()
                    + "  Version - " + policy.getVersion());
        }
        // Runs whether the update was applied or dropped as a duplicate, but only when forceApply
        // is false. With forceApply false and an unchanged policy, the device state still gets the
        // policy. With forceApply true, the policy is applied everywhere else but the device state
        // is left as it was.
        if (sdkManager.getDeviceState() != null && !forceApply) {
            sdkManager.getDeviceState().setPolicy(policy);
        }
    }

    /**
     * Handles update for device security info.
     * 
     * @param sdkManager
     *            SDK manager.
     * @param deviceSecurityInfo
     *            Device security info.
     * @param forceApply
     *            Whether to force apply update.
     */
    public static void handleDeviceSecurityInfoUpdate(SdkManager sdkManager,
            MaaS360DeviceSecurityInfo deviceSecurityInfo, boolean forceApply) {

        if (deviceSecurityInfo == null) {
            AppLogger.logWarn(LOG_TAG, "Ignoring null device security info update");
            return;
        }

        // Check if this is a duplicate update.
        final MaaS360DeviceSecurityInfo oldSecurityInfo = sdkManager.getSecurityInfo();
        // Same duplicate rule as for policies, but using equals. A forced update is applied even
        // when unchanged.
        if (forceApply || oldSecurityInfo == null || !oldSecurityInfo.equals(deviceSecurityInfo)) {
            sdkManager.setSecurityInfo(deviceSecurityInfo);
            try {
                // If getPolicy throws because the SDK is not active, the log-level update and the
                // rooted check are both skipped. The info is still stored and sent to the
                // listener.
                MaaS360Policy policyInfo = MaaS360SDK.getPolicy();
                MaaS360LogControllerUtils.handleLogLevelUpdate(deviceSecurityInfo);
                // This applies the same three-part rooted condition as the policy path, using the
                // stored policy against the new security info. Either kind of update can therefore
                // trigger the wipe.
                if (policyInfo != null && policyInfo.isRestrictRootedDevice()
                        && deviceSecurityInfo.isDeviceRooted()
                        && sdkManager.getContainerPolicy().isRootedCheckEnabled()) {
                    AppLogger.logInfo(LOG_TAG,
                            "Device rooted and restriction is on. Applying rooted device restriction.");
                    MaaS360DLPSDKUtils.wipeAppData(sdkManager.getApplicationContext());
                }
            } catch (MaaS360SDKNotActivatedException e) {
                AppLogger.logWarn(LOG_TAG, "Handle device security update. SDK not activated");
            }
            sdkManager.getAuthCallback().setDeviceSecurityInfo(deviceSecurityInfo);
        } else {
            AppLogger.logWarn(LOG_TAG, "Ignoring extraneous device security info update.");
        }
    }

}

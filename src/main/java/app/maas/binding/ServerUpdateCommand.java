/*
 * Runs a full refresh: it pulls context, wipe status, security info, policy, user info, identity
 * attributes, app config, network state and IPC encryption info from the remote service, stores
 * each on the SdkManager, and then reports them through handleUpdate. Subclasses only choose the
 * event type, and InitSdkCommand's INIT_SDK also activates the manager. All manager state is set
 * and the key manager initialized before activation, before the container-lock step and before the
 * listener notifications.
 */
package app.maas.binding;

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
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;
import com.zalrenex.maas360sdk.util.WorkplaceCertPinningCallback;

import sdk.core.SdkManager;
import app.logging.AppLogger;
import remote.service.ipc.RemoteService;
import app.network.pinning.CertPinningManager;

public abstract class ServerUpdateCommand extends MaasServiceConnection {

	public static final String TAG = ServerUpdateCommand.class.getSimpleName();

	@Override
	public void performAction(SdkManager manager, String appId, RemoteService remoteService) throws Exception {
		MaaS360Context ctx = MaaS360IPCUtils.getMaaS360Context(remoteService, appId);
		// A null context aborts the refresh before anything is stored or reported.
		if (ctx == null) {
			AppLogger.logError(TAG, "MaaS context is null");
			return;
		}

		manager.setMaasContext(ctx);

		MaaS360SelectiveWipeStatus wipeStatus = MaaS360IPCUtils.getSelectiveWipeStatus(remoteService, appId);
		manager.setSelectiveWipeStatus(wipeStatus);

		MaaS360DeviceSecurityInfo secInfo = MaaS360IPCUtils.getDeviceSecurityInfo(remoteService, appId);
		manager.setSecurityInfo(secInfo);

		MaaS360Policy policy = MaaS360IPCUtils.getMaaS360Policy(remoteService, appId);
		manager.setPolicy(policy);

		MaaS360UserInfo userInfo = MaaS360IPCUtils.getUserGroupInfo(remoteService, appId);
		manager.setUserInfo(userInfo);

		MaaS360DeviceIdentityAttributes devAttr = MaaS360IPCUtils.getDeviceIdentityAttributes(remoteService, appId);
		manager.setIdentityAttributes(devAttr);

		MaaS360AppConfig appConfig = MaaS360IPCUtils.getAppConfiguration(remoteService, appId);
		manager.setAppConfig(appConfig);


		// The lock status is read here but applied to the manager only after activation, further
		// down.
		boolean isLocked = MaaS360IPCUtils.getContainerLockStatus(remoteService, appId);

		String platformId = manager.getApplicationContext().getPackageName();

		// The PIM, docs and browser package names are derived from the context's package name, so
		// each app-specific config is fetched only by the app whose own package matches. The kiosk
		// check uses a fixed name.
		if (MaaS360AppUtils.getMaaS360PIMPackageName(ctx.getMaaS360PackageName()).equals(platformId)) {
			MaaS360PIMAppConfig pimAppConfig = MaaS360IPCUtils.getPIMAppConfig(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(pimAppConfig, Event.PIM_APP_CONFIG_UPDATE);
		}
		if (MaaS360AppUtils.getMaaS360DocsPackageName(ctx.getMaaS360PackageName()).equals(platformId)) {
			MaaS360DocsAppConfig docsAppConfig = MaaS360IPCUtils.getDocsAppConfig(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(docsAppConfig, Event.DOCS_APP_CONFIG_UPDATE);
		}
		if (MaaS360AppUtils.getSecureBrowserPackageName(ctx.getMaaS360PackageName()).equals(platformId)) {
			MaaS360BrowserAppConfig browserAppConfig = MaaS360IPCUtils.getBrowserAppConfig(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(browserAppConfig, Event.BROWSER_APP_CONFIG_UPDATE);
		}
		if (MaaS360AppUtils.getKioskPackageName().equals(platformId)) {
			MaaS360KioskAppConfig kioskAppConfig = MaaS360IPCUtils.getKioskAppConfig(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(kioskAppConfig, Event.KIOSK_APP_CONFIG_UPDATE);
		}
		// Stays null for internal apps, so the final cert-pinning update carries null for them.
		MaaS360CertPinningInfo thirdPartyCertPinningInfo = null;
		// Internal apps get the first-party context and support info; all other apps get
		// third-party cert-pinning info instead, the same split EventCommand uses.
		if (MaaS360AppUtils.isInternalMaaS360App(platformId, ctx.getMaaS360PackageName())) {
			MaaS360FirstPartyAppContext firstPartyAppCtx = MaaS360IPCUtils.getFirstPartyAppContext(remoteService,
					appId);
			MaaS360IPCUtils.handleUpdate(firstPartyAppCtx, Event.FIRST_PARTY_APP_CONTEXT_CHANGE);
			MaaS360IPCUtils.handleUpdate(MaaS360IPCUtils.getMaaS360SupportInfoForApp(remoteService, appId),
					Event.MAAS_SUPPORT_INFO_UPDATE);
		} else {
			thirdPartyCertPinningInfo = MaaS360IPCUtils.getThirdPartyCertPinningInfo(remoteService, appId);
			// On every refresh, the shared pinning callback is added or removed according to the
			// enabled flag.
			if (thirdPartyCertPinningInfo.getCertPinningEnabled()) {
				CertPinningManager.getInstance().addCallback(WorkplaceCertPinningCallback.getInstance());
			} else {
				CertPinningManager.getInstance().removeCallback(WorkplaceCertPinningCallback.getInstance());
			}
		}
		MaaS360DeviceNetworkState networkState = MaaS360IPCUtils.getMaaS360DeviceNetworkState(remoteService, appId);
		manager.setNetworkState(networkState);
		MaaS360IPCEncryptionInfo info = MaaS360IPCUtils.getMaaS360IPCEncryptionInfo(remoteService, appId);
		manager.setEncryptionInfo(info);
		// The key manager is built from the encryption info just stored, and this happens before
		// activation.
		manager.initKeyManager(info);
		// Of the subclasses here, only InitSdkCommand returns INIT_SDK, so only the initial
		// refresh activates the manager.
		if (getEventType() == Event.INIT_SDK) {
			MaaS360AppUtils.isInternalMaaS360App(manager.getApplicationContext()
					.getPackageName(), manager.getMaasPackageName());
			manager.activate();
		}
		// The lock state is applied here with true. An SSO check with both flags false follows
		// only when the container is locked and its policy is enabled.
		manager.onContainerLockChanged(isLocked, true);
		MaaS360IPCUtils.handleUpdate(null, Event.CONTAINER_SSO_LOCK_UPDATE, true);
		if (isLocked && manager.getContainerPolicy().isEnabled()) {
			MaaS360IPCUtils.checkForSSO(remoteService, appId, false, false);
		}
		// The stored values are reported in a fixed order, each with a trailing true; only the
		// cert-pinning update omits that flag.
		MaaS360IPCUtils.handleUpdate(ctx, Event.CONTEXT_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(wipeStatus, Event.SELECTIVE_WIPE_STATUS_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(policy, Event.POLICY_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(secInfo, Event.DEVICE_SECURITY_INFO_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(appConfig, Event.APP_CONFIG_UPDATE, true);
		MaaS360IPCUtils.handleUpdate(userInfo, Event.USER_INFO_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(devAttr, Event.DEVICE_IDENTITY_ATTRIBUTE_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(networkState, Event.DEVICE_NETWORK_STATE_UPDATE, true);
		MaaS360IPCUtils.handleUpdate(thirdPartyCertPinningInfo, Event.THIRD_PARTY_CERT_PINNING_INFO_CHANGE);

		// A level of zero, or one at or above 669, skips handleVersion. For example, a level of 5
		// is forwarded and 669 is not.
		if (manager.getLogLevel() != 0
				&& manager.getLogLevel() < 669) {
			manager.getAuthCallback().handleVersion(manager.getLogLevel());
		}
	}
}

/*
 * Handles one incoming event, named by the Event and Intent it was built with. For most events it
 * fetches the matching piece of state from the remote service and passes it to handleUpdate under
 * that same event. A few events act on the SdkManager instead or as well: the container lock state
 * is pushed to it, and force-authentication and gateway credential prompts queue further commands
 * through connectToMaasService. Gateway events read an encrypted GUID from the intent and go on
 * only when the gateway proxy allows that GUID.
 */
package app.maas.binding;

import android.content.Intent;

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
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

import sdk.core.SdkManager;
import app.gateway.GatewayProxy;
import remote.service.ipc.RemoteService;
import sdk.state.IpcCryptoUtils;

public class EventCommand extends MaasServiceConnection {

	public final Event event;
	/**
	 * Only the three gateway cases read this, and they expect its extras to carry
	 * GATEWAY_GUID_INTENT_EXTRA_STRING; for every other event the intent is never touched.
	 */
	public final Intent intent;

	public EventCommand(Event event, Intent intent) {
		this.event = event;
		this.intent = intent;
	}

	@Override
	public void performAction(SdkManager manager, String appId, RemoteService remoteService) throws Exception {
		// Each case fetches fresh state when the command runs rather than reading it from the
		// intent, so the payload reflects the service at handling time.
		switch (event) {
		case REMOVE_MDM_CONTROL:
			MaaS360IPCUtils.handleUpdate(MaaS360IPCUtils.getRemoveMDMControlStatus(remoteService, appId), event);
			break;
		case DEVICE_SECURITY_INFO_CHANGE:
			MaaS360DeviceSecurityInfo secInfo = MaaS360IPCUtils.getDeviceSecurityInfo(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(secInfo, event);
			break;
		case SELECTIVE_WIPE_STATUS_CHANGE:
			MaaS360SelectiveWipeStatus wipeStatus = MaaS360IPCUtils.getSelectiveWipeStatus(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(wipeStatus, event);
			break;
		case POLICY_CHANGE:
			MaaS360Policy policy = MaaS360IPCUtils.getMaaS360Policy(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(policy, event);
			break;
		case CONTEXT_CHANGE:
			MaaS360Context maaS360Context = MaaS360IPCUtils.getMaaS360Context(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(maaS360Context, event);
			break;
		case FIRST_PARTY_APP_CONTEXT_CHANGE:
			MaaS360FirstPartyAppContext firstPartyAppContext = MaaS360IPCUtils.getFirstPartyAppContext(remoteService,
					appId);
			MaaS360IPCUtils.handleUpdate(firstPartyAppContext, event);
			break;
		case USER_INFO_CHANGE:
			MaaS360UserInfo userInfo = MaaS360IPCUtils.getUserGroupInfo(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(userInfo, event);
			break;
		case DEVICE_IDENTITY_ATTRIBUTE_CHANGE:
			MaaS360DeviceIdentityAttributes devAttr = MaaS360IPCUtils.getDeviceIdentityAttributes(remoteService,
					appId);
			MaaS360IPCUtils.handleUpdate(devAttr, event);
			break;
		case CONTAINER_SSO_LOCK_UPDATE:
			boolean isLocked = MaaS360IPCUtils.getContainerLockStatus(remoteService, appId);
			// The lock state goes to the manager with false as the second argument, while the full
			// refresh in ServerUpdateCommand passes true; the notification that follows carries no
			// payload.
			manager.onContainerLockChanged(isLocked, false);
			MaaS360IPCUtils.handleUpdate(null, event);
			break;
		case APP_CONFIG_UPDATE:
			MaaS360AppConfig appConfig = MaaS360IPCUtils.getAppConfiguration(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(appConfig, event);
			break;
		case PIM_APP_CONFIG_UPDATE:
			MaaS360PIMAppConfig pimAppConfig = MaaS360IPCUtils.getPIMAppConfig(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(pimAppConfig, event);
			break;
		case DOCS_APP_CONFIG_UPDATE:
			MaaS360DocsAppConfig docsAppConfig = MaaS360IPCUtils.getDocsAppConfig(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(docsAppConfig, event);
			break;
		case BROWSER_APP_CONFIG_UPDATE:
			MaaS360BrowserAppConfig browserAppConfig = MaaS360IPCUtils.getBrowserAppConfig(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(browserAppConfig, event);
			break;
		case SHARED_DEVICE_LOGIN_STATUS_CHANGE:
			// Re-fetches the same context as CONTEXT_CHANGE but reports it under the shared-device
			// event.
			MaaS360Context maaS360SharedDeviceContext = MaaS360IPCUtils.getMaaS360Context(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(maaS360SharedDeviceContext, event);
			break;
		case DEVICE_NETWORK_STATE_UPDATE:
			MaaS360DeviceNetworkState networkState = MaaS360IPCUtils.getMaaS360DeviceNetworkState(remoteService,
					appId);
			MaaS360IPCUtils.handleUpdate(networkState, event);
			break;
		case MAAS360_GATEWAY_STATUS_CHANGE:
			// The GUID is decrypted using appId before use; an intent without extras throws here.
			// The cast below requires getEnterpriseGateway to return a GatewayProxy.
			String gId = intent.getExtras().getString("GATEWAY_GUID_INTENT_EXTRA_STRING");
			String guid = new String(IpcCryptoUtils.decryptWithKey(appId, gId));
			// Connection info is fetched and reported only for GUIDs the proxy allows; for any
			// other GUID the event is dropped without notice.
			if (((GatewayProxy) manager.getEnterpriseGateway()).isAllowed(guid)) {
				MaaS360IPCUtils.handleUpdate(MaaS360IPCUtils.getMaaS360GatewayConnectionInfo(remoteService,
						appId, manager, guid), event);
			}
			break;
		case FORCE_AUTHENTICATION:
			// Queues a separate ForceAuthenticationCommand rather than acting on this connection;
			// that command only logs when it runs.
			manager.connectToMaasService(new ForceAuthenticationCommand());
			break;
		case MAAS_SUPPORT_INFO_UPDATE:
			String packageName = manager.getMaasPackageName();
			boolean isInternalApp = MaaS360AppUtils.isInternalMaaS360App(manager.getApplicationContext()
					.getPackageName(), packageName);
			// Support info goes only to internal apps, judged by comparing this app's package with
			// the manager's package name; the cert-pinning case below uses the opposite test.
			if (isInternalApp) {
				MaaS360IPCUtils.handleUpdate(MaaS360IPCUtils.getMaaS360SupportInfoForApp(remoteService, appId), event);
			}
			break;
		case THIRD_PARTY_CERT_PINNING_INFO_CHANGE:
			boolean isInternalMaaS360App = MaaS360AppUtils.isInternalMaaS360App(manager.getApplicationContext()
					.getPackageName(), manager.getMaasPackageName());
			if (!isInternalMaaS360App) {
				MaaS360CertPinningInfo certPinningInfo = MaaS360IPCUtils.getThirdPartyCertPinningInfo(remoteService,
						appId);
				MaaS360IPCUtils.handleUpdate(certPinningInfo, event);
			}
			break;
		case GATEWAY_WEBSITE_AUTH_CANCEL:
			String gId2 = intent.getExtras().getString("GATEWAY_GUID_INTENT_EXTRA_STRING");
			// Uses the same decrypt-and-allow check as the status case, but the cancel is reported
			// with no payload.
			String guid2 = new String(IpcCryptoUtils.decryptWithKey(appId, gId2));
			if (((GatewayProxy) manager.getEnterpriseGateway()).isAllowed(guid2)) {
				MaaS360IPCUtils.handleUpdate(null, event);
			}
			break;
		case KIOSK_APP_CONFIG_UPDATE:
			MaaS360KioskAppConfig kioskAppConfig = MaaS360IPCUtils.getKioskAppConfig(remoteService, appId);
			MaaS360IPCUtils.handleUpdate(kioskAppConfig, event);
			break;
		case SHOW_GATEWAY_CREDS_ACTIVITY:
			String gId3 = intent.getExtras().getString("GATEWAY_GUID_INTENT_EXTRA_STRING");
			String guid3 = new String(IpcCryptoUtils.decryptWithKey(appId, gId3));
			if (((GatewayProxy) manager.getEnterpriseGateway()).isAllowed(guid3)) {
				// Unlike the other gateway cases, this queues a GatewayCredsPrompt for the
				// decrypted GUID instead of calling handleUpdate.
				manager.connectToMaasService(new GatewayCredsPrompt(guid3));
			}
			break;
		// Events with no case, such as INIT_SDK and CHECK_FOR_SSO, have no effect here.
		default:
			break;
		}
	}

	@Override
	public Event getEventType() {
		// Returns the constructor's event, so this one class stands in for many event types.
		return event;
	}
}

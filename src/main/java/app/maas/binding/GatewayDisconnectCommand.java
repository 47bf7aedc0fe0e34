/*
 * Asks the remote service to disconnect the gateway named by the held GUID object, logging first.
 * It reports the gateway-status event type, as GatewayStatusCommand does, although that command
 * reconnects.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;

import sdk.core.SdkManager;
import app.logging.AppLogger;
import remote.service.ipc.RemoteService;
import sdk.state.IpcCryptoUtils;

public class GatewayDisconnectCommand extends MaasServiceConnection {

	public static final String TAG = GatewayDisconnectCommand.class.getSimpleName();

	public MaaS360GatewayGuid gatewayGuid;

	public GatewayDisconnectCommand(MaaS360GatewayGuid gatewayGuid) {
		this.gatewayGuid = gatewayGuid;
	}

	@Override
	public void performAction(SdkManager manager, String appId, RemoteService remoteService) throws Exception {
		AppLogger.logInfo(TAG, "Executing MaaS360GatewayDisconnectMethod");
		// The GUID is serialized together with appId through IpcCryptoUtils rather than sent as a
		// raw parcelable.
		remoteService.disconnectMaaS360Gateway(IpcCryptoUtils.serializeParcelable(appId, gatewayGuid));
	}

	@Override
	public Event getEventType() {
		return Event.MAAS360_GATEWAY_STATUS_CHANGE;
	}

}

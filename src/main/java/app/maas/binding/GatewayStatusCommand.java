/*
 * Wraps a plain GUID string in a gateway GUID object at construction. When run, it asks the remote
 * service to reconnect that gateway, serializing the GUID with appId as GatewayDisconnectCommand
 * does.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;

import sdk.core.SdkManager;
import remote.service.ipc.RemoteService;
import sdk.state.IpcCryptoUtils;

public class GatewayStatusCommand extends MaasServiceConnection {

	public MaaS360GatewayGuid gatewayGuid;

	public GatewayStatusCommand(String guid) {
		gatewayGuid = new MaaS360GatewayGuid(guid);
	}

	@Override
	public void performAction(SdkManager manager, String appId, RemoteService remoteService) throws Exception {
		remoteService.reconnectMaaS360Gateway(IpcCryptoUtils.serializeParcelable(appId, gatewayGuid));
	}

	@Override
	public Event getEventType() {
		return Event.MAAS360_GATEWAY_STATUS_CHANGE;
	}

}

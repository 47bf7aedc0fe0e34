/*
 * Asks the connected MaaS service to show its gateway credentials screen for one gateway ID, once
 * the base connection class has authenticated and set up a shared secret. The gateway GUID goes
 * across encrypted with that secret, along with whether this app is in the foreground.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;

import app.logging.AppLogger;
import remote.service.ipc.RemoteService;
import sdk.core.SdkManager;
import sdk.state.IpcCryptoUtils;

public class GatewayCredsPrompt extends MaasServiceConnection {

	public static final String TAG = ForceAuthenticationCommand.class
			.getSimpleName();
	public MaaS360GatewayGuid gatewayGuid;

	public GatewayCredsPrompt(String gatewayId) {
		// The GUID is built once, when the command is created, and is reused for every connection
		// that runs this command.
		this.gatewayGuid = new MaaS360GatewayGuid(gatewayId);
	}

	@Override
	public void performAction(SdkManager maasClient, String sharedSecret,
			RemoteService ra) throws Exception {
		AppLogger.logInfo(TAG, "Prompting for gateway creds activity");
		// The foreground flag is checked when the command runs, not when it is created. The GUID
		// is serialized with the shared secret passed in by onServiceConnected, so it always uses
		// the key just looked up or exchanged for this MaaS package.
		ra.showGatewayCredsActivity(
				MaaS360AppUtils.isAppInForeground(maasClient
						.getApplicationContext()), IpcCryptoUtils
						.serializeParcelable(sharedSecret, gatewayGuid));

	}

	@Override
	public Event getEventType() {
		return Event.SHOW_GATEWAY_CREDS_ACTIVITY;
	}

}

/*
 * Asks the remote service to run an SSO check for this app, passing the two flags given at
 * construction straight to checkForSSO. Its event type is CHECK_FOR_SSO. ServerUpdateCommand makes
 * the same call directly with both flags false.
 */
package app.maas.binding;

import android.os.RemoteException;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

import sdk.core.SdkManager;
import remote.service.ipc.RemoteService;

public class CheckSsoCommand extends MaasServiceConnection {

	public boolean forceCheck;
	public boolean notifyChange;

	public CheckSsoCommand(boolean forceCheck, boolean notifyChange) {
		this.forceCheck = forceCheck;
		this.notifyChange = notifyChange;
	}

	@Override
	public void performAction(SdkManager manager, String appId, RemoteService remoteService) throws RemoteException {
		MaaS360IPCUtils.checkForSSO(remoteService, appId, forceCheck, notifyChange);
	}

	@Override
	public Event getEventType() {
		return Event.CHECK_FOR_SSO;
	}
}

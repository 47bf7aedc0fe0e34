/*
 * Queued by EventCommand when a FORCE_AUTHENTICATION event arrives. Its action makes no remote
 * call and only writes an info log, and it reports FORCE_AUTHENTICATION as its event type.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;

import sdk.core.SdkManager;
import app.logging.AppLogger;
import remote.service.ipc.RemoteService;

public class ForceAuthenticationCommand extends MaasServiceConnection {

	public static final String TAG = ForceAuthenticationCommand.class.getSimpleName();

	@Override
	public void performAction(SdkManager manager, String appId, RemoteService remoteService) throws Exception {
		AppLogger.logInfo(TAG, "Force authenticated app");
	}

	@Override
	public Event getEventType() {
		return Event.FORCE_AUTHENTICATION;
	}

}

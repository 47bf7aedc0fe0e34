/*
 * Forwards a host and the caller's request code to the remote service's user prompt. Its event
 * type is PROMPT_USER_FOR_UNTRUSTED_SITES.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;

import sdk.core.SdkManager;
import app.logging.AppLogger;
import remote.service.ipc.RemoteService;

public class PromptUserCommand extends MaasServiceConnection {

	public static final String TAG = PromptUserCommand.class.getSimpleName();

	public String siteUrl;
	public int requestCode;

	public PromptUserCommand(String host, int requestCode) {
		// The constructor's host argument is stored unchanged and sent as is.
		this.siteUrl = host;
		this.requestCode = requestCode;
	}

	@Override
	public void performAction(SdkManager manager, String appId, RemoteService remoteService) throws Exception {
		AppLogger.logInfo(TAG, "Executing MaaS360GatewayPromptUserMethod");
		remoteService.promptUserForHostName(siteUrl, requestCode);
	}

	@Override
	public Event getEventType() {
		return Event.PROMPT_USER_FOR_UNTRUSTED_SITES;
	}

}

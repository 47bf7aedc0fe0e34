/*
 * Asks the MaaS service to prompt the user for credentials to a website, after the base connection
 * class has authenticated and set up a shared secret. All the prompt details are fixed at
 * construction and sent as one encrypted parameter object.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360WebSiteCredPromptParam;

import app.logging.AppLogger;
import remote.service.ipc.RemoteService;
import sdk.core.SdkManager;
import sdk.state.IpcCryptoUtils;

public class WebsiteAuthPrompt extends MaasServiceConnection {

	public static final String TAG = WebsiteAuthPrompt.class.getSimpleName();

	public String siteUrl;
	public int authType;
	public String userName;
	public String domain;
	public String authRealm;
	/**
	 * Copied unchanged into the prompt parameter, with no checks here.
	 */
	public int sequence;

	public WebsiteAuthPrompt(String siteUrl, int authType, String userName,
			String domain, String authRealm, int sequence) {
		this.siteUrl = siteUrl;
		this.authRealm = authRealm;
		this.authType = authType;
		this.userName = userName;
		this.domain = domain;
		this.sequence = sequence;
	}

	@Override
	public void performAction(SdkManager maasClient, String sharedSecret,
			RemoteService ra) throws Exception {
		AppLogger.logInfo(TAG, "Executing MaaS360WebsiteAuthPromptMethod");
		// The parameter object is built anew on each run from the stored fields, in the
		// constructor's argument order, and serialized with the shared secret just looked up or
		// exchanged for this MaaS package.
		ra.promptUserForWebsiteCred(IpcCryptoUtils.serializeParcelable(
				sharedSecret,
				new MaaS360WebSiteCredPromptParam(siteUrl, authType, userName,
						domain, authRealm, sequence)));

	}

	@Override
	public Event getEventType() {
		return Event.PROMPT_USER_FOR_WEBSITE_AUTH;
	}

}

package app.gateway;

import android.webkit.WebView;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360sdk.exception.MaaS360SDKEnterpriseGatewayNotEnabledException;

import app.tunnel.state.ConnectionStateTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards web view, policy, config and network updates to the gateway manager
 * while the gateway is enabled.
 *
 */
public class GatewayProxy implements WebViewObserver, ConnectionStateTag {

	/** Registered connection callbacks */
	public List<ConnectionCallback> callbacks = new ArrayList<ConnectionCallback>();

	/**
	 * Callback invoked by {@link #notifyCallbacks()}.
	 */
	public interface ConnectionCallback {
		/**
		 * Called with no arguments, so listeners must query the state themselves, for example
		 * through isActive().
		 */
		void onStateChanged();
    }

	public GatewayProxy() {
    }

	/**
	 * @return true if the gateway is enabled
	 */
	public boolean isActive() {
		return GatewayManager.getInstance().isEnabled();
	}

	/**
	 * {@inheritDoc}
	 * @see WebViewObserver
	 */
	@Override
	public void attachWebView(WebView webView) {
		// This and the update methods below check the flag on every call. Updates that arrive
		// while the gateway is disabled are dropped, not queued.
		if (GatewayManager.getInstance().isEnabled()) {
			GatewayManager.getInstance().setProxyOnWebView(webView);
		}
	}

	public void updatePolicy(MaaS360Policy newPolicy, MaaS360Policy oldPolicy) {
		if (GatewayManager.getInstance().isEnabled()) {
			GatewayManager.getInstance().onPolicyUpdated(newPolicy, oldPolicy);
		}
	}

	public void updateConnectionInfo(
			MaaS360GatewayConnectionInfo gatewayConnectionInfo) {
		if (GatewayManager.getInstance().isEnabled()) {
			GatewayManager.getInstance().updateGatewayConnectionInfo(gatewayConnectionInfo);
		}
	}

	public void updateBrowserConfig(MaaS360BrowserAppConfig newConfig,
			MaaS360BrowserAppConfig oldConfig) {
		if (GatewayManager.getInstance().isEnabled()) {
			GatewayManager.getInstance().onBrowserAppConfigUpdated(newConfig, oldConfig);
		}
	}

	public void updateNetworkState(MaaS360DeviceNetworkState newNetworkState,
			MaaS360DeviceNetworkState oldNetworkState) {
		if (GatewayManager.getInstance().isEnabled()) {
			GatewayManager.getInstance().onDeviceNetworkStateUpdated(newNetworkState, oldNetworkState);
		}
	}

	/**
	 * @return whether the gateway is used for the url; false if the gateway is not enabled.
	 */
	public boolean isAllowed(String url) {
		if (GatewayManager.getInstance().isEnabled()) {
			return GatewayManager.getInstance().isUsingGateway(url);
		}
		// A disabled gateway reports false for every url.
		return false;
	}

	/**
	 * Hands over to the gateway manager once the gateway is known to be enabled.
	 *
	 * @throws MaaS360SDKEnterpriseGatewayNotEnabledException
	 *             is thrown if Enterprise Gateway is not enabled for the user.
	 */
	public void disconnect() throws MaaS360SDKEnterpriseGatewayNotEnabledException {
		// Throw an exception if Gateway is not Enabled
		if (!GatewayManager.getInstance().isEnabled()) {
			// Thrown before any other manager call, so a disabled gateway is not touched here.
			throw new MaaS360SDKEnterpriseGatewayNotEnabledException();
		}
		GatewayManager.getInstance().disconnectGateway();
	}

	/**
	 * Notify any listeners of a connection state change.
	 */
	public void notifyCallbacks() {
		// size() is read on every pass, so a callback added during notification also runs in this
		// pass, and removing one can skip the next. Callbacks run on the caller's thread.
		for (int i = 0; i < this.callbacks.size(); i++) {
			callbacks.get(i).onStateChanged();
		}
	}

}

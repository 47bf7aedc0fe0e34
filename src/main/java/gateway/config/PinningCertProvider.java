package gateway.config;

import android.text.TextUtils;

import app.logging.AppLogger;
import app.network.pinning.CertificateGroup;
import app.network.pinning.CertificateSource;
import app.network.pinning.PinningCallback;

import gateway.config.impl.GatewayProxyApiImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exposes provider for apps or SDK's using Gateway to register {@link PinningCallback} for
 * gateway cert pinning.
 */
public class PinningCertProvider implements PinningCallback {

	public final static String LOG_TAG = "a";

	public static PinningCertProvider sInstance;

	/**
	 * Lazily creates the shared provider. The same instance is added and removed as a pinning
	 * callback, so callers must use this rather than a new instance.
	 */
	public static PinningCertProvider getInstance() {
		if (null == sInstance) {
			synchronized(PinningCertProvider.class) {
				if (null == sInstance) {
					sInstance = new PinningCertProvider();
				}
			}
		}
		return sInstance;
	}

	@Override
	public List<CertificateGroup> getRemoteHostCertsDetails() {
		AppLogger.logInfo(LOG_TAG, "CP : Populating gateway pinning certs");
		Map<String, List<CharSequence>> gatewayHostCerts = new HashMap<>();
		if (GatewayProxyApiImpl.INSTANCE.isGatewayPinningEnabled()) {
			List<GatewayProxyApi.GatewayConfig> gatewayConfigs = GatewayProxyApiImpl.INSTANCE.getGatewayConfigs();
			for (GatewayProxyApi.GatewayConfig gatewayConfig: gatewayConfigs) {
				// Hosts are keyed in lower case and all share one gateway cert list. If two
				// configs have the same host, the later one overwrites the earlier entry with the
				// same list.
				String hostname = gatewayConfig.uri.getHost().toLowerCase();
				if (!TextUtils.isEmpty(hostname)) {
					List<CharSequence> pinnedCerts = GatewayProxyApiImpl.INSTANCE.getGatewayPinningCerts();
					gatewayHostCerts.put(hostname, pinnedCerts);
					AppLogger.logInfo(LOG_TAG, "CP : Populating " + pinnedCerts.size(),
							" cert(s) for: ", hostname);
				}
			}
		}

		List<CertificateGroup> groupList = new ArrayList<>();
		CertificateGroup gatewayGroup = new CertificateGroup(CertificateSource.GATEWAY, gatewayHostCerts);
		groupList.add(gatewayGroup);

		List<CharSequence> proxyCerts = GatewayProxyApiImpl.INSTANCE.getProxyPinningCerts();
		CertificateGroup proxyGroup = new CertificateGroup(CertificateSource.SSL_PROXY, proxyCerts);
		groupList.add(proxyGroup);
		AppLogger.logInfo(LOG_TAG, "CP : Populating " + proxyCerts.size(), " cert(s) for proxy pinning");
		return groupList;
	}

	@Override
	public void notifyErrorDetails(final String errorLogMessage) {
		// A null message is logged as "Gateway".
		AppLogger.logInfo(LOG_TAG, "CP : Request failed due to cert pinning for hostname : ",
				(null == errorLogMessage) ? "Gateway" : errorLogMessage);
	}
}

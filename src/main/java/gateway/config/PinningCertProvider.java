/*
 * Supplies pinning certificates to the pinning manager, built from the text pins held by the
 * gateway proxy singleton. When called, it makes one gateway group that maps the lower-cased host
 * of each registered gateway config to the gateway pins. It also makes one SSL-proxy group from
 * the proxy pins. The gateway group stays empty unless gateway pinning is enabled. The proxy
 * implementation adds this provider's shared instance to the manager's callbacks when pinning is
 * switched on and removes it when pinning is switched off.
 */
package gateway.config;

import android.text.TextUtils;
import android.util.Base64;

import app.logging.AppLogger;
import app.network.pinning.CertificateGroup;
import app.network.pinning.CertificateSource;
import app.network.pinning.PinningCallback;

import gateway.config.impl.GatewayProxyApiImpl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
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
	 * Builds the shared instance on first use and checks again inside the class lock, so two
	 * threads making the first call together do not each build one.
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
		// Each gateway host gets the same full pin list, because pins are kept per proxy, not per
		// gateway config.
		Map<String, List<X509Certificate>> gatewayHostCerts = new HashMap<>();
		if (GatewayProxyApiImpl.INSTANCE.isGatewayPinningEnabled()) {
			List<GatewayProxyApi.GatewayConfig> gatewayConfigs = GatewayProxyApiImpl.INSTANCE.getGatewayConfigs();
			for (GatewayProxyApi.GatewayConfig gatewayConfig: gatewayConfigs) {
				// Lower-casing makes host keys agree regardless of case; a URI with no host part
				// (getHost null) or an empty host is skipped.
				String hostname = gatewayConfig.uri.getHost() == null ? null : gatewayConfig.uri.getHost().toLowerCase();
				if (!TextUtils.isEmpty(hostname)) {
					// Decodes the whole pin list again for each config, so each host gets its own
					// list object.
					List<X509Certificate> pinnedCerts = toCertificates(GatewayProxyApiImpl.INSTANCE.getGatewayPinningCerts());
					gatewayHostCerts.put(hostname, pinnedCerts);
					AppLogger.logInfo(LOG_TAG, "CP : Populating " + pinnedCerts.size(),
							" cert(s) for: ", hostname);
				}
			}
		}

		// Exactly two groups are returned on every call, gateway first then proxy, even when
		// either one holds no certificates.
		List<CertificateGroup> groupList = new ArrayList<>();
		CertificateGroup gatewayGroup = new CertificateGroup(CertificateSource.GATEWAY, gatewayHostCerts);
		groupList.add(gatewayGroup);

		List<X509Certificate> proxyCerts = toCertificates(GatewayProxyApiImpl.INSTANCE.getProxyPinningCerts());
		CertificateGroup proxyGroup = new CertificateGroup(CertificateSource.SSL_PROXY, proxyCerts);
		groupList.add(proxyGroup);
		AppLogger.logInfo(LOG_TAG, "CP : Populating " + proxyCerts.size(), " cert(s) for proxy pinning");
		return groupList;
	}

	/**
	 * The pins come as Base64 DER or PEM text; one that does not parse is left out.
	 */
	public static List<X509Certificate> toCertificates(List<CharSequence> encoded) {
		List<X509Certificate> certs = new ArrayList<>();
		if (encoded == null) {
			return certs;
		}
		for (CharSequence text : encoded) {
			// Removes PEM armor lines such as the BEGIN and END CERTIFICATE markers, then all
			// whitespace, leaving only the Base64 body; plain Base64 DER just loses its line
			// breaks.
			String base64 = text.toString().replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			try {
				certs.add((X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT))));
			} catch (CertificateException | IllegalArgumentException e) {
				AppLogger.logError(LOG_TAG, e, "CP : Skipping a pinning certificate that does not parse");
			}
		}
		return certs;
	}

	@Override
	public void notifyErrorDetails(final String errorLogMessage) {
		// A null message is logged with the fallback text "Gateway", so the log line always names
		// something.
		AppLogger.logInfo(LOG_TAG, "CP : Request failed due to cert pinning for hostname : ",
				(null == errorLogMessage) ? "Gateway" : errorLogMessage);
	}
}

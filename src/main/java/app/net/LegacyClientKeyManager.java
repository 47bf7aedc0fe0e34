/*
 * Used where supportsKeyChain is false: each lookup is logged and returns null for both chain and
 * key, so no client certificate is offered.
 */
package app.net;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import app.log.AppLogger;

public class LegacyClientKeyManager extends ClientKeyManager {

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		AppLogger.fine("getCertificateChain called for alias '%s'", alias);

		return null;
	}


	@Override public PrivateKey getPrivateKey(String alias) {
		AppLogger.fine("getPrivateKey called for alias '%s'", alias);

		return null;
	}
}

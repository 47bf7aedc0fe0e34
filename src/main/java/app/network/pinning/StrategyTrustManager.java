package app.network.pinning;

import cert.trust.ServerCertValidator;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * {@link X509TrustManager} that first asks the {@link ServerCertValidator} and falls back
 * to the wrapped trust manager when the validator does not accept the chain.
 */
public class StrategyTrustManager implements X509TrustManager {
    public final X509TrustManager trustManager;
    public final ServerCertValidator trustStrategy;

    public StrategyTrustManager(X509TrustManager trustManager, ServerCertValidator trustStrategy) {
        this.trustManager = trustManager;
        this.trustStrategy = trustStrategy;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client checks never consult the validator.
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // If the validator accepts the chain, the wrapped manager is skipped. If it refuses, the
        // wrapped manager decides. Exceptions from the validator propagate.
        if (!trustStrategy.validateChain(chain, authType)) {
            trustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}

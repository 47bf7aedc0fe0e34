/*
 * Declares the contract for a local proxy that sends app traffic through gateways. Callers
 * register gateway configs, which are keyed by identifier and picked for a host by allow and block
 * patterns. They also supply Base64 or PEM pinning certificates and a client certificate with its
 * password, then start or stop the proxy on a local port. Failure listeners receive
 * authentication, SSL and website-auth errors, and nested types carry the per-gateway settings.
 */
package gateway.config;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public interface GatewayProxyApi {

	void setAuthFailureListener(AuthFailureListener authFailureListener);

	void setSslFailureListener(SslFailureListener sslFailureListener);
	
	void setRequestorApp(RequestorApp app);

	void setWebsiteAuthFailureListener(WebsiteAuthFailureListener websiteAuthFailureListener);

	/**
	 * Pins are text, either Base64 DER or PEM; PinningCertProvider.toCertificates turns them into
	 * X.509 certificates and leaves out any that do not parse.
	 */
	void setProxyPinningCerts(List<CharSequence> pinnedCerts);

	void setGatewayPinningEnabled(boolean pinningEnabled);

	/**
	 * In the implementation this returns the first config whose allowed patterns match the host
	 * and whose blocked patterns do not, or null if there is none.
	 */
	GatewayConfig getConfigForHost(String host);

	List<GatewayConfig> getGatewayConfigs();

	/**
	 * A config whose identifier is already registered replaces the earlier one.
	 */
	void addGatewayConfigs(List<GatewayConfig> newConfigs);

	GatewayConfig getConfigByIdentifier(String id);

	void stopProxy();

	void setGatewayPinningCerts(List<CharSequence> pinnedCerts);

	WebsiteAuthFailureListener getWebsiteAuthFailureListener();

	void setClientCertificatePwd(String clientCertificatePwd);

	void setClientCertificate(String clientCertificate);

    boolean isGatewayPinningEnabled();

    boolean isProxyRequestsToGateway();

    void enableProxyRequestsToGateway();

    void disableProxyRequestsToGateway();

    List<CharSequence> getGatewayPinningCerts();

    AuthFailureListener getAuthFailureListener();

    SslFailureListener getSslFailureListener();
    
    RequestorApp getRequestorApp();

    /**
     * In the implementation a preferredPort of -1 asks for any port, and the return value is the
     * port actually bound.
     */
    int startProxy(int preferredPort) throws Exception;

    List<CharSequence> getProxyPinningCerts();

    /**
     * Applies the same allow and block test as getConfigForHost, but returns every config that
     * passes instead of the first.
     */
    List<GatewayConfig> getConfigsForHost(String host);




    class GatewayConfig {
        public enum AccessMethod {
            RELAY,
            GATEWAY
        }

        public AtomicLong counter = new AtomicLong(0);

        // general settings
        public URI uri;

        /**
         * Key under which the implementation stores this config, so two configs with the same
         * identifier cannot both be registered.
         */
        public String identifier;
        public String deviceId;
        public String guid;

        // auth tokens
        public String gwAuthToken;
        public String rlAuthToken;

        // encryption
        public byte[] initVector;
        public byte[] encKey;

        // config
        public AccessMethod accessMethod;
        public boolean isGatewayAuthCert;
        public boolean isGatewayFileShare;
        public boolean isDeviceCertUsedForAuth;

        /**
         * Each pattern must match the whole host string (Matcher.matches), and a match in
         * blockedHostPatterns overrides an allow; both lists are iterated without a null check, so
         * they must be set before lookups.
         */
        public List<Pattern> allowedHostPatterns;
        public List<Pattern> blockedHostPatterns;
        public List<String> sslTrustedSites;

    }
	
	enum RequestorApp {
		BROWSER,
		APPSDK,
		DOCSAPP
	}

    interface AuthFailureListener {
        void onAuthFailure(String identifier, int req_ID);
    }

    interface SslFailureListener {
        void onSslFailure(String host, int reqID);
    }

    interface WebsiteAuthFailureListener {
        void onFailure(String hostName, int reqId, String userName, String realm, String authenticator, int httpCode);
    }
	
}

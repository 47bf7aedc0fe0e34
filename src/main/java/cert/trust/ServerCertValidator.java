package cert.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Decides whether a server certificate chain is accepted. A thrown exception carries the specific
 * reason it was rejected.
 */
public interface ServerCertValidator {

    /**
     * @param chain
     *            The certificate chain to check.
     * @param authType
     *            The authentication type.
     * @return True if the provided certificate chain is accepted.
     * @throws CertificateException
     *             If there is a specific validation problem.
     */
    boolean validateChain(X509Certificate[] chain, String authType) throws CertificateException;
}

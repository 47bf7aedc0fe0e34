package app.net;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A server certificate the trust manager could not verify, handed to the user for a decision.
 */
public class AuthRequest
{
    public final X509Certificate certificate;

    public AuthRequest(X509Certificate certificate)
    {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    /** The certificate's own validity fault (expired, not yet valid), or null when its dates are fine. */
    public Throwable getError()
    {
        try {
            certificate.checkValidity();
            return null;
        } catch (CertificateException e) {
            return e;
        }
    }
}

package app.network.pinning;

import java.util.List;

/**
 * Implementations supply the certificates CertPinningManager loads and receive pin failure
 * reports.
 */
public interface PinningCallback {
    /**
     * Return the remote hosts Certs' details list
     */
    List<CertificateGroup> getRemoteHostCertsDetails();
    /**
     * Each time cert verification fail Pinning class use this to notify application that it
     * happens.
     */
    void notifyErrorDetails(final String errorDetails);

}

/*
 * Sources a CertificateGroup can be tagged with; OTHER groups still go into the combined host map,
 * just not into any per-source collection.
 */
package app.network.pinning;

public enum CertificateSource {
    MAAS_SERVERS, GATEWAY, WORKPLACE_APPS, SSL_PROXY, OTHER
}

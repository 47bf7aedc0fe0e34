/*
 * Holds one CertificateSource tag plus either a host-to-certificates map or a proxy certificate
 * list, chosen by the constructor. The other field keeps its immutable empty default, so readers
 * such as buildHostCertsMap can call both getters on any group without a null check.
 */
package app.network.pinning;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CertificateGroup {
    public CertificateSource type;
    /**
     * Immutable empty defaults: a list-built group returns an empty map here and a map-built group
     * an empty proxy list.
     */
    public Map<String, List<X509Certificate>> hostCertificatesMap = Collections.emptyMap();
    public List<X509Certificate> proxyCerts = Collections.emptyList();

    public CertificateGroup(CertificateSource type, Map<String, List<X509Certificate>> map) {
        this.type = type;
        hostCertificatesMap = map;
    }

    public Map<String, List<X509Certificate>> getHostCertificatesMap() {
        return hostCertificatesMap;
    }

    public List<X509Certificate> getProxyCerts() {
        return proxyCerts;
    }

    public CertificateSource getType() {
        return type;
    }

    public CertificateGroup(CertificateSource type, List<X509Certificate> list) {
        this.type = type;
        proxyCerts = list;
    }
}

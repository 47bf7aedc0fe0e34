/*
 * Supplies the pinning manager, through the PinningCallback interface, with certificates read from
 * the SDK's pinning policy. getRemoteHostCertsDetails uses hostOf to group each pinned URL's
 * certificate under the URL's host in a WORKPLACE_APPS group. It adds an SSL_PROXY group when the
 * policy lists proxy certificates. notifyErrorDetails only logs a pinning failure. One shared
 * instance is exposed through getInstance, and no state is kept between calls.
 */
package com.zalrenex.maas360sdk.util;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;

import app.logging.AppLogger;
import app.network.pinning.CertificateGroup;
import app.network.pinning.CertificateSource;
import app.network.pinning.PinningCallback;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the certificates pinned by the MaaS360 policy to the pinning manager: each pinned URL's
 * host with its certificate, and the SSL proxy certificates.
 */
public final class WorkplaceCertPinningCallback implements PinningCallback {

    public static final String LOG_TAG = WorkplaceCertPinningCallback.class.getSimpleName();

    public static final WorkplaceCertPinningCallback INSTANCE = new WorkplaceCertPinningCallback();

    public static WorkplaceCertPinningCallback getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an empty list when the SDK is not activated or has no pinning info. Otherwise the
     * WORKPLACE_APPS group is always present, even with an empty map, and SSL_PROXY is added only
     * when the proxy list is non-null.
     */
    @Override
    public List<CertificateGroup> getRemoteHostCertsDetails() {
        List<CertificateGroup> groups = new ArrayList<CertificateGroup>();
        MaaS360CertPinningInfo info;
        try {
            info = MaaS360SDK.getCertPinningInfo();
        } catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(LOG_TAG, "SDK not activated");
            return groups;
        }
        if (info == null) {
            return groups;
        }
        Map<String, List<X509Certificate>> hostCerts = new HashMap<String, List<X509Certificate>>();
        if (info.getCertPinningInfoList() != null) {
            for (Object o : info.getCertPinningInfoList()) {
                // The list is untyped, so each entry is cast; an entry of another type throws
                // ClassCastException and aborts the whole call.
                MaaS360CertPinningInfo.CertPinningInfo pin = (MaaS360CertPinningInfo.CertPinningInfo) o;
                String host = hostOf(pin.getPinningUrl());
                // An entry without a usable host or certificate is skipped instead of failing the
                // whole group.
                if (host == null || pin.getPinningCert() == null) {
                    continue;
                }
                // Pins on the same host collect into one list: two URLs on one host that differ
                // only in path give one map key holding two certificates.
                List<X509Certificate> certs = hostCerts.get(host);
                if (certs == null) {
                    certs = new ArrayList<X509Certificate>();
                    hostCerts.put(host, certs);
                }
                certs.add(pin.getPinningCert());
            }
        }
        groups.add(new CertificateGroup(CertificateSource.WORKPLACE_APPS, hostCerts));
        if (info.getProxyPinningCerts() != null) {
            List<X509Certificate> proxyCerts = new ArrayList<X509Certificate>();
            for (Object o : info.getProxyPinningCerts()) {
                // Unlike the host list, these entries are filtered by type, so anything that is
                // not an X509Certificate is dropped silently. A list with no certificates still
                // yields an empty SSL_PROXY group.
                if (o instanceof X509Certificate) {
                    proxyCerts.add((X509Certificate) o);
                }
            }
            groups.add(new CertificateGroup(CertificateSource.SSL_PROXY, proxyCerts));
        }
        return groups;
    }

    @Override
    public void notifyErrorDetails(String errorDetails) {
        AppLogger.logError(LOG_TAG, "Certificate pinning failed: " + errorDetails);
    }

    /** "https://mail.example.com/x" gives "mail.example.com"; a bare host is returned as is. */
    public static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        // URI.create throws IllegalArgumentException on a malformed string, and that exception
        // propagates out of getRemoteHostCertsDetails. A string without a scheme parses with no
        // host, so the trimmed input itself is used as the host.
        String host = URI.create(url.trim()).getHost();
        return host != null ? host : url.trim();
    }
}

package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class encapsulates information about a gateway connection.
 */
public class MaaS360GatewayConnectionInfo implements IMaaS360Parcelable {
    /**
     * The logging tag for this class's messages.
     */
    public static final String LOG_TAG = MaaS360GatewayConnectionInfo.class.getSimpleName();

    /**
     * Intent extra key for the gateway guid.
     */
    public static final String GATEWAY_GUID_INTENT_EXTRA_STRING = "GATEWAY_GUID_INTENT_EXTRA_STRING";

    /**
     * Specifies the gateway guid for which this entity contains information.
     */
    public String mGatewayConnectionGuid;

    /**
     * Whether to use cached credentials for authentication.
     */
    public boolean mUseCachedCredentials;

    /**
     * User name for the gateway.
     */
    public String mUsername;

    /**
     * Domain for the gateway.
     */
    public String mDomain;

    /**
     * Password for the gateway.
     */
    public String mPassword;



    /**
     * Specifies the gateway relay configuration
     */
    public enum GatewayConnectionMode {
        RELAY,
        DIRECT
    }

    /**
     * The connection mode intended to be used. The {@link #mGatewayConnectionUrl} must
     * be consulted according to this value.
     */
    public GatewayConnectionMode mGatewayConnectionMode = GatewayConnectionMode.RELAY;

    /**
     * The String representation of URL of the connectivity channel for the current session.
     * <p>
     * Must be consulted according to value of {@link #mGatewayConnectionMode}.
     */
    public String mGatewayConnectionUrl;

    /**
     * The relay authorization token.
     */
    public String mRelayAuthToken;

    /**
     * The gateway authorization token.
     */
    public String mGatewayAuthToken;

    /**
     * Session key used for parameter encryption.
     */
    public String mSessionKey;

    /**
     * Session iv used for parameter encryption.
     */
    public String mInitVector;


    public static enum GatewayState {
        // if connection attempt has not been made yet (default value)
        NOT_CONNECTED,
        CONNECTED,
        FAILED,
        FAILED_AUTH,
        FAILED_TIMED_OUT,
        FAILED_NO_CONNECTION,
        FAILED_BLOCKED,
        CANCELLED,
        FAILED_TIMESTAMP,
        FAILED_CERT_DOWNLOAD,
        FAILED_CERT_AUTH;
    }

    /**
     * The state of this session.
     */
    public GatewayState mState = GatewayState.NOT_CONNECTED;

    /**
     * {@code true} if an only if, pinning is enabled for this gateway.
     */
    public boolean mGatewayPinningEnabled;

    /**
     * Pinning certificates for the gateway.
     */
    public List mGatewayPinningCerts = new ArrayList();

    /**
     * Proxy pinning certificates for the gateway.
     */
    public List mProxyPinningCerts = new ArrayList();

    /**
     * If a client certificate needs to be provided to the gateway, this will contain the certificate content.
     */
    public String mClientCertificate;
        
    /**
     * If a client certificate password needs to be provided to the gateway.
     */
    public String mClientCertificatePwd;
    
    /**
     * Trusted SSL sites.
     */
    public List mSSLTrustedSites = new ArrayList();
    /**
     * Gateway auth certificate flag.
     */    
    public boolean mIsGatewayAuthCert;
    
    /**
     * This boolean indicates if device cert should be used for Gateway Authentication
     */
    public boolean mIsDeviceCertUsedForAuth;
    
    /**
     * Gets the gateway connection guid.
     *
     * @return the gateway connection guid.
     */
    public String getGatewayConnectionGuid() {
        return mGatewayConnectionGuid;
    }

    /**
     * Specifies the gateway guid for which this entity contains information.
     *
     * @param gatewayConnectionGuid Gateway Guid to set.
     */
    public void setGatewayConnectionGuid(String gatewayConnectionGuid) {
        mGatewayConnectionGuid = gatewayConnectionGuid;
    }

    /**
     * The connection mode of the current session.
     *
     * @return the connection mode.
     */
    public GatewayConnectionMode getGatewayConnectionMode() {
        return mGatewayConnectionMode;
    }

    /**
     * The String representation of URL of the connectivity channel for the current session.
     * <p>
     * Important: Must be consulted according to value of {@link #mGatewayConnectionMode}.
     *
     * @return the connection URL.
     */
    public String getGatewayConnectionUrl() {
        return mGatewayConnectionUrl;
    }

    /**
     * The relay authorization token for the current gateway session.
     *
     * @return the relay auth token for the session.
     */
    public String getRelayAuthToken() {
        return mRelayAuthToken;
    }

    /**
     * AuthToken for the current gateway session.
     *
     * @return the mGatewayAuthToken for the current gateway session.
     */
    public String getGatewayAuthToken() {
        return mGatewayAuthToken;
    }

    /**
     * Session key used for parameter encryption.
     *
     * @return the sessionkey for the current gateway session.
     */
    public String getSessionKey() {
        return mSessionKey;
    }

    /**
     * Session IV used for parameter encryption.
     *
     * @return the IV for the current gateway session.
     */
    public String getInitVector() {
        return mInitVector;
    }

    /**
     * Gets the handle to the current connection state.
     *
     * @return {@code GatewayState} denoting the state of the gateway
     * connection.
     */
    public GatewayState getState() {
        return mState;
    }

    /**
     * Returns whether pinning is enabled for this gateway.
     *
     * @return {@code true} if enabled; {@code false}, otherwise.
     */
    public boolean isGatewayPinningEnabled() {
        return mGatewayPinningEnabled;
    }

    /**
     * Gets the pinning certificates for the gateway.
     *
     * @return {@code List} containing the set of pinning certificates.
     */
    public List getGatewayPinningCerts() {
        return mGatewayPinningCerts;
    }

    /**
     * Gets the proxy pinning certificates for the gateway.
     *
     * @return {@code List} containing the set of pinning certificates.
     */
    public List getProxyPinningCerts() {
        return mProxyPinningCerts;
    }

    /**
     * If a client certificate needs to be provided to the gateway, this will contain the certificate content.
     *
     * @return the client certificate.
     */
    public String getClientCertificate() {
        return mClientCertificate;
    }

    /**
     * Returns the client certificate password.
     *
     * @return the client certificate password.
     */
    public String getClientCertificatePwd() {
        return mClientCertificatePwd;
    }
    
    /**
     * Returns the gateway auth certificate flag.
     *
     * @return the gateway auth certificate flag.
     */        
    public boolean isGatewayAuthCert() {
        return mIsGatewayAuthCert;
    }
    
    /**
     * Returns the list of trusted SSL sites.
     *
     * @return the list of SSL trusted sites.
     */
    public List getSSLTrustedSites() {
        return mSSLTrustedSites;
    }
    
    /**
     * Returns true if device cert is used for Gateway authentication.
     *
     * @return true if device cert is used for auth.
     */
    public boolean isDeviceCertUsedForAuth() {
        return mIsDeviceCertUsedForAuth;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable#readFromString
     * (byte[], int)
     */
    @Override
    public void readFromString(byte[] packet, int version) throws Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(packet);
        ObjectInputStream objStream = new ObjectInputStream(bin) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.equals("java.security.cert.Certificate$CertificateRep") && !name.equals("[B")
                        && !name.equals(String.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in gateway connection data");
                }
                return super.resolveClass(desc);
            }
        };
        if (version >= 515) {
            mGatewayConnectionGuid = (String) objStream.readObject();
            mUseCachedCredentials = objStream.readBoolean();
            mUsername = (String) objStream.readObject();
            mDomain = (String) objStream.readObject();
            mPassword = (String) objStream.readObject();
            mGatewayConnectionMode = GatewayConnectionMode.values()[objStream.readInt()];
            mGatewayConnectionUrl = (String) objStream.readObject();
            mRelayAuthToken = (String) objStream.readObject();
            mGatewayAuthToken = (String) objStream.readObject();
            mSessionKey = (String) objStream.readObject();
            mInitVector = (String) objStream.readObject();
            mState = GatewayState.values()[objStream.readInt()];
        }
        mGatewayPinningCerts = new ArrayList();
        mProxyPinningCerts = new ArrayList();
        mSSLTrustedSites = new ArrayList();

        if (version >= 532) {

            mGatewayPinningEnabled = objStream.readBoolean();
            int gatewayCertCount = objStream.readInt();
            for (int count = 0; count < gatewayCertCount; count++) {
                mGatewayPinningCerts.add((X509Certificate) objStream.readObject());
            }

            int proxyCertCount = objStream.readInt();
            for (int count = 0; count < proxyCertCount; count++) {
                mProxyPinningCerts.add((X509Certificate) objStream.readObject());
            }
        }

        if (version >= 535) {
            mClientCertificate = (String) objStream.readObject();
            mClientCertificatePwd = (String) objStream.readObject();
        }
        
        if (version >= 555) {
            int totalSites = objStream.readInt();
            for (int count = 0; count < totalSites; count++) {
                mSSLTrustedSites.add((String) objStream.readObject());
            }
        }
        
        if (version >= 575) {
            mIsGatewayAuthCert = objStream.readBoolean();
        }
        if (version >= 585) {
            mIsDeviceCertUsedForAuth = objStream.readBoolean();
        }
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(bout);
            objStream.writeObject(mGatewayConnectionGuid);
            objStream.writeBoolean(mUseCachedCredentials);
            objStream.writeObject(mUsername);
            objStream.writeObject(mDomain);
            objStream.writeObject(mPassword);
            objStream.writeInt(mGatewayConnectionMode.ordinal());
            objStream.writeObject(mGatewayConnectionUrl);
            objStream.writeObject(mRelayAuthToken);
            objStream.writeObject(mGatewayAuthToken);
            objStream.writeObject(mSessionKey);
            objStream.writeObject(mInitVector);
            objStream.writeInt(mState.ordinal());

            objStream.writeBoolean(mGatewayPinningEnabled);
            objStream.writeInt(mGatewayPinningCerts.size());
            Iterator<X509Certificate> certIterator = (Iterator<X509Certificate>) mGatewayPinningCerts.iterator();
            while (certIterator.hasNext()) {
                objStream.writeObject(certIterator.next());
            }

            objStream.writeInt(mProxyPinningCerts.size());
            certIterator = (Iterator<X509Certificate>) mProxyPinningCerts.iterator();
            while (certIterator.hasNext()) {
                objStream.writeObject(certIterator.next());
            }
            objStream.writeObject(mClientCertificate);
            objStream.writeObject(mClientCertificatePwd);
            objStream.writeInt(mSSLTrustedSites.size());
            Iterator<String> iterator = (Iterator<String>) mSSLTrustedSites.iterator();
            while (iterator.hasNext()) {
                objStream.writeObject(iterator.next());
            }
            objStream.writeBoolean(mIsGatewayAuthCert);
            objStream.writeBoolean(mIsDeviceCertUsedForAuth);
            objStream.flush();
            return bout.toByteArray();
        } catch (Exception e) {
            AppLogger.logError(LOG_TAG, e);
        }
        return null;
    }
}

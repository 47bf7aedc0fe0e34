package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class encapsulates information about various connectivity and auth
 * parameters used internally by MaaS360 mobile apps.
 */
public class MaaS360FirstPartyAppContext implements IMaaS360Parcelable {

    public static final String loggerName = MaaS360FirstPartyAppContext.class
            .getSimpleName();

    /**
     * Classes that may appear in a serialized context packet.
     */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<String>(Arrays.asList(
            "java.lang.String", "[Ljava.lang.String;", "[Ljava.lang.Object;", "[B",
            "java.util.ArrayList", "java.util.LinkedList", "java.util.Vector",
            "java.util.Arrays$ArrayList", "java.util.Collections$EmptyList",
            "java.util.Collections$SingletonList",
            "java.util.Collections$UnmodifiableCollection",
            "java.util.Collections$UnmodifiableList",
            "java.util.Collections$UnmodifiableRandomAccessList",
            "java.security.cert.Certificate$CertificateRep"));

    /**
     * Encoded license key for the tenant of this app.
     */
    public String mLicenseKey;

    /**
     * The tenant id associated with this app.
     */
    public String mCorporateId;

    /**
     * The security key for the tenant of this app.
     */
    public String mSecurityKey;

    /**
     * The root id associated with the tenant.
     */
    public String mMaaSRootId;

    /**
     * The download server URLs for this app.
     */
    public List mDownloadServerURL = new ArrayList();

    /**
     * The registration URL for this app.
     */
    public String mRegServerURL;

    /**
     * The Registration V2 URL for this app.
     */
    public String mRegV2ServerURL;

    /**
     * The authentication server url for this app.
     */
    public String mAuthServerURL;

    /**
     * The services endpoint for this app.
     */
    public String mServicesURL;

    /**
     * The upload server URL for this app.
     */
    public String mUploadServerURL;

    /**
     * The on-premise address configured for the tenant.
     */
    public String mOnPremURL;

    /**
     * <code>true</code> if and only if certificate pinning is enabled for
     * MaaS360 services.
     */
    public boolean mMaaSPinningEnabled;

    /**
     * Pinning certificates for MaaS360 services.
     */
    public List mMaaSPinningCerts = new ArrayList();

    /**
     * Proxy pinning certificates.
     */
    public List mProxyPinningCerts = new ArrayList();

    /**
     * <code>true</code> if and only if the Secure Browser property is enabled.
     */
    public boolean mIsSecureBrowserPropertyEnabled;

    /**
     * The authentication type.
     */
    public String mAuthType;

    /**
     * The IMEI of the device.
     */
    public String mImei;
    public String mAndroidId;

    @Override
    public void readFromString(byte[] packet, int version) throws Exception {
        ByteArrayInputStream bin = new ByteArrayInputStream(packet);
        ObjectInputStream objStream = new ObjectInputStream(bin) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                if (!ALLOWED_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(),
                            "Unexpected class in packet");
                }
                return super.resolveClass(desc);
            }
        };
        if (version >= 500) {
            mIsSecureBrowserPropertyEnabled = objStream.readBoolean();
            mLicenseKey = (String) objStream.readObject();
            mCorporateId = (String) objStream.readObject();
            mSecurityKey = (String) objStream.readObject();
            mMaaSRootId = (String) objStream.readObject();
            mOnPremURL = (String) objStream.readObject();
            mRegServerURL = (String) objStream.readObject();
            mAuthServerURL = (String) objStream.readObject();
            mServicesURL = (String) objStream.readObject();
            mUploadServerURL = (String) objStream.readObject();
        }
        if (version >= 510) {
            mAuthType = (String) objStream.readObject();
        }
        if (version >= 530) {
            mImei = (String) objStream.readObject();
        }

        mDownloadServerURL = new ArrayList();
        mMaaSPinningCerts = new ArrayList();
        mProxyPinningCerts = new ArrayList();

        if (version >= 532) {
            mDownloadServerURL = (List) objStream.readObject();
            mMaaSPinningEnabled = objStream.readBoolean();
            mMaaSPinningCerts = (List) objStream.readObject();
            mProxyPinningCerts = (List) objStream.readObject();
        }
        if (version >= 555) {
            mAndroidId = (String) objStream.readObject();
        }
        if (version >= 565) {
            mRegV2ServerURL = (String) objStream.readObject();
        }
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream objStream = new ObjectOutputStream(bout);
            objStream.writeBoolean(mIsSecureBrowserPropertyEnabled);
            objStream.writeObject(mLicenseKey);
            objStream.writeObject(mCorporateId);
            objStream.writeObject(mSecurityKey);
            objStream.writeObject(mMaaSRootId);
            objStream.writeObject(mOnPremURL);
            objStream.writeObject(mRegServerURL);
            objStream.writeObject(mAuthServerURL);
            objStream.writeObject(mServicesURL);
            objStream.writeObject(mUploadServerURL);
            objStream.writeObject(mAuthType);
            objStream.writeObject(mImei);
            objStream.writeObject(mDownloadServerURL);
            objStream.writeBoolean(mMaaSPinningEnabled);
            objStream.writeObject(mMaaSPinningCerts);
            objStream.writeObject(mProxyPinningCerts);
            objStream.writeObject(mAndroidId);
            objStream.writeObject(mRegV2ServerURL);
            objStream.flush();
            return bout.toByteArray();
        } catch (Exception e) {
            AppLogger.logError(loggerName, e);
        }
        return null;
    }

}

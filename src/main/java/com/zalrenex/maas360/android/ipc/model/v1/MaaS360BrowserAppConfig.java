/*
 * Moves browser policy settings across IPC as Java-serialized bytes: two flags, a default gateway,
 * per-region gateways, proxy allow and block URL lists, and client-certificate data. writeToString
 * lays out the two booleans, the default gateway, the map as a count followed by key and value
 * pairs, each list as a count followed by its strings, then the certificate bytes and password,
 * and readFromString must consume the same sequence. The reading stream resolves only the byte[]
 * class descriptor; writing collections element by element keeps HashMap and ArrayList descriptors
 * out of the stream, which that filter would reject. equals and hashCode cover all eight fields.
 */
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import app.logging.AppLogger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Browser configuration
 * 
 */
public class MaaS360BrowserAppConfig implements IMaaS360Parcelable {
    public static final String LOG_TAG = MaaS360BrowserAppConfig.class.getSimpleName();

    // Whether secure browser property is enabled
    public boolean mIsSecureBrowserPropertyEnabled;

    // Whether MaaS360 enterprise gateway for intranet access is enabled
    public boolean mMaaS360GatewayForIntranetAccessEnabled;

    // Contains default MaaS360 enterprise gateway
    public String mDefaultMaaS360EnterpriseGateway;

    // Contains mapping from region keys to corresponding MaaS360 enterprise gateway
    public Map mRegionalMaaS360EnterpriseGateways;

    // Contains list of proxy allowed urls
    public List mProxyAllowedList;

    // Contains list of proxy blocked urls
    public List mProxyBlockedList; 
    
    /**
     * Raw certificate bytes for certificate-based authentication; written as an object, so byte[]
     * is the one class descriptor the reading filter lets through.
     */
    public byte[] certDataForCertBasedAuth;
    /**
     * Password paired with certDataForCertBasedAuth, present in the stream only from version 640.
     */
    public String certPasswordForCertBasedAuth;

    @Override
    public void readFromString(byte[] stream, final int version) throws Exception {
        final ByteArrayInputStream byteStream = new ByteArrayInputStream(stream);
        final ObjectInputStream objectStream = createObjectInputStream(byteStream);
        // Version 515 and later carry the core fields; for an older version nothing is read and
        // every field, including the collections, keeps its previous value.
        if (version >= 515) {
            mIsSecureBrowserPropertyEnabled = objectStream.readBoolean();
            mMaaS360GatewayForIntranetAccessEnabled = objectStream.readBoolean();
            mDefaultMaaS360EnterpriseGateway = (String) objectStream.readObject();

            // Deserialization of map with String as key and value types
            mRegionalMaaS360EnterpriseGateways = new HashMap();
            // The entry count precedes the pairs; for example a count of 2 is followed by key,
            // value, key, value, four strings in all. A zero count leaves an empty map.
            int numEntriesinMap = objectStream.readInt();
            String key;
            String value;
            for (int i = 0; i < numEntriesinMap; i++) {
                // A key or value that is neither a String nor null fails here, either with
                // InvalidClassException from the filter or on the cast.
                key = (String) objectStream.readObject();
                value = (String) objectStream.readObject();
                mRegionalMaaS360EnterpriseGateways.put(key, value);
            }

            // Deserialization of proxy allowed list having String elements
            mProxyAllowedList = new ArrayList();
            // Each list uses the same count-then-elements layout as the map, with one string per
            // element.
            int numEntriesinList = objectStream.readInt();
            for (int i = 0; i < numEntriesinList; i++) {
                String url = (String) objectStream.readObject();
                mProxyAllowedList.add(url);
            }

            // Deserialization of proxy blocked list having String elements
            mProxyBlockedList = new ArrayList();
            // The count variable is reused for the blocked list, which follows the allowed list
            // directly in the stream.
            numEntriesinList = objectStream.readInt();
            for (int i = 0; i < numEntriesinList; i++) {
                String url = (String) objectStream.readObject();
                mProxyBlockedList.add(url);
            }
            // Certificate data and password come only from version 640; a stream from 515 to 639
            // ends after the blocked list and these two fields keep their previous values.
            if (version >= 640) {
            	certDataForCertBasedAuth = (byte[])objectStream.readObject();
            	certPasswordForCertBasedAuth = (String)objectStream.readObject();
            }
        }
    }

    private static ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Only byte[] gets a descriptor here; Strings and null are encoded without one and
                // never reach this method, so every other class is refused.
                if (!byte[].class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public byte[] writeToString() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeBoolean(mIsSecureBrowserPropertyEnabled);
            out.writeBoolean(mMaaS360GatewayForIntranetAccessEnabled);
            out.writeObject(mDefaultMaaS360EnterpriseGateway);

            // Serialization of map with String as key and value types
            String key;
            Object value;
            // Iterating keySet and looking each key up gives one key and value per entry; the
            // count written first must equal the number of pairs that follow. A null map or list
            // throws here or below, which the catch turns into a null return.
            final Set entries = mRegionalMaaS360EnterpriseGateways.keySet();
            out.writeInt(entries.size());
            for (final Object entryObj : entries) {
                key = (String) entryObj;
                value = mRegionalMaaS360EnterpriseGateways.get(key);
                out.writeObject(key);
                out.writeObject(value);
            }

            // Serialization of proxy allowed list having String elements
            out.writeInt(mProxyAllowedList.size());
            for (final Object obj : mProxyAllowedList) {
                out.writeObject((String) obj);
            }

            // Serialization of proxy blocked list having String elements
            out.writeInt(mProxyBlockedList.size());
            for (final Object obj : mProxyBlockedList) {
                out.writeObject((String) obj);
            }
            // The certificate fields are written last, so a reader at version 640 or later finds
            // them right after the blocked list.
            out.writeObject(certDataForCertBasedAuth);
            out.writeObject(certPasswordForCertBasedAuth);
            out.flush();
            return byteOut.toByteArray();
        } catch (Exception e) {
            // Any exception during writing is logged and the method returns null instead of a byte
            // array.
            AppLogger.logError(LOG_TAG, e);
        }
        return null;
    }

    /**
     * Method to determine if secure browser is enabled.
     */
    public boolean getIsSecureBrowserPropertyEnabled() {
        return mIsSecureBrowserPropertyEnabled;
    }

    /**
     * Method to determine if MaaS360 enterprise gateway for intranetAccess is enabled.
     */
    public boolean getMaaS360GatewayForIntranetAccessEnabled() {
        return mMaaS360GatewayForIntranetAccessEnabled;
    }

    /**
     * Method to get default MaaS360 enterprise gateway.
     */
    public String getDefaultMaaS360EnterpriseGateway() {
        return mDefaultMaaS360EnterpriseGateway;
    }

    /**
     * Method to get mapping from region keys to corresponding MaaS360 enterprise gateway.
     */
    public Map getRegionalMaaS360EnterpriseGateways() {
        return mRegionalMaaS360EnterpriseGateways;
    }

    /**
     * Method to get list of proxy allowed urls
     */
    public List getProxyAllowedList() {
        return mProxyAllowedList;
    }

    /**
     * Method to get list of proxy blocked urls
     */
    public List getProxyBlockedList() {
        return mProxyBlockedList;
    }

	public byte[] getCertDataForCertBasedAuth() {
		return certDataForCertBasedAuth;
	}

	public String getCertPasswordForCertBasedAuth() {
		return certPasswordForCertBasedAuth;
	}
    
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof MaaS360BrowserAppConfig)) {
            return false;
        }
        final MaaS360BrowserAppConfig that = (MaaS360BrowserAppConfig) object;
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        // The other side's values come through its getters, which return the same fields;
        // EqualsBuilder compares the byte array by content and the map and lists by their own
        // equals.
        equalsBuilder.append(this.mIsSecureBrowserPropertyEnabled, that.getIsSecureBrowserPropertyEnabled());
        equalsBuilder.append(this.mMaaS360GatewayForIntranetAccessEnabled,
                that.getMaaS360GatewayForIntranetAccessEnabled());
        equalsBuilder.append(this.mDefaultMaaS360EnterpriseGateway,
                that.getDefaultMaaS360EnterpriseGateway());
        equalsBuilder.append(this.mRegionalMaaS360EnterpriseGateways,
                that.getRegionalMaaS360EnterpriseGateways());
        equalsBuilder.append(this.mProxyAllowedList, that.getProxyAllowedList());
        equalsBuilder.append(this.mProxyBlockedList, that.getProxyBlockedList());
        equalsBuilder.append(this.certDataForCertBasedAuth, that.getCertDataForCertBasedAuth());
        equalsBuilder.append(this.certPasswordForCertBasedAuth, that.getCertPasswordForCertBasedAuth());
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields as equals, with array content hashed element by element, so
        // equal configs yield equal hashes.
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 31);
        hashCodeBuilder.append(mIsSecureBrowserPropertyEnabled);
        hashCodeBuilder.append(mMaaS360GatewayForIntranetAccessEnabled);
        hashCodeBuilder.append(mDefaultMaaS360EnterpriseGateway);
        hashCodeBuilder.append(mRegionalMaaS360EnterpriseGateways);
        hashCodeBuilder.append(mProxyAllowedList);
        hashCodeBuilder.append(mProxyBlockedList);
        hashCodeBuilder.append(certDataForCertBasedAuth);
        hashCodeBuilder.append(certPasswordForCertBasedAuth);
        return hashCodeBuilder.toHashCode();

    }

}
